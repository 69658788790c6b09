/*
 * Holds the licence level and the add-on purchases in static fields, so every PurchaseHelper sees
 * the same state, and works out from them whether ads show and which remotes may be used.
 * unlockRemotes turns the registered code and the purchase flags into a level; the setPurchased
 * setters must run first for the purchases to count. checkCode asks the licence server on its own
 * thread, then, on the main thread, stores a granted code, shows the result and signals the
 * caller's handler. Purchases go through the IabHelper that setupBilling creates.
 */
package com.selsator.remotecontrolcollectionpro.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsator.remotecontrolcollectionpro.GlobalClass;
import com.selsator.remotecontrolcollectionpro.R;
import com.selsator.remotecontrolcollectionpro.Remote;
import com.selsator.remotecontrolcollectionpro.util.IabHelper;
import com.selsator.remotecontrolcollectionpro.util.IabResult;
import com.selsator.remotecontrolcollectionpro.util.Purchase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's licence: levels 0 free, 1 trial, 2 pro, 3 upgrade (an add-on bought), the purchased
 * add-ons, the registered code and the in-app purchases.
 */
public class PurchaseHelper {

	public static final int LICENSE_FREE = 0;
	public static final int LICENSE_TRIAL = 1;
	public static final int LICENSE_PRO = 2;
	public static final int LICENSE_UPGRADE = 3;

	/**
	 * The request code passed to every purchase flow that purchase starts.
	 */
	static final int PURCHASE_REQUEST = 10001;

	private static int appLicense = LICENSE_FREE;
	private static boolean purchasedPro = false;
	private static boolean purchasedLive = false;
	private static boolean purchasedMedia = false;
	private static boolean purchasedSlideshow = false;

	public IabHelper purchase_helper;
	public boolean billingSupported = false;

	// the developer payload of the last purchase flow
	private String payload;

	public int getAppLicense() {
		return appLicense;
	}

	public static void setAppLicense(int license) {
		appLicense = license;
	}

	public String getAppLicenseString(Context context) {
		switch (appLicense) {
		case LICENSE_TRIAL:
			return context.getString(R.string.license_trial);
		case LICENSE_PRO:
			return context.getString(R.string.license_pro);
		case LICENSE_UPGRADE:
			return context.getString(R.string.license_upgrade);
		default:
			return context.getString(R.string.license_free);
		}
	}

	public static void setPurchasedPro(boolean purchased) {
		purchasedPro = purchased;
	}

	public static void setPurchasedLive(boolean purchased) {
		purchasedLive = purchased;
	}

	public static void setPurchasedMedia(boolean purchased) {
		purchasedMedia = purchased;
	}

	public static void setPurchasedSlideshow(boolean purchased) {
		purchasedSlideshow = purchased;
	}

	public boolean isPurchasedPro() {
		return purchasedPro;
	}

	public boolean isPurchasedLive() {
		return purchasedLive;
	}

	public boolean isPurchasedMedia() {
		return purchasedMedia;
	}

	public boolean isPurchasedSlideshow() {
		return purchasedSlideshow;
	}

	// ads show while nothing is licensed or bought
	public static boolean showAds() {
		// Example: a free licence with only the media add-on bought gives false, and so does a
		// trial licence with nothing bought.
		return appLicense == LICENSE_FREE && !purchasedPro && !purchasedLive && !purchasedMedia && !purchasedSlideshow;
	}

	// live, media and slideshow need the pro licence, a valid code or their own add-on
	public boolean canUseRemote(Remote remote) {
		// LICENSE_UPGRADE is not counted here, because an upgrade unlocks only the add-ons
		// actually bought. Example: with media bought, the media remote is allowed and live is
		// not.
		boolean licensed = purchasedPro || appLicense == LICENSE_PRO || appLicense == LICENSE_TRIAL;
		if (remote.name.equals(Remote.REMOTE_LIVE)) {
			return licensed || purchasedLive;
		} else if (remote.name.equals(Remote.REMOTE_MEDIA)) {
			return licensed || purchasedMedia;
		} else if (remote.name.equals(Remote.REMOTE_SLIDESHOW)) {
			return licensed || purchasedSlideshow;
		}
		// Every other remote needs no licence.
		return true;
	}

	// works the licence out from the registered code and the purchases
	public void unlockRemotes(Activity activity) {
		int license = LICENSE_FREE;
		// A stored level is used only while a code is stored. A missing or non-numeric
		// "code_registered" makes parseInt throw, which leaves the level free.
		if (DataHelper.getPreference("code", activity) != null) {
			try {
				license = Integer.parseInt(DataHelper.getPreference("code_registered", activity));
			} catch (Exception ex) {
			}
		}
		// A registered code wins over purchases. Example: code_registered "1" gives trial even
		// when pro is bought.
		if (license == LICENSE_FREE) {
			if (purchasedPro) {
				license = LICENSE_PRO;
			} else if (purchasedLive || purchasedMedia || purchasedSlideshow) {
				license = LICENSE_UPGRADE;
			}
		}
		// Replaces whatever level was set before, including one from setAppLicense or checkCode.
		appLicense = license;
	}

