/*
 * Reads the phone's identifiers for a locator check: Android ID, telephony device ID, Wi-Fi and
 * Bluetooth MAC addresses and the build fingerprint. Each getter turns a null result or any thrown
 * exception into an empty string. Callers can therefore copy the results straight into
 * AndroidPatcher, whose writeTo calls isEmpty on every field.
 */
package com.zalsano.autolocator.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The phone's identifiers sent with a locator check. A value the system refuses is empty.
 */
public class Validate {

	private Context ctx;

	public Validate(Context ctx) {
		// Keeps the application context rather than the caller's, so an Activity passed in is not
		// held by this object.
		this.ctx = ctx.getApplicationContext();
	}

	public String getAndroid_id() {
		try {
			return notNull(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission, getDeviceId throws a SecurityException, which
			// becomes an empty string.
			return notNull(tm.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getWifi_mac() {
		try {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			return notNull(wm.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public String getBt_mac() {
		try {
			// getDefaultAdapter returns null on a phone without Bluetooth; the resulting
			// NullPointerException is caught.
			return notNull(BluetoothAdapter.getDefaultAdapter().getAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public String getInfos() {
		return notNull(Build.FINGERPRINT);
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
