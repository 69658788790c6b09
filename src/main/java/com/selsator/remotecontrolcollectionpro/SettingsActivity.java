/*
 * Loads the preference screen from R.xml.preferences and gives its reset entry a click action. The
 * action clears the stats through GlobalClass and confirms with a toast.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selsator.remotecontrolcollectionpro.helper.UiHelper;

/**
 * The options that the app reads (auto-connect, low traffic, vibration) and resetting the stats.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("pref_reset_stats").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((GlobalClass) getApplicationContext()).clearStats();
				UiHelper.showToast(getString(R.string.settings_reset_stats_toast), SettingsActivity.this);
				// Returning true tells the preference that the click was handled.
				return true;
			}
		});
	}
}