	public void setupBilling(Activity activity) {
		purchase_helper = new IabHelper(activity);
		purchase_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(GlobalClass.TAG, "Billing setup: " + result);
				// Setup finishes later through this listener, so billingSupported stays false
				// until then, and stays false when setup fails.
				billingSupported = result.isSuccess();
			}
		});
	}

	public void purchasePro(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
		purchase("pro", activity, listener);
	}

	public void purchaseLive(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
		purchase("mouse", activity, listener);
	}

	public void purchaseMedia(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
		purchase("media", activity, listener);
	}

	public void purchaseSlideshow(Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
		purchase("slideshow", activity, listener);
	}

	private void purchase(String sku, Activity activity, IabHelper.OnIabPurchaseFinishedListener listener) {
		// The payload names the item and this device. Keeping it lets verifyDeveloperPayload
		// compare a purchase against the flow just started.
		payload = sku + ":" + DataHelper.getDeviceId(activity);
		purchase_helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST, listener, payload);
	}

	public boolean verifyDeveloperPayload(Purchase purchase) {
		// Only the latest flow's payload is kept, so a purchase from an earlier flow of this
		// instance fails the check, as does any purchase when no flow has run.
		return purchase != null && payload != null && payload.equals(purchase.getDeveloperPayload());
	}

	/**
	 * Asks the licence server about the code and this device, stores the code and the licence only
	 * when the server grants one, shows the answer and then sends the handler a message.
	 */
	public void checkCode(final String code, final Activity activity, final GlobalClass global, final Handler handler) {
		// A "license_server" preference takes the place of the address from the resources.
		final String server = DataHelper.getPreference("license_server", activity) != null
				? DataHelper.getPreference("license_server", activity) : activity.getString(R.string.url_license);
		final String device = DataHelper.getDeviceId(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty code is answered "invalid" without asking the server. The request runs
				// on this thread because the network call blocks.
				final String answer = code.length() == 0 ? "invalid" : askServer(server, code, device);
				// showCodeResult writes preferences and shows a dialog, so it runs on the main
				// looper. The caller's handler hears of the result only after the dialog is shown.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showCodeResult(answer, code, activity);
						global.trackEvent("purchase", "code_checked", answer, null);
						handler.sendEmptyMessage(0);
					}
				});
			}
		}).start();
	}

	// the server's one-word answer: pro, trial, expired, overused, trial_used or invalid
	private static String askServer(String server, String code, String device) {
		try {
			URL url = new URL(server + "?code=" + URLEncoder.encode(code, "UTF-8") + "&device="
					+ URLEncoder.encode(String.valueOf(device), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(NetworkHelper.TIMEOUT);
			connection.setReadTimeout(NetworkHelper.TIMEOUT);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[256];
			// One read of at most 256 bytes is taken as the whole answer. An empty body or any
			// exception gives "error".
			int n = in.read(buffer);
			in.close();
			return n > 0 ? new String(buffer, 0, n, "UTF-8").trim() : "error";
		} catch (Exception ex) {
			Log.w(GlobalClass.TAG, "Licence server failed: " + ex);
			return "error";
		}
	}

	private void showCodeResult(String answer, String code, Activity activity) {
		// Only "pro" and "trial" grant a level. Example: "trial" stores the code and "1" under
		// code_registered, which unlockRemotes reads back later.
		int license = answer.equals("pro") ? LICENSE_PRO : answer.equals("trial") ? LICENSE_TRIAL : LICENSE_FREE;
		if (license != LICENSE_FREE) {
			DataHelper.setPreference("code", code, activity);
			DataHelper.setPreference("code_registered", String.valueOf(license), activity);
			appLicense = license;
			UiHelper.showDialog(activity.getString(R.string.dialog_success), activity.getString(R.string.f_upgrade_now_active), activity);
		} else if (answer.equals("expired")) {
			UiHelper.showDialog(activity.getString(R.string.f_upgrade_expired_title), activity.getString(R.string.f_upgrade_expired), activity);
		} else if (answer.equals("overused")) {
			UiHelper.showDialog(activity.getString(R.string.dialog_error), activity.getString(R.string.f_upgrade_overused), activity);
		} else if (answer.equals("trial_used")) {
			UiHelper.showDialog(activity.getString(R.string.dialog_error), activity.getString(R.string.f_upgrade_trial_used), activity);
		} else if (answer.equals("invalid")) {
			UiHelper.showDialog(activity.getString(R.string.dialog_error), activity.getString(R.string.f_upgrade_result_invalid), activity);
		} else {
			// "error" and any answer not listed above share the generic error dialog.
			UiHelper.showDialog(activity.getString(R.string.dialog_error), activity.getString(R.string.f_upgrade_error), activity);
		}
	}
}
