package com.selsator.remotecontrolcollectionpro.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.selsator.remotecontrolcollectionpro.GlobalClass;
import com.selsator.remotecontrolcollectionpro.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Talks to the program on the desktop computer: byte and text commands over UDP (fire and forget)
 * and TCP (answered), the connect handshake, the discovery broadcast and the screen image. Socket
 * work runs off the UI thread; results reach the callers' Handlers.
 */
public class NetworkHelper {

	// the desktop listens for commands on UDP_PORT and TCP_PORT and serves its screen on SCREEN_PORT;
	// the app listens on APP_TCP_PORT for the desktops' answers to the discovery broadcast
	public static final int UDP_PORT = 50505;
	public static final int TCP_PORT = 50506;
	public static final int SCREEN_PORT = 50507;
	public static final int APP_TCP_PORT = 50508;
	public static final int TIMEOUT = 1500;
	public static final int SCAN_TIME = 3000;

	public static final byte[] cmd_media_play = { -128, 30, 1 };
	public static final byte[] cmd_media_next = { -128, 30, 2 };
	public static final byte[] cmd_media_prev = { -128, 30, 3 };
	public static final byte[] cmd_media_mute = { -128, 30, 4 };
	public static final byte[] cmd_media_volup = { -128, 30, 5 };
	public static final byte[] cmd_media_voldown = { -128, 30, 6 };
	public static final byte[] cmd_media_launch = { -128, 30, 7 };
	public static final byte[] cmd_request_screen = { -128, 40, 1 };
	public static final byte[] cmd_request_screen_full = { -128, 40, 2 };
	public static final byte[] cmd_request_screen_next = { -128, 40, 3 };

	public String app_ip;
	public String server_ip;
	public int commands_sent = 0;
	public boolean isConnected = false;

	// the application context of the last address look-up, for the broadcast's DHCP info
	private static Context wifiContext;

