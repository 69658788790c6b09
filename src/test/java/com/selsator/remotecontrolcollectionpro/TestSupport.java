package com.selsator.remotecontrolcollectionpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test helpers: the desktop stand-in as a peer process, Wi-Fi on loopback, waiting. */
public class TestSupport {

	/** The desktop stand-in (stubs/desktop) as a subprocess; its log lines are collected. */
	public static class Desktop {
		final Process process;
		final List<String> lines = new ArrayList<String>();

		public Desktop(String name) throws Exception {
			process = new ProcessBuilder("java", "stubs/desktop/Desktop.java", name).redirectErrorStream(true).start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			Thread thread = new Thread(() -> {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception ex) {
				}
			});
			thread.setDaemon(true);
			thread.start();
			awaitLine("listening " + name);
		}

		/** Waits (idling the main looper) for a log line equal to the given one, and returns it. */
		public String awaitLine(String line) {
			waitFor(() -> has(line));
			return line;
		}

		public boolean has(String line) {
			synchronized (lines) {
				return lines.contains(line);
			}
		}

		public List<String> lines() {
			synchronized (lines) {
				return new ArrayList<String>(lines);
			}
		}

		public void clear() {
			synchronized (lines) {
				lines.clear();
			}
		}

		public void stop() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}

	/** Wi-Fi up with this device at 127.0.0.1 in 127.0.0.0/8, so the broadcast goes to 127.255.255.255. */
	public static void wifiUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** Nothing licensed or bought: the licence state is static and outlives a test. */
	public static void resetLicence() {
		PurchaseHelper.setAppLicense(0);
		PurchaseHelper.setPurchasedPro(false);
		PurchaseHelper.setPurchasedLive(false);
		PurchaseHelper.setPurchasedMedia(false);
		PurchaseHelper.setPurchasedSlideshow(false);
	}

	/** Idles the main looper until the condition holds; fails after 8 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, created as Android would, or null. */
	public static Activity startNext() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
