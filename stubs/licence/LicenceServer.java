// LicenceServer.java: a plain stand-in for the licence server, for runs and tests on this
// machine. It always refuses: every request gets 200 text/plain "invalid". Loopback only.
// Run from the project's root: java stubs/licence/LicenceServer.java [port]   (default 50510)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 50510;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String q = uri.getRawQuery();
            System.out.println(uri.getRawPath() + (q == null ? "" : "?" + q));
            System.out.flush();
            byte[] body = "invalid".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening " + port);
        System.out.flush();
    }
}
