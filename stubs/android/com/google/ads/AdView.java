// Plain stand-in for the legacy AdMob SDK's AdView: it loads nothing and shows a plain box of the
// ad size that reads "Ad" at its start, so that the word shows where a box wider than its pane
// is cut.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

	private final String adUnitId;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams(Math.round(size.width * density), Math.round(size.height * density)));
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		setPadding(Math.round(8 * density), 0, 0, 0);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "no ad loaded for " + adUnitId);
	}

	public void destroy() {
	}
}
