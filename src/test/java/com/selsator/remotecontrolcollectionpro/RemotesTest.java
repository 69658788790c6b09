/*
 * Drives each remote in RemotesActivity under Robolectric with native graphics, and checks the
 * packets a TestSupport.Desktop records as "tcp ..." and "udp ..." lines. Every test first calls
 * open, which launches MainActivity on the remotes page, adds the loopback server and starts
 * RemotesActivity from the intent that the connect or a tile produced. Input arrives through
 * clicks, menu items, and key and touch events dispatched to views. Looper idling lets posted work
 * run before each check. Paid remotes go through buy, and speech goes through speak, which feeds a
 * recognizer result back to the speech activity.
 */
package com.selsator.remotecontrolcollectionpro;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotesTest {
	TestSupport.Desktop d;
	GlobalClass g;
	RemotesActivity a;
	ActivityController<RemotesActivity> c;
	/**
	 * Application context used to build intents and read strings outside any activity.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void up() throws Exception {
		TestSupport.resetLicence();
		TestSupport.wifiUp();
		// The desktop name matches the name open() stores for the loopback server.
		d = new TestSupport.Desktop("t6");
	}

	@After
	public void down() throws Exception {
		d.stop();
	}

	/**
	 * Advances the main looper's clock by ms and runs what comes due; idle(0) runs only what is
	 * already due.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * A tile of 0 connects stored server 0 directly; any other value is a view id clicked on the
	 * remotes page (navigation index 1), followed by a wait for the start. Launch-time activities
	 * are drained first, so next() then yields the intent that RemotesActivity is built from.
	 */
	void open(int tile) {
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("navigationItemIndex", 1)).setup().get();
		idle(300);
		while (next() != null);
		g = (GlobalClass) m.getApplication();
		g.addServer("127.0.0.1", "t6");
		if (tile == 0) {
			g.connectServer(0);
		} else {
			m.findViewById(tile).performClick();
			TestSupport.waitFor(() -> shadowOf(m.getApplication()).peekNextStartedActivity() != null);
		}
		c = Robolectric.buildActivity(RemotesActivity.class, next()).setup();
		a = c.get();
		idle(0);
	}

	/**
	 * Walks the purchase: the upgrade dialog's OK starts the screen with the upgrade button.
	 * grantNextPurchase is set before that button is pressed, so the purchase it starts succeeds.
	 */
	void buy() {
		Activity up = TestSupport.startNext();
		assertTrue(up instanceof DialogUpgrade);
		up.findViewById(R.id.btn_dialog_ok).performClick();
		Activity m = TestSupport.startNext();
		idle(0);
		IabHelper.grantNextPurchase(null);
		m.findViewById(R.id.btn_upgrade_pro).performClick();
		idle(0);
	}

	/**
	 * Each poll idles 50 ms first, so UI updates posted from background work are delivered while
	 * waiting.
	 */
	void until(BooleanSupplier c) {
		TestSupport.waitFor(() -> {
			idle(50);
			return c.getAsBoolean();
		});
	}

	View v(int id) {
		return a.findViewById(id);
	}

	void click(int... ids) {
		for (int id : ids) {
			v(id).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		idle(0);
	}

	void key(View t, int code) {
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void press(int... codes) {
		for (int code : codes) {
			key(a.getWindow().getDecorView(), code);
		}
	}

	/**
	 * Down time, event time and meta state are all 0; only the action and the position vary.
	 */
	void touch(View t, int action, float x, float y) {
		t.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void see(String... lines) {
		for (String l : lines) {
			d.awaitLine(l);
		}
	}

	/**
	 * Keeps only desktop lines with the prefix, strips it and waits until the list equals the
	 * expected one exactly. Order and count therefore both matter, and an extra matching line
	 * makes the wait fail. For example, "udp [cmd_keyboard]h" becomes "h".
	 */
	void seq(String prefix, String... lines) {
		List<String> want = Arrays.asList(lines);
		TestSupport.waitFor(() -> d.lines().stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList()).equals(want));
	}

	int count(String remote) {
		return g.getRemoteByName(remote).count;
	}

	boolean switchVisible() {
		// onPrepareOptionsMenu is run on the shadow's menu before reading, so the item reflects
		// the remote now shown.
		Menu m = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(m);
		return m.findItem(R.id.menu_switch_screen).isVisible();
	}

	// the "remote" extra, the navigation items and the menu switch remotes and count each use; switch-screen shows on live and slideshow only.
	@Test
	@Config(qualifiers = "large")
	public void switchesRemotesByExtraNavigationAndMenu() {
		open(R.id.remote_keyboard);
		assertTrue(v(R.id.navigation_mouse).isShown());
		assertNotNull(v(R.id.btn_send));
		// count reads how often each remote was opened; every remote here has been opened once.
		assertEquals(1, count("keyboard"));
		assertFalse(switchVisible());
		click(R.id.navigation_scroll);
		assertNotNull(v(R.id.btn_scroll_up));
		assertEquals(1, count("scrolling"));
		click(R.id.navigation_slideshow);
		assertNotNull(v(R.id.img_screen));
		assertTrue(switchVisible());
		menu(R.id.menu_remote_shortcuts);
		assertNotNull(v(R.id.shortcut_copy));
		assertEquals(1, count("shortcuts"));
		assertFalse(switchVisible());
		menu(R.id.menu_remote_live);
		assertEquals(1, count("live"));
		assertTrue(switchVisible());
		menu(R.id.menu_switch_screen);
		see("tcp 80 28 03");
	}

	// pad touches and the right strip send pointer and scroll packets, the keyboard button toggles the soft keyboard, hardware keys type.
	@Test
	public void mousePadKeyboardButtonAndHardwareKeys() {
		open(0);
		// After open(0) the mouse remote is shown, and its own navigation item is hidden.
		assertFalse(v(R.id.navigation_mouse).isShown());
		assertEquals(1, count("mouse"));
		View t = v(R.id.touch_main);
		touch(t, ACTION_DOWN, 47, 94);
		touch(t, ACTION_MOVE, 94, 94);
		idle(100);
		touch(t, ACTION_UP, 94, 94);
		// The second press, at x=300, lands where the expected lines show a scroll packet rather
		// than a pointer move.
		touch(t, ACTION_DOWN, 300, 94);
		touch(t, ACTION_MOVE, 300, 188);
		idle(100);
		// Pointer and scroll packets in send order; the exact match also proves nothing else went
		// out under this prefix.
		seq("udp 80 15 ", "00 19 33", "04 33 33", "01 33 33", "00 a2 33", "09 00 66");
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		click(R.id.btn_keyboard);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The soft keyboard commits each key to the field's own connection or, where the field has none, to one that sends key events.
		a.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		idle(0);
		EditText f = (EditText) v(R.id.edit_focus);
		InputConnection ic = f.onCreateInputConnection(new EditorInfo());
		if (ic == null) ic = new BaseInputConnection(f, false);
		ic.commitText("h", 1);
		ic.commitText("i", 1);
		idle(0);
		click(R.id.btn_keyboard);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The text committed through the soft keyboard and the hardware keys arrive as keyboard
		// lines, while the volume keys turn into page-up and page-down scroll commands over TCP.
		seq("udp [cmd_keyboard]", "h", "i", "a", "<Enter>", "<Back>");
		seq("tcp [cmd_scroll]", "pageup", "pagedown");
	}

	// Send (never when empty), keys typed into the field and sent by Enter, modifiers, special keys and live mode.
	@Test
	public void keyboardSendsTextLiveEnterModifiersAndKeys() {
		open(0);
		menu(R.id.menu_remote_keyboard);
		EditText e = (EditText) v(R.id.edit_focus);
		// Send on the still-empty field sends nothing, which is why the expected lines begin with
		// "hello".
		click(R.id.btn_send);
		e.setText("hello");
		click(R.id.btn_send);
		press(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F);
		assertEquals("def", e.getText().toString());
		press(KeyEvent.KEYCODE_ENTER);
		assertEquals("", e.getText().toString());
		// Each modifier is clicked twice, giving a down line and then an up line. btn_live comes
		// last, so the following appends each go out alone.
		click(R.id.btn_ctrl, R.id.btn_ctrl, R.id.btn_alt, R.id.btn_alt, R.id.btn_shift, R.id.btn_shift, R.id.btn_del, R.id.btn_win,
				R.id.btn_esc, R.id.btn_tab, R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right, R.id.btn_return, R.id.btn_back, R.id.btn_live);
		e.append("x");
		e.append("y");
		seq("udp [cmd_keyboard]", "hello", "def", "<Enter>", "<ctrl>down", "<ctrl>up", "<alt>down", "<alt>up", "<shift>down", "<shift>up", "<del>",
				"<win>", "<esc>", "<tab>", "<up>", "<down>", "<left>", "<right>", "<Enter>", "<Back>", "x", "y");
		assertEquals(View.GONE, v(R.id.btn_send).getVisibility());
	}

	// Rule: Delete sends <Back> in live mode or on an empty field, otherwise the field deletes its own character; Back leaves.
	@Test
	public void keyboardDeleteSendsBackOnlyInLiveModeOrOnEmptyField() {
		open(0);
		menu(R.id.menu_remote_keyboard);
		EditText e = (EditText) v(R.id.edit_focus);
		e.setText("ab");
		// The cursor sits after "b", so DEL removes it in the field and sends nothing.
		e.setSelection(2);
		press(KeyEvent.KEYCODE_DEL);
		assertEquals("a", e.getText().toString());
		e.setText("");
		press(KeyEvent.KEYCODE_DEL);
		e.setText("ab");
		click(R.id.btn_live);
		press(KeyEvent.KEYCODE_DEL);
		click(R.id.btn_esc);
		// Exactly two <Back> lines: one for the empty field and one in live mode; the earlier
		// local delete sent none.
		seq("udp [cmd_keyboard]", "<Back>", "<Back>", "<esc>");
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	// the bought live remote draws and refreshes the desktop screen, moves the cursor, leaves full screen on Back, sends <win>.
	@Test
	public void liveDrawsScreenMovesCursorFullscreenAndWindowsKey() {
		open(0);
		menu(R.id.menu_remote_live);
		buy();
		RemoteLiveFragment f = (RemoteLiveFragment) a.mContentFragment;
		// Waits for the first 480×300 screenshot, then for a different bitmap, which shows the
		// screen refreshes.
		until(() -> f.screenshot.getWidth() == 480 && f.screenshot.getHeight() == 300);
		Bitmap first = f.screenshot;
		until(() -> f.screenshot != first);
		see("udp 80 28 02");
		View dv = f.drawView;
		Bitmap b = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
		dv.draw(new Canvas(b));
		assertEquals(0xff20242c, b.getPixel(2, b.getHeight() - 2));
		touch(dv, ACTION_DOWN, 100, 100);
		touch(dv, ACTION_MOVE, 130, 120);
		TestSupport.waitFor(() -> d.lines().stream().anyMatch(l -> l.startsWith("udp 80 15 0a ")));
		// The right edge scrolls by the press's height against the laid-out screen's long side.
		String strip = String.format("udp 80 15 09 00 %02x", 100 * 255 / Math.max(f.img_screen.getWidth(), f.img_screen.getHeight()));
		// With a long side of 400 px the expected value is 100*255/400 = 63, written "3f". The
		// move from this press is repeated until that line arrives.
		touch(dv, ACTION_DOWN, dv.getWidth() - 5, 50);
		TestSupport.waitFor(() -> {
			touch(dv, ACTION_MOVE, dv.getWidth() - 5, 100);
			return d.has(strip);
		});
		click(R.id.btn_fullscreen);
		assertEquals(View.GONE, v(R.id.layout_controls).getVisibility());
		// Back while in full screen brings the controls back instead of finishing the activity.
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, v(R.id.layout_controls).getVisibility());
		assertFalse(a.isFinishing());
		click(R.id.btn_windows);
		see("tcp [cmd_keyboard]<win>");
	}

	// the ten scroll buttons and the scroll strip.
	@Test
	public void scrollButtonsAndStrip() {
		open(0);
		menu(R.id.menu_remote_scroll);
		click(R.id.btn_scroll_zoom_out, R.id.btn_scroll_zoom_in, R.id.btn_scroll_back, R.id.btn_scroll_forward, R.id.btn_scroll_up,
				R.id.btn_scroll_down, R.id.btn_scroll_cancel, R.id.btn_scroll_refresh, R.id.btn_scroll_fullscreen_exit, R.id.btn_scroll_fullscreen);
		seq("tcp [cmd_scroll]", "zoomout", "zoomin", "back", "forward", "pageup", "pagedown", "cancel", "refresh", "fullexit", "fullscreen");
		View t = v(R.id.touch_main);
		touch(t, ACTION_DOWN, 10, 94);
		touch(t, ACTION_MOVE, 10, 188);
		idle(100);
		seq("udp 80 15 ", "00 05 33", "09 00 66");
	}

	// media asks for the upgrade until bought, then its nine buttons send their commands and launches.
	@Test
	public void mediaNeedsLicenceThenSendsItsCommands() {
		open(0);
		menu(R.id.menu_remote_media);
		buy();
		// The first menu click opened the upgrade; after buying, the second shows media and starts
		// nothing. The clear drops earlier lines so the match starts with the buttons.
		menu(R.id.menu_remote_media);
		assertNull(next());
		d.clear();
		click(R.id.media_prev, R.id.media_play, R.id.media_next, R.id.media_vol_down, R.id.media_vol_mute, R.id.media_vol_up,
				R.id.media_launch_player, R.id.media_launch_soundcloud, R.id.media_launch_vibes);
		seq("tcp ", "80 1e 03", "80 1e 01", "80 1e 02", "80 1e 06", "80 1e 04", "80 1e 05", "80 1e 07", "[cmd_process]http://soundcloud.com",
				"[cmd_process]http://music-radio.example/?ref=rcc");
	}

	// the bought slideshow shows the screen, changes slides by buttons and volume keys, sends scaled touches, locks portrait.
	@Test
	public void slideshowShowsScreenSendsSlidesTouchesAndLocksPortrait() throws Exception {
		open(0);
		menu(R.id.menu_remote_slideshow);
		buy();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		ImageView img = (ImageView) v(R.id.img_screen);
		until(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 480);
		// Volume up gives next and volume down gives prev, and the play button sends pause. The
		// volume key pressed after opening speech still reaches the slideshow, and switchVisible
		// confirms the slideshow is still shown.
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_VOLUME_UP);
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_VOLUME_DOWN);
		click(R.id.slideshow_prev, R.id.slideshow_play, R.id.slideshow_next);
		menu(R.id.menu_remote_speech);
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(switchVisible());
		seq("tcp [cmd_slide]", "next", "prev", "prev", "pause", "next", "next");
		// A tap at the bottom centre of the image goes out as a UDP touch packet scaled to the
		// desktop screen.
		touch(img, ACTION_DOWN, img.getWidth() / 2f, img.getHeight());
		see("udp 80 1c 00 7f ff");
		// Taps while the screen refreshes start no second loop: the next 60 ms send one tap's pointer each and at most two requests.
		int sent = g.network.commands_sent;
		for (int i = 0; i < 5; i++) {
			touch(img, ACTION_DOWN, 1, 1);
			touch(img, ACTION_UP, 1, 1);
		}
		// The sleep lets background sends finish before idle(60) covers the 60 ms window; the
		// limit of 7 is five taps' pointers plus two requests.
		Thread.sleep(200);
		idle(60);
		assertTrue(g.network.commands_sent - sent <= 7);
	}

	// Rule: a rotated remote shows once and is counted once; speech leaves the remote shown, and isn't reopened.
	@Test
	public void rotationShowsTheRemoteOnce() {
		open(0);
		menu(R.id.menu_remote_keyboard);
		menu(R.id.menu_remote_speech);
		while (next() != null);
		// Recreation restores the keyboard fragment, not speech, and starts no activity;
		// afterwards keyboard stands at 2 and mouse at 1.
		a = c.recreate().get();
		idle(0);
		assertTrue(a.mContentFragment instanceof RemoteKeyboardFragment);
		assertEquals(2, count("keyboard"));
		assertEquals(1, count("mouse"));
		assertNull(next());
		// A fresh RemotesActivity asking for speech starts one activity, but recreating it starts
		// none.
		c = Robolectric.buildActivity(RemotesActivity.class, new Intent(app, RemotesActivity.class).putExtra("remote", "speech")).setup();
		assertNotNull(next());
		c.recreate();
		assertNull(next());
	}

	// the eight shortcuts.
	@Test
	public void shortcutsSendTheirCommands() {
		open(0);
		menu(R.id.menu_remote_shortcuts);
		click(R.id.shortcut_desktop, R.id.shortcut_close, R.id.shortcut_copy, R.id.shortcut_paste, R.id.shortcut_select_all, R.id.shortcut_undo,
				R.id.shortcut_standby, R.id.shortcut_shutdown);
		seq("tcp [cmd_short]", "desktop", "close", "copy", "paste", "selectall", "undo", "standby", "shutdown");
	}

	/**
	 * Opens speech, takes its activity and then the recognizer intent it started. Given words, it
	 * returns them as a RESULT_OK result; given none, it returns no result, which is how the case
	 * without a recognizer is driven.
	 */
	Activity speak(String... words) {
		menu(R.id.menu_remote_speech);
		Activity s = TestSupport.startNext();
		Intent r = next();
		if (words.length > 0) {
			shadowOf(s).receiveResult(r, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
			idle(0);
		}
		return s;
	}

	// speech without a recognizer closes with a toast; with one it sends commands or lists the words to type.
	@Test
	public void speechSendsCommandsListsOtherWordsOrIsNotAvailable() {
		open(0);
		assertTrue(speak().isFinishing());
		assertEquals(app.getString(R.string.speech_na), ShadowToast.getTextOfLatestToast());
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "recognizer";
		info.activityInfo.name = "Recognizer";
		// Registers a recognizer that resolves, so the speech activity can start recognition.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
		assertTrue(speak("media play").isFinishing());
		see("tcp 80 1e 01");
		speak("google weather");
		see("tcp [cmd_google]weather");
		// Two candidate phrases are shown as a list; picking the second types it, sends Enter and
		// closes the activity.
		Activity s = speak("hello world", "yellow world");
		assertFalse(s.isFinishing());
		ListView list = s.findViewById(R.id.voice_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		see("udp [cmd_keyboard]yellow world", "udp [cmd_keyboard]<Enter>");
		assertTrue(s.isFinishing());
	}

	ArrayList<String> said(String... words) {
		return new ArrayList<>(Arrays.asList(words));
	}

	// Rule: voice type by first word in the order command, media, audio, google; command by second word; volume up over TCP and UDP.
	@Test
	public void voiceTypeAndCommandParsing() {
		open(0);
		// Each type is tried in order across all phrases, so "sound up" gives audio even though
		// "search it" comes first. A first word that matches nothing, as in "play media", gives
		// null.
		assertEquals("command", g.readVoiceType(said("music play", "computer play")));
		assertEquals("media", g.readVoiceType(said("volume up", "media up")));
		assertEquals("audio", g.readVoiceType(said("search it", "sound up")));
		assertEquals("google", g.readVoiceType(said("search cats")));
		assertNull(g.readVoiceType(said("play media")));
		// The command comes from the second word; a missing second word ("media") or one that is
		// not accepted gives null. Both volup calls pass true, and afterwards the expected lines
		// show 05 twice over TCP and four times over UDP.
		assertNull(g.readVoiceCommand(said("computer play"), "command", true));
		assertNull(g.readVoiceCommand(said("media"), "media", true));
		assertNull(g.readVoiceCommand(said("audio next"), "audio", true));
		assertEquals("play", g.readVoiceCommand(said("media play now"), "media", false));
		assertEquals("volup", g.readVoiceCommand(said("media louder"), "media", true));
		assertEquals("volup", g.readVoiceCommand(said("volume up"), "audio", true));
		seq("tcp 80 1e ", "05", "05");
		seq("udp 80 1e ", "05", "05", "05", "05");
	}
}
