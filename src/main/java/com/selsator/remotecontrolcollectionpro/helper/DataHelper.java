package com.selsator.remotecontrolcollectionpro.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Preferences, app version and byte conversions. String preferences and the settings screen's
 * options share the default shared preferences under different keys.
 */
public class DataHelper {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// null when the preference is absent
	public static String getPreference(String key, Context context) {
		return getPreferences(context).getString(key, null);
	}

	public static void setPreference(String key, String value, Context context) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void deletePreference(String key, Context context) {
		getPreferences(context).edit().remove(key).commit();
	}

	public static boolean checkPreference(String key, Context context) {
		return getPreference(key, context) != null;
	}

	// the boolean options of the settings screen
	public static boolean getSetting(String key, boolean defaultValue, Context context) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the first candidate that equals one of the keywords, ignoring case, or null.
	 */
	public static String listContains(List<String> keywords, List<String> candidates) {
		for (String candidate : candidates) {
			for (String keyword : keywords) {
				if (keyword.equalsIgnoreCase(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	public static byte[] encodeUTF8(String text) {
		return text.getBytes(Charset.forName("UTF-8"));
	}

	// 4 bytes, most significant first
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
