/*
 * Checks, under Robolectric, how the app finds, connects to and talks to a desktop. Stored servers
 * are written through SqlHelper, and activities are built and clicked on the main looper. A
 * TestSupport.Desktop records each packet it receives as a "tcp ..." or "udp ..." line that the
 * tests wait for. Started activities are read from the application shadow's queue, so the helpers
 * that consume it (next, awaitStarted) must run in the order the app starts them. Lower-level
 * tests call NetworkHelper directly against a short-lived local ServerSocket or DatagramSocket.
 */
package com.selsator.remotecontrolcollectionpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * The exact line the desktop records for a TCP connect request; connects() counts it to tell
	 * one connect from two.
	 */
	static final String CONNECT = "tcp [cmd_connect]robolectric";
	GlobalClass app;
	TestSupport.Desktop desktop;

	@Before
	public void setUp() {
		TestSupport.resetLicence();
		app = (GlobalClass) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Tests that stop the desktop themselves set this field to null, so tearDown does not stop
		// it a second time.
		if (desktop != null) {
			desktop.stop();
		}
	}

	/**
	 * Takes ip/name pairs, and sets each server's lastConnection back by 1000*(i+1) ms. Pair 0 is
	 * 1 s old and pair 1 (i=2) is 3 s old, so earlier pairs count as the more recent ones. An odd
	 * number of arguments throws on the missing name.
	 */
	void store(String... ipsAndNames) {
		SqlHelper sql = new SqlHelper(app);
		for (int i = 0; i < ipsAndNames.length; i += 2) {
			Server server = new Server(ipsAndNames[i], ipsAndNames[i + 1]);
			server.lastConnection = new Date(System.currentTimeMillis() - 1000 * (i + 1));
			sql.insertServer(server);
		}
		sql.close();
	}

	void setting(String key) {
		// commit() writes synchronously, so the flag is stored before the activity that reads it
		// is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
	}

	ActivityController<MainActivity> start() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Idling 300 ms of looper time runs the work MainActivity posts with a delay after setup,
		// which delayedStartWithoutWifiOrServer relies on for its alerts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return main;
	}

	void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Waits with peek, which leaves the intent queued, then takes it with next() and checks its
	 * target class. Any earlier started activity not yet taken would fail the check.
	 */
	Intent awaitStarted(Class<?> type) {
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = next();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	<T extends Activity> T create(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	String text(int id) {
		return app.getString(id);
	}

	long connects() {
		return desktop.lines().stream().filter(CONNECT::equals).count();
	}

	/**
	 * Binds the app's TCP port on loopback and serves one connection per answer, in order. For
	 * each, it reads the request until the client ends its output, then writes the answer; a null
	 * answer closes the socket without replying. Errors end the thread silently, including the one
	 * accept throws once the caller closes the socket. The daemon flag keeps a blocked thread from
	 * holding the JVM open.
	 */
	ServerSocket peer(String... answers) throws Exception {
		ServerSocket server = new ServerSocket(NetworkHelper.TCP_PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try {
				for (String answer : answers) {
					try (Socket socket = server.accept()) {
						socket.getInputStream().readAllBytes();
						if (answer != null) {
							socket.getOutputStream().write(answer.getBytes("UTF-8"));
						}
					}
				}
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	// the home screen's recent server connects; a server where nothing listens opens the error dialog
	@Test
	@Config(qualifiers = "large")
	public void connectsToRecentServerFromHome() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		TestSupport.wifiUp();
		store("127.0.0.1", "Desk", "127.0.0.2", "Nobody");
		MainActivity main = start().get();
		assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.home_ip)).getText().toString());
		// Taken before the click, so a lastConnection at or after it must come from this connect.
		long before = System.currentTimeMillis();
		click(main, R.id.home_server_1);
		desktop.awaitLine(CONNECT);
		assertEquals(text(R.string.connection_success_with) + " Desk", ShadowToast.getTextOfLatestToast());
		Server server = app.sql.getServers().get(0);
		assertEquals(1, server.connections);
		assertTrue(server.lastConnection.getTime() >= before);
		RemotesActivity remotes = (RemotesActivity) TestSupport.startNext();
		assertTrue(remotes.mContentFragment instanceof RemoteMouseFragment);
		assertNotNull(remotes.findViewById(R.id.touch_main));

		click(main, R.id.home_server_2);
		// The error dialog is created twice from the same intent because each button finishes the
		// dialog it was pressed in.
		Intent error = awaitStarted(DialogConnectError.class);
		Activity dialog = create(DialogConnectError.class, error);
		click(dialog, R.id.btn_dialog_back);
		assertTrue(dialog.isFinishing());
		click(create(DialogConnectError.class, error), R.id.btn_dialog_help);
		MainActivity help = (MainActivity) TestSupport.startNext();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, help.mNavigationItemIndex);
		assertTrue(help.mContentFragment instanceof HelpFragment);
		assertNotNull(help.findViewById(R.id.help_card_setup));
	}

	// rule: a home row hidden for a nameless server shows again when a connection gives its slot a named one
	@Test
	@Config(qualifiers = "large")
	public void homeRowShowsAgainAfterConnecting() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		TestSupport.wifiUp();
		// The nameless server is the more recent one, so it owns the hidden row 1 until connecting
		// to Desk makes Desk the most recent.
		store("127.0.0.2", null, "127.0.0.1", "Desk");
		ActivityController<MainActivity> ctl = start();
		MainActivity main = ctl.get();
		assertEquals(View.GONE, main.findViewById(R.id.home_server_1).getVisibility());
		click(main, R.id.home_server_2);
		awaitStarted(RemotesActivity.class);
		// The rows are checked only after a pause/resume cycle; the test expects the new order to
		// show by then.
		ctl.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_server_1).getVisibility());
		assertEquals("Desk", ((TextView) main.findViewById(R.id.home_server_1)).getText().toString());
	}

	// auto-connect at start searches the stored servers and connects to the first that answers
	@Test
	public void autoConnectsToFirstAnsweringServer() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		TestSupport.wifiUp();
		setting("pref_autoconnect");
		// Nobody is the more recent and is tried first. Only the second stored server, Desk,
		// answers, so only it gets a connection counted.
		store("127.0.0.2", "Nobody", "127.0.0.1", "Desk");
		start();
		assertEquals("mouse", awaitStarted(RemotesActivity.class).getStringExtra("remote"));
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search instanceof ProgressDialog);
		assertEquals(text(R.string.connection_search), shadowOf(search).getTitle());
		// The search progress dialog must already be dismissed when the remote has started.
		assertFalse(search.isShowing());
		List<Server> servers = app.sql.getServers();
		assertEquals(0, servers.get(0).connections);
		assertEquals(1, servers.get(1).connections);
		assertTrue(app.network.isConnected);
	}

	// a remote opened while not connected connects first, then opens that remote
	@Test
	public void openingRemoteConnectsFirst() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		store("127.0.0.1", "Desk");
		MainActivity main = start().get();
		click(main, R.id.navigation_remotes);
		click(main, R.id.remote_shortcuts);
		Intent intent = awaitStarted(RemotesActivity.class);
		desktop.awaitLine(CONNECT);
		RemotesActivity remotes = create(RemotesActivity.class, intent);
		assertEquals("shortcuts", remotes.active_remote);
		assertTrue(remotes.mContentFragment instanceof RemoteShortcutsFragment);
	}

	// rule: the delayed start warns without Wi-Fi, and auto-connect with no stored server asks to add one
	@Test
	public void delayedStartWithoutWifiOrServer() throws Exception {
		// The first start has no wifiUp, so the delayed check shows the no-Wi-Fi alert. The second
		// start has Wi-Fi and auto-connect but no stored server, and the test polls until the
		// add-server alert appears.
		start();
		assertEquals(text(R.string.detail_nowifi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TestSupport.wifiUp();
		setting("pref_autoconnect");
		start();
		TestSupport.waitFor(() -> text(R.string.server_add_first_description)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.server_add_first), shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
	}

	// scan finds the desktop by the broadcast and adds it with its name; its row connects
	@Test
	public void scanAddsDesktopAndRowConnects() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		TestSupport.wifiUp();
		store("127.0.0.2", "Nobody");
		MainActivity main = start().get();
		click(main, R.id.navigation_server);
		click(main, R.id.btn_scan);
		// Waits for the found server to be appended behind the stored one, so it sits at index 1.
		TestSupport.waitFor(() -> app.servers.size() == 2);
		desktop.awaitLine("udp [cmd_discover]");
		Server found = app.sql.getServers().get(1);
		assertEquals("127.0.0.1", found.ip);
		assertEquals("Desk", found.name);
		ListView list = (ListView) main.findViewById(R.id.listview_servers);
		// populateItems lays out the adapter's rows so that getChildAt returns real views.
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		list.getChildAt(1).findViewById(R.id.server_connect).performClick();
		desktop.awaitLine(CONNECT);
		awaitStarted(RemotesActivity.class);
	}

	// RemotesActivity's start reconnects, MainActivity's end disconnects, a gone desktop gives the error
	@Test
	@Config(qualifiers = "large")
	public void reconnectsOnStartAndDisconnectsOnDestroy() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		store("127.0.0.1", "Desk");
		ActivityController<MainActivity> main = start();
		click(main.get(), R.id.home_server_1);
		ActivityController<RemotesActivity> remotes = Robolectric.buildActivity(RemotesActivity.class, next()).setup();
		// Two connects are expected: one from the home row click, one from RemotesActivity
		// starting.
		TestSupport.waitFor(() -> connects() == 2);
		main.pause().stop().destroy();
		desktop.awaitLine("tcp [cmd_disconnect]");
		assertFalse(app.network.isConnected);
		desktop.stop();
		desktop = null;
		// With the desktop gone, restarting RemotesActivity tries again and ends on the connect
		// error dialog.
		remotes.pause().stop().restart();
		awaitStarted(DialogConnectError.class);
	}

	// a remote's TCP command goes to the desktop, and shows the network error when the desktop is gone
	@Test
	@Config(qualifiers = "large")
	public void tcpCommandWithDesktopGoneShowsNetworkError() throws Exception {
		desktop = new TestSupport.Desktop("Desk");
		store("127.0.0.1", "Desk");
		click(start().get(), R.id.home_server_1);
		RemotesActivity remotes = (RemotesActivity) TestSupport.startNext();
		click(remotes, R.id.navigation_shortcuts);
		// The counter is read before the shortcut; waiting for it to rise shows the send was
		// counted.
		int sent = app.network.commands_sent;
		click(remotes, R.id.shortcut_desktop);
		desktop.awaitLine("tcp [cmd_short]desktop");
		TestSupport.waitFor(() -> app.network.commands_sent > sent);
		desktop.stop();
		desktop = null;
		// Nothing is queued before the second click, so the error dialog that follows comes from
		// the failed send.
		assertNull(next());
		click(remotes, R.id.shortcut_desktop);
		awaitStarted(DialogConnectError.class);
	}

	// the dialog activities' buttons
	@Test
	public void dialogActivities() {
		app.showConnectSuccess();
		Activity success = TestSupport.startNext();
		assertTrue(success instanceof DialogConnectSuccess);
		click(success, R.id.btn_dialog_ok);
		assertTrue(success.isFinishing());
		awaitStarted(RemotesActivity.class);
		Activity search = create(DialogConnectSearch.class, null);
		click(search, R.id.btn_dialog_cancel);
		assertTrue(search.isFinishing());
		Activity error = create(DialogNetworktError.class, null);
		click(error, R.id.btn_dialog_back);
		assertTrue(error.isFinishing());
		error = create(DialogNetworktError.class, null);
		click(error, R.id.btn_dialog_help);
		assertTrue(error.isFinishing());
		// Help on the network error opens MainActivity with navigation item 3 in its extras.
		assertEquals(3, awaitStarted(MainActivity.class).getIntExtra("navigationItemIndex", 0));
	}

	// rules: connected only on the desktop's answer; no answer or no server gives false and not connected
	@Test
	public void connectNeedsAnAnswer() throws Exception {
		start();
		NetworkHelper network = app.network;
		// No server_ip has been set yet, so reconnect gives false.
		assertFalse(network.sendReconnectCommand());
		network.server_ip = "127.0.0.1";
		// The first connect gets the connected reply and succeeds. The second gets a closed socket
		// with no reply, so it fails and clears the isConnected flag the first one had set.
		try (ServerSocket peer = peer("[cmd_connected]Peer", null)) {
			assertTrue(network.sendConnectPackage(app));
			assertTrue(network.isConnected);
			assertFalse(network.sendConnectPackage(app));
			assertFalse(network.isConnected);
		}
		network.server_ip = "127.0.0.2";
		assertFalse(network.sendReconnectCommand());
		assertFalse(network.isConnected);
	}

	// rules: TCP retries, feedback's retry and vibration, and the counter of sent commands
	@Test
	public void tcpRetriesAndCommandCounter() throws Exception {
		setting("pref_vibrate");
		start();
		// Drains the activities started at launch, so the later assertNull shows that none of
		// these sends started an error dialog.
		while (next() != null) {
		}
		NetworkHelper network = app.network;
		network.server_ip = "127.0.0.1";
		int sent = network.commands_sent;
		byte[][] play = { NetworkHelper.cmd_media_play };
		// Answers are used in order. sendTcpRetry(1) gets no reply, then "ok", giving one count.
		// sendTcpRetry(0) gets one no-reply and gives up uncounted. sendTcpFeedback gets the last
		// no-reply, then "ok".
		try (ServerSocket peer = peer(null, "ok", null, null, "ok")) {
			assertTrue(network.sendTcpRetry(1, play));
			assertEquals(sent + 1, network.commands_sent);
			assertFalse(network.sendTcpRetry(0, play));
			assertEquals(sent + 1, network.commands_sent);
			network.sendTcpFeedback(app, play);
			TestSupport.waitFor(() -> network.commands_sent == sent + 2);
		}
		assertNull(next());
		// With pref_vibrate set, the test expects a 40 ms vibration from these sends.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// sendUdp counts one per payload: none for the empty call, two for the call with two
		// payloads.
		network.sendUdp();
		assertEquals(sent + 2, network.commands_sent);
		network.sendUdp(NetworkHelper.cmd_media_next, NetworkHelper.cmd_media_prev);
		assertEquals(sent + 4, network.commands_sent);
	}

	// rule: the discovery datagram goes to the broadcast address worked out from the DHCP info
	@Test
	public void broadcastGoesToDhcpBroadcastAddress() throws Exception {
		TestSupport.wifiUp();
		start();
		// Binds the address the broadcast is expected to reach. The five-second timeout makes
		// receive throw instead of hanging if no datagram arrives.
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.255.255.255", NetworkHelper.UDP_PORT))) {
			peer.setSoTimeout(5000);
			app.network.sendBroadcast();
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			peer.receive(packet);
			assertEquals("[cmd_discover]", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		}
	}
}
