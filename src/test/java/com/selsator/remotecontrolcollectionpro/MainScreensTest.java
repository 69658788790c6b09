/*
 * Checks MainActivity's navigation under Robolectric: which fragment fills fragment_container, the
 * title, and where Back and Up lead in single-pane and large multi-pane layouts. Other tests cover
 * the home figures, the server form and list with their persistence, remote tiles and lock icons,
 * help links, and settings. Tests needing a network peer start a TestSupport.Desktop and await the
 * lines it logs, such as CONNECT. start builds the activity, lets delayed work run and consumes
 * queued GuideActivity intents, so later next() calls see only starts the test caused.
 */
package com.selsator.remotecontrolcollectionpro;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
	/**
	 * ITEMS, TITLES and SCREENS are parallel: index i gives a tile, the title after clicking it
	 * and the fragment class it shows.
	 */
	static final int[] ITEMS = { R.id.navigation_home, R.id.navigation_remotes, R.id.navigation_server, R.id.navigation_help, R.id.navigation_upgrade };
	static final int[] TITLES = { R.string.app_name, R.string.navigation_remotes, R.string.navigation_server, R.string.navigation_help, R.string.navigation_upgrade };
	static final Class<?>[] SCREENS = { HomeFragment.class, RemotesFragment.class, ServerFragment.class, HelpFragment.class, UpgradeFragment.class };
	/**
	 * Line the desktop logs when the app connects over TCP; awaited after each connect.
	 */
	static final String CONNECT = "tcp [cmd_connect]robolectric";

	ActivityController<MainActivity> ctl;
	MainActivity main;
	GlobalClass global;
	TestSupport.Desktop desk;

	@Before
	public void setUp() {
		TestSupport.resetLicence();
	}

	@After
	public void tearDown() throws Exception {
		if (desk != null) desk.stop();
	}

	void start(Intent intent) {
		ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		main = ctl.get();
		global = (GlobalClass) main.getApplication();
		while (apps().peekNextStartedActivity() != null && apps().peekNextStartedActivity().getComponent().getClassName().endsWith("GuideActivity")) next();
	}

	void desktop() throws Exception {
		TestSupport.wifiUp();
		desk = new TestSupport.Desktop("desk");
	}

	ShadowApplication apps() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	Intent next() {
		return apps().getNextStartedActivity();
	}

	String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(android.app.Activity a, int code) {
		// The framework handles Back on the key's release, so both down and up are sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void up() {
		// The action-bar Up button arrives as the menu item android.R.id.home.
		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	int icon(int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void add(String ip, String name) {
		((EditText) main.findViewById(R.id.new_server_ip)).setText(ip);
		((EditText) main.findViewById(R.id.new_server_name)).setText(name);
		click(R.id.btn_add);
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.listview_servers);
	}

	void row(int position, int button) {
		ListView list = list();
		// A ListView has no child rows until laid out, so it is measured and laid out at 480x800;
		// position is a child index, valid while every row fits.
		list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void singlePaneTilesOpenScreensAndBackOrUpReturnsToStart() {
		start(null);
		assertTrue(shown() instanceof StartFragment);
		for (int i = 0; i < ITEMS.length; i++) {
			click(ITEMS[i]);
			assertEquals(SCREENS[i], shown().getClass());
			assertEquals(s(TITLES[i]), main.getTitle());
			// Even indexes leave by Back and odd ones by Up, so both ways back to the start screen
			// are checked.
			if (i % 2 == 0) key(main, KeyEvent.KEYCODE_BACK);
			else up();
			assertTrue(shown() instanceof StartFragment);
			assertEquals(s(R.string.app_name), main.getTitle());
		}
		click(R.id.navigation_settings);
		// Settings opens as its own activity, so its intent is checked; Back on the start screen
		// then finishes main.
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	// Rule: a rotated screen stays the one shown, loaded by one transaction.
	@Test
	public void rotationKeepsScreenWithOneTransaction() {
		start(null);
		click(R.id.navigation_server);
		// recreate simulates rotation; the restored activity must reuse the fragment, so the back
		// stack still holds one entry.
		main = ctl.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof ServerFragment);
		assertSame(shown(), main.mContentFragment);
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	@Config(qualifiers = "large")
	public void multiPaneNavigationBesideContentWithHomeFirst() {
		start(null);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.navigation) instanceof NavigationFragment);
		assertTrue(shown() instanceof HomeFragment);
		for (int i = 1; i < ITEMS.length; i++) {
			click(ITEMS[i]);
			assertEquals(SCREENS[i], shown().getClass());
			assertEquals(s(TITLES[i]), main.getTitle());
			key(main, KeyEvent.KEYCODE_BACK);
			assertTrue(shown() instanceof HomeFragment);
			assertEquals(s(R.string.app_name), main.getTitle());
		}
		click(R.id.navigation_settings);
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		// A fresh activity shows Back on home finishing it rather than popping anything.
		start(null);
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
		// Extra 2 opens the server item directly, and Up from there finishes the activity.
		start(new Intent().putExtra("navigationItemIndex", 2));
		assertTrue(shown() instanceof ServerFragment);
		assertEquals(s(R.string.navigation_server), main.getTitle());
		up();
		assertTrue(main.isFinishing());
	}

	@Test
	public void extraOpensItemThenBackGoesToStartAndUpCloses() {
		start(new Intent().putExtra("navigationItemIndex", 3));
		assertTrue(shown() instanceof HelpFragment);
		assertEquals(s(R.string.navigation_help), main.getTitle());
		key(main, KeyEvent.KEYCODE_BACK);
		assertTrue(shown() instanceof StartFragment);
		assertEquals(s(R.string.app_name), main.getTitle());
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
		// Up finishes the activity even with a back stack entry left, unlike Back.
		up();
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void homeShowsFiguresFromUseAndItsItemsAct() throws Exception {
		desktop();
		start(null);
		click(R.id.navigation_server);
		add("127.0.0.1", "desk");
		row(0, R.id.server_connect);
		desk.awaitLine(CONNECT);
		click(R.id.navigation_remotes);
		click(R.id.remote_mouse);
		click(R.id.remote_keyboard);
		RemotesActivity remotes = (RemotesActivity) TestSupport.startNext();
		remotes.findViewById(R.id.btn_esc).performClick();
		desk.awaitLine("udp [cmd_keyboard]<esc>");
		click(R.id.navigation_home);
		// The percents below are 2/3 and 1/3 cut to whole numbers, so they need not add up to 100;
		// live shows 0% as the first unused remote in list order.
		assertEquals("2", text(R.id.home_command_count));
		assertArrayEquals(new int[] { R.drawable.remote_keyboard, R.drawable.remote_mouse, R.drawable.remote_live },
				new int[] { icon(R.id.frequently_icon_1), icon(R.id.frequently_icon_2), icon(R.id.frequently_icon_3) });
		assertEquals("66% 33% 0%", text(R.id.frequently_text_1) + " " + text(R.id.frequently_text_2) + " " + text(R.id.frequently_text_3));
		assertEquals("desk", text(R.id.home_server_1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_server_connected).getVisibility());
		assertEquals("2.1", text(R.id.home_version));
		assertEquals(s(R.string.license_free), text(R.id.home_license));
		assertEquals("127.0.0.1", text(R.id.home_ip));
		desk.clear();
		click(R.id.home_server_1);
		desk.awaitLine(CONNECT);
		// Discards one started intent queued by that connect so the next next() reads the
		// frequently-used tile's intent.
		next();
		click(R.id.frequently_icon_1);
		assertEquals("keyboard", next().getStringExtra("remote"));
		int[][] details = { { R.id.detail_commandcount, R.string.detail_commandcount }, { R.id.detail_frequently_used, R.string.detail_frequently_used },
				{ R.id.detail_recent_connections, R.string.detail_recent_connections } };
		for (int[] d : details) {
			click(d[0]);
			assertEquals(s(d[1]), alert());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void topThreeKeepListOrderOnTiesAndZeroTotalGivesZeroPercent() {
		start(null);
		// First row: all counts 0, so ties keep list order and a zero total gives 0%. Second:
		// counts go by global.remotes order; scroll and slideshow tie at 5, keyboard and media at
		// 2, total 14, so 5/14 shows 35% and 2/14 shows 14%, keyboard winning its tie by order.
		String[] expected = { R.drawable.remote_mouse + " " + R.drawable.remote_keyboard + " " + R.drawable.remote_live + " 0% 0% 0%",
				R.drawable.remote_scroll + " " + R.drawable.remote_slideshow + " " + R.drawable.remote_keyboard + " 35% 35% 14%" };
		int[] counts = { 0, 2, 0, 5, 2, 5, 0, 0 };
		for (String e : expected) {
			assertEquals(e, icon(R.id.frequently_icon_1) + " " + icon(R.id.frequently_icon_2) + " " + icon(R.id.frequently_icon_3) + " "
					+ text(R.id.frequently_text_1) + " " + text(R.id.frequently_text_2) + " " + text(R.id.frequently_text_3));
			for (int i = 0; i < counts.length; i++) global.remotes.get(i).count = counts[i];
			// Reopening home recomputes the figures from the new counts; the last pass's click
			// goes unchecked.
			click(R.id.navigation_home);
		}
	}

	@Test
	public void serversAddEditConnectDeleteScanAndSurviveRestart() throws Exception {
		desktop();
		start(null);
		click(R.id.navigation_server);
		add("127.0.0.1", "desk");
		add("127.0.0.3", "other");
		// An empty address is refused with the invalid dialog and adds nothing, leaving two rows.
		add("", "none");
		assertEquals(s(R.string.server_invalid_description), alert());
		assertEquals(2, list().getCount());
		// Edit fills the form with row 1's values; the next add saves over that server, so the
		// count stays 2.
		row(1, R.id.server_edit);
		assertEquals("127.0.0.3", ((EditText) main.findViewById(R.id.new_server_ip)).getText().toString());
		add("127.0.0.4", "lab");
		assertEquals("127.0.0.4 lab 2", global.sql.getServers().get(1).ip + " " + global.sql.getServers().get(1).name + " " + global.sql.getServers().size());
		row(0, R.id.server_connect);
		desk.awaitLine(CONNECT);
		row(0, R.id.server_delete);
		assertEquals(1, list().getCount());
		click(R.id.btn_scan);
		TestSupport.waitFor(() -> list().getCount() == 2);
		ctl.pause().stop().destroy();
		// Cleared so the new start initializes again; the two rows must survive that and keep
		// their order.
		global.isInitialized = false;
		start(null);
		click(R.id.navigation_server);
		assertEquals(2, list().getCount());
		assertEquals("127.0.0.4 127.0.0.1", ((Server) list().getItemAtPosition(0)).ip + " " + ((Server) list().getItemAtPosition(1)).ip);
	}

	// Rule: in the narrow multi-pane content each server row still shows its name and IP, one line each.
	@Test
	@Config(qualifiers = "large")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void serverRowsKeepNameAndIpOnOneLineInMultiPane() {
		start(null);
		click(R.id.navigation_server);
		// A 15-character address is the widest case for the IP line.
		add("127.100.100.200", "desk");
		View row = list().getChildAt(0);
		for (int id : new int[] { R.id.server_name, R.id.server_ip }) {
			TextView t = (TextView) row.findViewById(id);
			// A width above 0 shows the view was laid out; one line means the text did not wrap in
			// the narrow pane.
			assertTrue(t.getWidth() > 0);
			assertEquals(1, t.getLineCount());
		}
	}

	@Test
	public void serverFormRefusesMalformedAddressesOnAddAndEdit() {
		start(null);
		click(R.id.navigation_server);
		add("127.0.0.1", "desk");
		// Out-of-range octet, non-numeric, three parts and five parts; each must fail on add and
		// again on edit.
		for (String ip : new String[] { "300.1.1.1", "abc", "127.0.0", "127.0.0.1.5" }) {
			add(ip, "bad");
			assertEquals(s(R.string.server_invalid_description), alert());
			// Reset so the edit check reads a new dialog; with none, alert() would fail instead of
			// passing on the add's dialog.
			ShadowAlertDialog.reset();
			row(0, R.id.server_edit);
			add(ip, "bad");
			assertEquals(s(R.string.server_invalid_description), alert());
		}
		// The first server is unchanged and still the only one.
		assertEquals("127.0.0.1 desk 1", global.sql.getServers().get(0).ip + " " + global.sql.getServers().get(0).name + " " + global.sql.getServers().size());
	}

	@Test
	public void remotesTilesOpenTheirRemoteAndLocksFollowLicence() throws Exception {
		desktop();
		start(null);
		global.addServer("127.0.0.1", "desk");
		click(R.id.navigation_remotes);
		int[] locks = { R.id.info_live, R.id.info_media, R.id.info_slideshow };
		for (int lock : locks) assertEquals(R.drawable.ic_action_secure, icon(lock));
		int[] tiles = { R.id.remote_mouse, R.id.remote_keyboard, R.id.remote_live, R.id.remote_scroll, R.id.remote_media, R.id.remote_slideshow, R.id.remote_speech, R.id.remote_shortcuts };
		String[] names = { "mouse", "keyboard", "live", "scrolling", "media", "slideshow", "speech", "shortcuts" };
		for (int i = 0; i < tiles.length; i++) {
			click(tiles[i]);
			// Only the first tile waits for the connect to the added server.
			if (i == 0) desk.awaitLine(CONNECT);
			TestSupport.waitFor(() -> apps().peekNextStartedActivity() != null);
			Intent intent = next();
			assertEquals(RemotesActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(names[i], intent.getStringExtra("remote"));
		}
		key(main, KeyEvent.KEYCODE_BACK);
		click(R.id.navigation_upgrade);
		IabHelper.grantNextPurchase(null);
		click(R.id.btn_upgrade_media);
		key(main, KeyEvent.KEYCODE_BACK);
		click(R.id.navigation_remotes);
		// The granted media purchase changes only media's icon; live stays locked.
		assertEquals(R.drawable.ic_action_not_secure, icon(R.id.info_media));
		assertEquals(R.drawable.ic_action_secure, icon(R.id.info_live));
	}

	@Test
	public void helpCardsOpenGuidePagesAndMailChooser() {
		start(null);
		click(R.id.navigation_help);
		click(R.id.help_card_setup);
		assertEquals(GuideActivity.class.getName(), next().getComponent().getClassName());
		click(R.id.help_card_troubleshooting);
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW + " " + s(R.string.url_troubleshooting), view.getAction() + " " + view.getDataString());
		click(R.id.help_card_faq);
		assertEquals(s(R.string.url_faq), next().getDataString());
		for (int button : new int[] { R.id.btn_help_feedback, R.id.btn_help_support }) {
			click(button);
			Intent chooser = next();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// Both mail texts carry the app version and the device model.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("version 2.1 on my " + Build.MODEL));
		}
	}

	@Test
	public void settingsAreStoredAndReadAndResetStatsZeroesCounts() throws Exception {
		desktop();
		start(null);
		global.addServer("127.0.0.1", "desk");
		click(R.id.navigation_settings);
		SettingsActivity settings = (SettingsActivity) TestSupport.startNext();
		ListView prefs = settings.getListView();
		prefs.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
		prefs.layout(0, 0, 480, 800);
		// Clicking rows 1 to 3 switches on the three booleans checked below; row 0 is left alone.
		for (int p = 1; p <= 3; p++) prefs.performItemClick(prefs.getChildAt(p), p, p);
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(global);
		assertTrue(stored.getBoolean("pref_autoconnect", false) && stored.getBoolean("pref_low_traffic", false) && stored.getBoolean("pref_vibrate", false));
		// Restarting with autoconnect on connects to the added server and opens the mouse remote
		// by itself.
		start(null);
		desk.awaitLine(CONNECT);
		TestSupport.waitFor(() -> apps().peekNextStartedActivity() != null);
		RemotesActivity remotes = (RemotesActivity) TestSupport.startNext();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, ((RemoteMouseFragment) remotes.mContentFragment).refreshinterval);
		// Volume up sends a page-up scroll command, and with vibrate on the device pulses for 40
		// ms.
		key(remotes, KeyEvent.KEYCODE_VOLUME_UP);
		desk.awaitLine("tcp [cmd_scroll]pageup");
		assertEquals(40, shadowOf((Vibrator) global.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Waits until something was counted so the reset has nonzero values to clear.
		TestSupport.waitFor(() -> global.network.commands_sent > 0 && global.getRemoteByName("mouse").count > 0);
		// Row 4 resets the statistics: every remote count and the sent-command count return to 0,
		// with a toast.
		prefs.performItemClick(prefs.getChildAt(4), 4, 4);
		for (Remote remote : global.remotes) assertEquals(0, remote.count);
		assertEquals(0, global.network.commands_sent);
		assertEquals(s(R.string.settings_reset_stats_toast), ShadowToast.getTextOfLatestToast());
	}
}
