/*
 * Robolectric tests of what the app keeps between starts: the default remotes and the guide on a
 * first start, servers, remote counts and the command count after a restart, the changelog and
 * run-count preferences, the statistics reset, and listContains. Each test builds MainActivity
 * through start() and reaches activities the app launched through open(), which creates them from
 * the shadow application's queue of started intents. All tests share the application object g,
 * whose lists and flags the restart test clears by hand to force a reload from storage.
 */
package com.selsator.remotecontrolcollectionpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.helper.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	GlobalClass g;

	@Before
	public void setUp() {
		// The licence state is static and would otherwise carry over from an earlier test.
		TestSupport.resetLicence();
		g = (GlobalClass) RuntimeEnvironment.getApplication();
	}

	ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs main-thread work posted within 300 ms after setup, so that anything start-up posts
		// or delays in that window has happened before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return c;
	}

	static View click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		// Idling lets the handlers posted by the click run before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	static Activity open(Class<?> type) {
		Activity a;
		// Every intent in the queue is created as an activity, including the ones skipped for
		// being of another type; when the queue runs out first, assertNotNull fails.
		do {
			a = TestSupport.startNext();
		} while (a != null && !type.isInstance(a));
		assertNotNull(a);
		return a;
	}

	String s(int id) {
		return g.getString(id);
	}

	static boolean shows(ViewGroup v, String text) {
		for (int i = 0; i < v.getChildCount(); i++) {
			// Only pages the pager currently holds as children are searched, by the text of their
			// android.R.id.title view.
			if (text.equals(((TextView) v.getChildAt(i).findViewById(android.R.id.title)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	void assertCleanRemotes(List<Remote> remotes) {
		assertEquals(8, remotes.size());
		for (Remote r : remotes) {
			assertEquals(0, r.count);
		}
	}

	// empty store gives 8 stored remotes at 0, counter 0, and the guide pages through to its end
	@Test
	public void firstStartStoresDefaultsAndOpensGuide() {
		start();
		List<Remote> stored = new SqlHelper(g).getRemotes();
		assertCleanRemotes(stored);
		assertEquals(Remote.REMOTE_SHORTCUTS, stored.get(7).name);
		assertEquals(Remote.REMOTE_MOUSE, g.remotes.get(0).name);
		assertEquals(0, g.network.commands_sent);
		Activity guide = open(GuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.pager);
		assertTrue(shows(pager, s(R.string.guide_1_title)));
		// On page 0 there is nothing to go back to, so prev is disabled.
		assertFalse(guide.findViewById(R.id.prev_button).isEnabled());
		click(guide, R.id.next_button);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(guide.findViewById(R.id.prev_button).isEnabled());
		click(guide, R.id.prev_button);
		assertEquals(0, pager.getCurrentItem());
		// Three clicks from page 0 reach page 3, the last page, where the next button reads finish
		// and a further click finishes the guide.
		for (int i = 0; i < 3; i++) {
			click(guide, R.id.next_button);
		}
		assertEquals(3, pager.getCurrentItem());
		assertTrue(shows(pager, s(R.string.guide_4_title)));
		assertEquals(s(R.string.finish), ((TextView) guide.findViewById(R.id.next_button)).getText().toString());
		assertFalse(guide.isFinishing());
		click(guide, R.id.next_button);
		assertTrue(guide.isFinishing());
	}

	// a server added and connected, a remote used and commands sent come back after a restart
	@Test
	public void dataLastsAcrossRestart() throws Exception {
		TestSupport.Desktop desktop = new TestSupport.Desktop("desk");
		try {
			ActivityController<MainActivity> c = start();
			MainActivity main = c.get();
			// Drops the intent queued by the first start (the guide), so open() below does not
			// have to create it.
			shadowOf(g).getNextStartedActivity();
			click(main, R.id.navigation_server);
			((TextView) main.findViewById(R.id.new_server_ip)).setText("127.0.0.1");
			((TextView) main.findViewById(R.id.new_server_name)).setText("desk");
			click(main, R.id.btn_add);
			click(main, R.id.server_connect);
			desktop.awaitLine("tcp [cmd_connect]robolectric");
			View touch = open(RemotesActivity.class).findViewById(R.id.touch_main);
			touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			// commands_sent rises only in sendUdp and tcpRetry, not in the connect handshake, so
			// both counted commands follow the connect.
			int sent = g.network.commands_sent;
			assertEquals(2, sent);
			c.destroy();
			// sendDisconnectCommand runs on the TCP executor, so the line is awaited rather than
			// checked at once.
			desktop.awaitLine("tcp [cmd_disconnect]");
			// The application object lives on within the test; without clearing these, the next
			// start would reuse memory instead of reading storage.
			g.isInitialized = false;
			g.servers.clear();
			g.remotes.clear();
			main = start().get();
			assertEquals(1, g.servers.size());
			assertNull(shadowOf(g).getNextStartedActivity());
			Server server = g.servers.get(0);
			// One connection was counted for the single connect above.
			assertEquals("127.0.0.1 desk 1", server.ip + " " + server.name + " " + server.connections);
			assertEquals(1, g.getRemoteByName(Remote.REMOTE_MOUSE).count);
			assertEquals(8, g.remotes.size());
			click(main, R.id.navigation_home);
			assertEquals(String.valueOf(sent), ((TextView) main.findViewById(R.id.home_command_count)).getText().toString());
		} finally {
			desktop.stop();
		}
	}

	// after an update the changelog shows once and versioncode and run_count are stored
	@Test
	public void changelogOnceAfterUpdate() throws Exception {
		TestSupport.wifiUp();
		// A stored version code of 12 is older than the app's 13, which makes this start an
		// update.
		DataHelper.setPreference("versioncode", "12", g);
		DataHelper.setPreference("run_count", "3", g);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(s(R.string.changelog), shadowOf(dialog).getMessage().toString());
		assertEquals("13", DataHelper.getPreference("versioncode", g));
		assertEquals("4", DataHelper.getPreference("run_count", g));
		start();
		// The same dialog object means the second start showed no new changelog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("5", DataHelper.getPreference("run_count", g));
	}

	// resetRemotes (Settings' reset) replaces stored counts, on the SqlHelper that saveSettings closed
	@Test
	public void resetAfterCloseReplacesStoredCounts() {
		ActivityController<MainActivity> c = start();
		// Changed only in memory; the destroy below has to save it, as the next line checks.
		g.getRemoteByName(Remote.REMOTE_MOUSE).count = 5;
		c.destroy();
		assertEquals(5, new SqlHelper(g).getRemotes().get(0).count);
		click(start().get(), R.id.navigation_settings);
		ListView list = ((SettingsActivity) open(SettingsActivity.class)).getListView();
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = list.getAdapter();
		int i = 0;
		while (!"pref_reset_stats".equals(((Preference) adapter.getItem(i)).getKey())) {
			i++;
		}
		// A click with no view at the preference's position is enough to fire its click.
		list.performItemClick(null, i, adapter.getItemId(i));
		assertEquals(s(R.string.settings_reset_stats_toast), ShadowToast.getTextOfLatestToast());
		assertCleanRemotes(g.remotes);
		assertCleanRemotes(new SqlHelper(g).getRemotes());
	}

	// an unparsable stored version code or run count counts as 0
	@Test
	public void unparsableVersionOrRunCountIsZero() throws Exception {
		TestSupport.wifiUp();
		// "x" reads as 0, so the changelog shows, and run_count goes from 2 to 3.
		DataHelper.setPreference("versioncode", "x", g);
		DataHelper.setPreference("run_count", "2", g);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.changelog), shadowOf(dialog).getMessage().toString());
		DataHelper.setPreference("versioncode", "1", g);
		// With run_count read as 0, no changelog shows even though the stored version 1 is older,
		// and the count starts again at 1.
		DataHelper.setPreference("run_count", "y", g);
		start();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("13", DataHelper.getPreference("versioncode", g));
		assertEquals("1", DataHelper.getPreference("run_count", g));
	}

	// listContains gives the first candidate that is a keyword, ignoring case, else null
	@Test
	public void listContainsMatchesIgnoringCase() {
		// The outer loop runs over candidates, so "PLAY" (index 1) wins over "stop" (index 2),
		// although "stop" is the first keyword.
		assertEquals("PLAY", DataHelper.listContains(Arrays.asList("stop", "play"), Arrays.asList("go", "PLAY", "stop")));
		// Matching is whole-string equality, so neither "player" nor "pla" matches "play".
		assertNull(DataHelper.listContains(Arrays.asList("play"), Arrays.asList("player", "pla")));
	}
}
