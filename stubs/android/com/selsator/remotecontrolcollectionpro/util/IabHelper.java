// Plain stand-in for the in-app billing helper, which talks to a store app that can't be had here.
// Setup succeeds; every purchase answers unpaid (a failed result) unless a test's own call to
// grantNextPurchase has made it answer one purchase.
package com.selsator.remotecontrolcollectionpro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static boolean grantNext = false;
	private static String grantPayload;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context) {
	}

	/** For tests only: the next purchase is answered as paid, with the given developer payload
	 *  (null: the payload the app passed). */
	public static void grantNextPurchase(String developerPayload) {
		grantNext = true;
		grantPayload = developerPayload;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (grantNext) {
			grantNext = false;
			String payload = grantPayload != null ? grantPayload : extraData;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."),
					new Purchase(sku, payload));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