	private static final ThreadFactory daemon = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "network");
			thread.setDaemon(true);
			return thread;
		}
	};
	// one thread each keeps the commands of a channel in order
	private final ExecutorService udpExecutor = Executors.newSingleThreadExecutor(daemon);
	private final ExecutorService tcpExecutor = Executors.newSingleThreadExecutor(daemon);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// this device's address on the Wi-Fi network; Android gives it with the lowest byte first
	public static String getCurrentIpAddress(Context context, boolean bigEndian) {
		wifiContext = context.getApplicationContext();
		int ip = getWifiManager(context).getConnectionInfo().getIpAddress();
		byte[] b = DataHelper.intToByteArray(ip);
		if (bigEndian) {
			return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
		}
		return (b[3] & 0xff) + "." + (b[2] & 0xff) + "." + (b[1] & 0xff) + "." + (b[0] & 0xff);
	}

	public static boolean isConnectedToWiFi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static void openWebsite(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// true only when the desktop at server_ip answers the connect package
	public boolean sendConnectPackage(Context context) {
		app_ip = getCurrentIpAddress(context, false);
		return connect();
	}

	public boolean sendReconnectCommand() {
		if (server_ip == null) {
			return false;
		}
		return connect();
	}

	public void sendDisconnectCommand() {
		if (server_ip != null && isConnected) {
			final String ip = server_ip;
			tcpExecutor.execute(new Runnable() {
				@Override
				public void run() {
					exchange(ip, TCP_PORT, DataHelper.encodeUTF8("[cmd_disconnect]"));
				}
			});
		}
		isConnected = false;
	}

	private boolean connect() {
		final String ip = server_ip;
		isConnected = runOffUiThread(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answersConnect(ip);
			}
		});
		return isConnected;
	}

	private static boolean answersConnect(String ip) {
		String answer = exchange(ip, TCP_PORT, DataHelper.encodeUTF8("[cmd_connect]" + Build.MODEL));
		return answer != null && answer.startsWith("[cmd_connected]");
	}

	// one datagram a package to server_ip; no packages send nothing
	public void sendUdp(byte[]... packages) {
		for (final byte[] data : packages) {
			final String ip = server_ip;
			if (ip == null) {
				return;
			}
			count();
			udpExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						DatagramSocket socket = new DatagramSocket();
						socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), UDP_PORT));
						socket.close();
					} catch (Exception ex) {
						Log.w(GlobalClass.TAG, "UDP send failed: " + ex);
					}
				}
			});
		}
	}

	// sends each package over TCP, trying each up to retries more times; true when all got through
	public boolean sendTcpRetry(final int retries, final byte[][] packages) {
		return runOffUiThread(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tcpRetry(retries, packages);
			}
		});
	}

	public void sendTcpFeedback(Context context, byte[]... packages) {
		sendTcpFeedback(context, 1, packages);
	}

	// vibrates when the setting asks for it, and shows the network error when the send fails
	public void sendTcpFeedback(Context context, final int retries, final byte[]... packages) {
		if (DataHelper.getSetting("pref_vibrate", false, context)) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
		}
		final GlobalClass global = (GlobalClass) context.getApplicationContext();
		tcpExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!tcpRetry(retries, packages)) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							global.showNetworkError();
						}
					});
				}
			}
		});
	}

	private boolean tcpRetry(int retries, byte[][] packages) {
		String ip = server_ip;
		for (byte[] data : packages) {
			boolean sent = false;
			for (int attempt = 0; attempt <= retries && !sent; attempt++) {
				String answer = ip == null ? null : exchange(ip, TCP_PORT, data);
				sent = answer != null && answer.length() > 0;
			}
			if (!sent) {
				return false;
			}
			count();
		}
		return true;
	}

	private synchronized void count() {
		commands_sent++;
	}

	// a discovery datagram to the Wi-Fi network's broadcast address
	public void sendBroadcast() {
		if (wifiContext == null) {
			return;
		}
		DhcpInfo dhcp = getWifiManager(wifiContext).getDhcpInfo();
		// without an address there is no network to search
		if (dhcp == null || dhcp.ipAddress == 0) {
			return;
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] b = DataHelper.intToByteArray(broadcast);
		final byte[] address = { b[3], b[2], b[1], b[0] };
		udpExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = DataHelper.encodeUTF8("[cmd_discover]");
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByAddress(address), UDP_PORT));
					socket.close();
				} catch (Exception ex) {
					Log.w(GlobalClass.TAG, "Broadcast failed: " + ex);
				}
			}
		});
	}

	/**
	 * Accepts the desktops' answers to the broadcast for SCAN_TIME ms and hands each (its "ip" and
	 * "name") to the handler; a last message without them tells that the time is over.
	 */
	public void receiveTcpCommandAsync(final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + SCAN_TIME;
				try {
					ServerSocket server = new ServerSocket();
					server.setReuseAddress(true);
					server.bind(new InetSocketAddress(APP_TCP_PORT));
					try {
						while (System.currentTimeMillis() < end) {
							server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
							Socket socket = server.accept();
							String answer = readAll(socket);
							if (answer.startsWith("[cmd_server]")) {
								Message msg = new Message();
								msg.getData().putString("ip", socket.getInetAddress().getHostAddress());
								msg.getData().putString("name", answer.substring("[cmd_server]".length()));
								handler.sendMessage(msg);
							}
							socket.close();
						}
					} catch (SocketTimeoutException ex) {
						// the time is over
					} finally {
						server.close();
					}
				} catch (Exception ex) {
					Log.w(GlobalClass.TAG, "Receiving answers failed: " + ex);
				}
				handler.sendMessage(new Message());
			}
		}).start();
	}

	// hands the index of the first server that answers under "server", or no index when none does
	public void findServerAsync(List<Server> servers, final Handler handler) {
		final List<Server> list = new ArrayList<Server>(servers);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				for (int i = 0; i < list.size(); i++) {
					if (answersConnect(list.get(i).ip)) {
						msg.getData().putInt("server", i);
						break;
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	// one screen image from the desktop as the parcelable "bmp" (none when it can't be had)
	public void getTcpBitmap(final Handler handler) {
		final String ip = server_ip;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(ip, SCREEN_PORT), TIMEOUT);
					socket.setSoTimeout(TIMEOUT);
					byte[] data = readBytes(socket.getInputStream());
					socket.close();
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					msg.getData().putParcelable("bmp", bmp);
				} catch (Exception ex) {
					Log.w(GlobalClass.TAG, "Screen image failed: " + ex);
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	// sends one package over TCP and returns the answer, or null when there is none
	private static String exchange(String ip, int port, byte[] data) {
		try {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				socket.getOutputStream().write(data);
				socket.shutdownOutput();
				return readAll(socket);
			} finally {
				socket.close();
			}
		} catch (Exception ex) {
			Log.w(GlobalClass.TAG, "TCP to " + ip + " failed: " + ex);
			return null;
		}
	}

	private static String readAll(Socket socket) throws Exception {
		socket.setSoTimeout(TIMEOUT);
		return new String(readBytes(socket.getInputStream()), "UTF-8");
	}

	private static byte[] readBytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// runs socket work off the calling thread and waits for its answer
	private boolean runOffUiThread(Callable<Boolean> work) {
		try {
			return tcpExecutor.submit(work).get();
		} catch (Exception ex) {
			return false;
		}
	}
}
