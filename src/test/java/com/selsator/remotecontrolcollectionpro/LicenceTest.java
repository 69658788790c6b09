/*
 * Drives the app's licence paths under Robolectric: in-app purchases whose outcome is set
 * beforehand by IabHelper.grantNextPurchase, codes checked against a local licence server process,
 * and stored code preferences. Each test starts from TestSupport.resetLicence and builds
 * MainActivity through start. The helpers read back the newest AlertDialog message, the remotes
 * the purchases allow, lock icons, ad views, and whether opening a remote queued DialogUpgrade.
 * Clicking helpers idle the main looper afterwards so posted work and dialogs appear before the
 * checks; awaitDialog polls instead, for answers that come later.
 */
package com.selsator.remotecontrolcollectionpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	/**
	 * Purchase card ids, switched together by cards(); after a purchase each is gone and
	 * upgrade_thanks shows.
	 */
	static final int[] CARDS = { R.id.upgrade_ads, R.id.upgrade_pro, R.id.upgrade_live, R.id.upgrade_media, R.id.upgrade_slideshow };
	/**
	 * Remote names in the order usable() checks them, so its output keeps this order; with pro it
	 * equals all of them joined by spaces.
	 */
	static final String[] REMOTES = { "mouse", "keyboard", "live", "scrolling", "media", "slideshow", "speech", "shortcuts" };
	android.app.Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); null until then, so connect, usable and locked need a start first.
	 */
	GlobalClass g;
	TestSupport.Desktop desktop;
	Process licence;
	/**
	 * Output lines of the licence server, with stderr merged in; a reader thread appends them
	 * while the test thread polls, hence the synchronized list.
	 */
	List<String> licenceLog = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		TestSupport.resetLicence();
	}

	@After
	public void tearDown() throws Exception {
		// Each is null unless the test made it; destroying the process keeps the server from
		// running on after the test.
		if (desktop != null) desktop.stop();
		if (licence != null) licence.destroy();
	}

	String s(int id) {
		return app.getString(id);
	}

	MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets up to 300 ms of delayed start work on the main looper run before the screen is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		g = (GlobalClass) app;
		return main;
	}

	MainActivity upgrade() {
		MainActivity main = start();
		click(main, R.id.navigation_upgrade);
		return main;
	}

	String click(Activity a, int id) {
		// Taken before the click so dialogSince can tell a new dialog from one left by an earlier
		// step.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialogSince(before);
	}

	String dialogSince(AlertDialog before) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Compares identity, not text, so a new dialog repeating the last message still counts;
		// null means no new dialog appeared.
		return d == before ? null : shadowOf(d).getMessage().toString();
	}

	String awaitDialog(Activity a, int id) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		// No idle here: the click's dialog may arrive after the click returns, so this waits until
		// the newest dialog is a different one.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return dialogSince(before);
	}

	void connect() throws Exception {
		desktop = new TestSupport.Desktop("desk");
		g.addServer("127.0.0.1", "desk");
		g.connectServer(0);
		// Empties the started-activity queue so later checks only see starts caused by the step
		// being tested.
		shadowOf(app).clearNextStartedActivities();
	}

	RemotesActivity remote(String name) {
		// Cleared first so locked() reads only intents queued while this RemotesActivity is built.
		shadowOf(app).clearNextStartedActivities();
		RemotesActivity r = Robolectric.buildActivity(RemotesActivity.class,
				new Intent(app, RemotesActivity.class).putExtra("remote", name)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return r;
	}

	boolean locked(String name) {
		remote(name);
		boolean up = false;
		Intent i;
		// Drains the whole queue, not just its head, so DialogUpgrade counts wherever it sits; |=
		// keeps a true once seen.
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			up |= i.getComponent().getClassName().equals(DialogUpgrade.class.getName());
		return up;
	}

	String usable() {
		StringBuilder b = new StringBuilder();
		for (String r : REMOTES)
			if (g.purchases.canUseRemote(g.getRemoteByName(r))) b.append(r).append(' ');
		// trim drops the trailing space; e.g. on the free licence the result is "mouse keyboard
		// scrolling speech shortcuts".
		return b.toString().trim();
	}

	int lockIcon(Activity a, int id) {
		// Reads the resource id the drawable was created from, so checks compare against
		// R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	boolean hasAd(Activity a) {
		ViewGroup box = (ViewGroup) a.findViewById(R.id.layout_ad);
		// A layout without the ad box fails here instead of reading as no ad; an empty box returns
		// false.
		assertNotNull(box);
		return box.getChildCount() > 0 && box.getChildAt(0) instanceof AdView;
	}

	String licenceText() {
		MainActivity m = start();
		// The licence label sits on the home screen; a fresh activity per call shows the licence
		// as it is now.
		click(m, R.id.navigation_home);
		return ((TextView) m.findViewById(R.id.home_license)).getText().toString();
	}

	void cards(MainActivity main, int cards, int thanks) {
		// Expects View.VISIBLE or View.GONE exactly; INVISIBLE would match neither.
		for (int id : CARDS) assertEquals(cards, main.findViewById(id).getVisibility());
		assertEquals(thanks, main.findViewById(R.id.upgrade_thanks).getVisibility());
	}

	// live, media and slideshow open DialogUpgrade and show locked; OK goes to upgrade, cancel to the list
	@Test
	public void lockedRemotesAskForUpgrade() throws Exception {
		MainActivity main = start();
		connect();
		click(main, R.id.navigation_remotes);
		for (int id : new int[] { R.id.info_live, R.id.info_media, R.id.info_slideshow })
			assertEquals(R.drawable.ic_action_secure, lockIcon(main, id));
		int[] ids = { R.id.remote_mouse, R.id.remote_keyboard, R.id.remote_live, R.id.remote_scroll, R.id.remote_media,
				R.id.remote_slideshow, R.id.remote_speech, R.id.remote_shortcuts };
		for (int i = 0; i < ids.length; i++) {
			click(main, ids[i]);
			// The tile's first start must be RemotesActivity; only building it shows whether it
			// then queues DialogUpgrade.
			assertTrue(TestSupport.startNext() instanceof RemotesActivity);
			Intent next = shadowOf(app).peekNextStartedActivity();
			// Indexes 2, 4 and 5 are live, media and slideshow in both ids and REMOTES.
			boolean paid = i == 2 || i == 4 || i == 5;
			assertEquals(REMOTES[i], paid, next != null && next.getComponent().getClassName().equals(DialogUpgrade.class.getName()));
			// Only live (OK) and media (cancel) go through the dialog buttons; slideshow only has
			// its queued intent checked.
			if (i == 2 || i == 4) {
				Activity dialog = TestSupport.startNext();
				dialog.findViewById(i == 2 ? R.id.btn_dialog_ok : R.id.btn_dialog_cancel).performClick();
				assertTrue(dialog.isFinishing());
				MainActivity m = (MainActivity) TestSupport.startNext();
				// Item 4 is the upgrade screen and 1 the remotes list, matching the fragment
				// classes checked next.
				assertEquals(i == 2 ? 4 : 1, m.getIntent().getIntExtra("navigationItemIndex", -1));
				assertTrue(i == 2 ? m.mContentFragment instanceof UpgradeFragment : m.mContentFragment instanceof RemotesFragment);
				assertNotNull(m.findViewById(i == 2 ? R.id.btn_upgrade_pro : R.id.remote_live));
			}
			// Drops leftovers such as slideshow's unbuilt DialogUpgrade so the next tile sees only
			// its own starts.
			shadowOf(app).clearNextStartedActivities();
		}
	}

	// while free every purchase card shows and each purchase answers unpaid with an error
	@Test
	public void freePurchasesAnswerUnpaid() {
		MainActivity main = upgrade();
		cards(main, View.VISIBLE, View.GONE);
		// No grantNextPurchase before these clicks, so every purchase stays unpaid and answers
		// f_upgrade_error.
		for (int id : new int[] { R.id.btn_upgrade_pro, R.id.btn_upgrade_live, R.id.btn_upgrade_media, R.id.btn_upgrade_slideshow })
			assertEquals(s(R.string.f_upgrade_error), click(main, id));
		// Licence 0 is free; the other tests read 2 after pro and 3 after the media add-on alone.
		assertEquals(0, g.purchases.getAppLicense());
		assertFalse(g.purchases.canUseRemote(g.getRemoteByName("live")));
		// Checked again after the failed purchases: they must leave every card showing.
		cards(main, View.VISIBLE, View.GONE);
	}

	// a granted pro purchase thanks, sets licence 2, hides the cards and opens every remote
	@Test
	public void grantedProPurchaseUnlocks() {
		MainActivity main = upgrade();
		// A null payload grants a valid purchase; a string such as "forged" makes the payload
		// check fail, as the next test shows.
		IabHelper.grantNextPurchase(null);
		assertEquals(s(R.string.f_upgrade_thanks), click(main, R.id.btn_upgrade_pro));
		assertEquals(2, g.purchases.getAppLicense());
		cards(main, View.GONE, View.VISIBLE);
		// locked() builds each remote screen, so this checks what the user meets, not only
		// canUseRemote.
		for (String r : new String[] { "live", "media", "slideshow" }) assertFalse(r, locked(r));
	}

	// an add-on opens only its remote; a forged payload unlocks nothing
	@Test
	public void addOnAndForgedPurchase() {
		MainActivity main = upgrade();
		IabHelper.grantNextPurchase("forged");
		assertEquals(s(R.string.f_upgrade_payload_failed), click(main, R.id.btn_upgrade_media));
		assertEquals(0, g.purchases.getAppLicense());
		assertTrue(locked("media"));
		cards(main, View.VISIBLE, View.GONE);
		IabHelper.grantNextPurchase(null);
		assertEquals(s(R.string.f_upgrade_thanks), click(main, R.id.btn_upgrade_media));
		// Media alone gives licence 3, not pro's 2, and live stays locked.
		assertEquals(3, g.purchases.getAppLicense());
		cards(main, View.GONE, View.VISIBLE);
		assertFalse(locked("media"));
		assertTrue(locked("live"));
	}

	// a code is refused by the licence stand-in, an empty one without asking; "deviceid" mails the id
	@Test
	public void codesCheckedWithLicenceServer() throws Exception {
		// Runs the licence server as its own JVM from a single source file on port 50510; stderr
		// is merged so one reader sees all output.
		licence = new ProcessBuilder("java", "stubs/licence/LicenceServer.java", "50510").redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(licence.getInputStream()));
		// Reading keeps the child from blocking on a full pipe and records each line; the loop
		// ends when the process closes its output.
		new Thread(() -> {
			try {
				for (String l; (l = in.readLine()) != null;) licenceLog.add(l);
			} catch (Exception e) {
			}
		}).start();
		// The server's ready line must appear before the app sends a request, or the connection
		// could be refused.
		TestSupport.waitFor(() -> licenceLog.contains("listening 50510"));
		// A fixed device id lets the request line and the mailed text be matched.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
		DataHelper.setPreference("license_server", "http://127.0.0.1:50510/check", app);
		MainActivity main = upgrade();
		EditText code = (EditText) main.findViewById(R.id.edit_upgrade_code);
		code.setText("RCC-1234");
		assertEquals(s(R.string.f_upgrade_result_invalid), awaitDialog(main, R.id.btn_upgrade_check));
		// The request carries the typed code and the device id as query parameters.
		TestSupport.waitFor(() -> licenceLog.contains("/check?code=RCC-1234&device=dev42"));
		assertNull(DataHelper.getPreference("code", app));
		assertNull(DataHelper.getPreference("code_registered", app));
		assertEquals(0, g.purchases.getAppLicense());
		code.setText("");
		assertEquals(s(R.string.f_upgrade_result_invalid), awaitDialog(main, R.id.btn_upgrade_check));
		code.setText("deviceid");
		// "deviceid" opens a share chooser instead of a check, so a plain click and the started
		// intent are read.
		click(main, R.id.btn_upgrade_check);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("dev42"));
		// Two lines in all, the ready line and the one request, so neither the empty code nor
		// "deviceid" reached the server.
		assertEquals(2, licenceLog.size());
	}

	// get code explains itself offline and sends the code page when connected; reset clears a stored code
	@Test
	public void getCodeAndReset() throws Exception {
		MainActivity main = start();
		// Stored before the upgrade screen opens, so it starts with a code and an enabled reset.
		DataHelper.setPreference("code", "RCC-1", app);
		DataHelper.setPreference("code_registered", "2", app);
		click(main, R.id.navigation_upgrade);
		// Still unconnected, so get code only explains itself in a dialog.
		assertEquals(s(R.string.upgrade_get_code_description), click(main, R.id.btn_upgrade_get_code));
		View reset = main.findViewById(R.id.btn_upgrade_reset);
		assertTrue(reset.isEnabled());
		click(main, R.id.btn_upgrade_reset);
		assertNull(DataHelper.getPreference("code", app));
		assertNull(DataHelper.getPreference("code_registered", app));
		assertFalse(reset.isEnabled());
		assertEquals(0, g.purchases.getAppLicense());
		connect();
		// Once connected get code shows no dialog; the desktop receives a process command instead.
		assertNull(click(main, R.id.btn_upgrade_get_code));
		desktop.awaitLine("tcp [cmd_process]http://code.remote-app.example/?ref=rcc");
	}

	// home, mouse, keyboard and media hold an ad until pro is bought
	@Test
	@Config(qualifiers = "large")
	public void adsUntilPro() {
		MainActivity main = start();
		assertTrue(main.mContentFragment instanceof HomeFragment);
		assertTrue(hasAd(main));
		for (String r : new String[] { "mouse", "keyboard", "media" }) assertTrue(r, hasAd(remote(r)));
		click(main, R.id.navigation_upgrade);
		IabHelper.grantNextPurchase(null);
		assertEquals(s(R.string.f_upgrade_thanks), click(main, R.id.btn_upgrade_pro));
		click(main, R.id.navigation_home);
		// Home is opened again so its ad box is built under the pro licence.
		assertFalse(hasAd(main));
		for (String r : new String[] { "mouse", "keyboard", "media" }) assertFalse(r, hasAd(remote(r)));
	}

	// Rule: remotes and licence string per add-on and pro (cards hide after a purchase, so buy via PurchaseHelper)
	@Test
	public void addOnsOpenTheirRemotes() {
		MainActivity main = upgrade();
		assertEquals("mouse keyboard scrolling speech shortcuts", usable());
		assertEquals(s(R.string.license_free), licenceText());
		IabHelper.grantNextPurchase(null);
		g.purchases.purchaseLive(main, main.purchaseFinishedListener);
		assertEquals("mouse keyboard live scrolling speech shortcuts", usable());
		// One add-on changes the home text from license_free to license_upgrade; only pro gives
		// license_pro.
		assertEquals(s(R.string.license_upgrade), licenceText());
		IabHelper.grantNextPurchase(null);
		g.purchases.purchaseSlideshow(main, main.purchaseFinishedListener);
		assertEquals("mouse keyboard live scrolling slideshow speech shortcuts", usable());
		IabHelper.grantNextPurchase(null);
		g.purchases.purchasePro(main, main.purchaseFinishedListener);
		assertEquals(String.join(" ", REMOTES), usable());
		assertEquals(s(R.string.license_pro), licenceText());
	}

	// Rule: an unreachable licence server shows the error and stores nothing
	@Test
	public void unreachableLicenceServer() {
		// No server is started on port 50511, so the check cannot connect.
		DataHelper.setPreference("license_server", "http://127.0.0.1:50511/check", app);
		MainActivity main = upgrade();
		((EditText) main.findViewById(R.id.edit_upgrade_code)).setText("RCC-1234");
		assertEquals(s(R.string.f_upgrade_error), awaitDialog(main, R.id.btn_upgrade_check));
		assertNull(DataHelper.getPreference("code", app));
		assertNull(DataHelper.getPreference("code_registered", app));
		assertEquals(0, g.purchases.getAppLicense());
	}
}
