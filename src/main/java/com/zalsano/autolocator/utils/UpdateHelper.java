/*
 * Runs the check on a background thread: update reads the installed versionCode, fetch sends it
 * with the package name and channel as a GET query, and the JSON answer's "ver" and "url" are
 * read. Only when ver is greater is the dialog posted to the main looper, since views must be
 * shown from the main thread. A non-200 status, bad JSON or a missing key throws inside the thread
 * and nothing is shown.
 */
package com.zalsano.autolocator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.zalsano.autolocator.pm.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the update server for the newest version of this package and channel; a newer one brings a
 * dialog that opens its url. Failures are only logged.
 */
public class UpdateHelper {

	private static final String TAG = "UpdateHelper";

	/**
	 * The worker thread holds ctx until the check ends; the dialog needs an activity context to be
	 * shown.
	 */
	public static void update(final Context ctx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
					JSONObject answer = new JSONObject(fetch(installed));
					final int newest = answer.getInt("ver");
					final String url = answer.getString("url");
					// e.g. installed 12 and ver 13 shows the dialog, while ver 12 or lower does
					// nothing.
					if (newest > installed) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								prompt(ctx, url);
							}
						});
					}
				} catch (Exception e) {
					Log.w(TAG, "update check failed: " + e);
				}
			}
		}, "update").start();
	}

	private static String fetch(int version) throws Exception {
		// The package and channel values are URL-encoded; the version is an int and needs no
		// encoding.
		String query = LocatorConstant.AUTO_LOCATOR_PACKAGE_KEY + "=" + URLEncoder.encode(LocatorConstant.AUTO_LOCATOR_PACKAGE, "UTF-8")
				+ "&" + LocatorConstant.AUTO_LOCATOR_VER_KEY + "=" + version
				+ "&" + LocatorConstant.AUTO_LOCATOR_CHANNEL_KEY + "=" + URLEncoder.encode(LocatorConstant.AUTO_LOCATOR_CHANNEL_VALUE, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(LocatorConstant.AUTO_LOCATOR_UPDATE_URL + "?" + query).openConnection();
		// Ten-second limits on connecting and on each read, so a silent server ends the thread
		// with a logged timeout instead of blocking it.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// Any status other than 200 becomes an exception, which update logs.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; )
				body.write(buf, 0, n);
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on every failure, releasing the connection either way.
			conn.disconnect();
		}
	}

	private static void prompt(final Context ctx, final String url) {
		// A finishing activity's window may already be going away, so no dialog is shown on it.
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.my_alert_dialog_theme);
		builder.setTitle(ctx.getString(R.string.app_update_title));
		builder.setMessage(ctx.getString(R.string.app_update_message));
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(ctx.getString(R.string.app_cancel), null);
		builder.setPositiveButton(ctx.getString(R.string.app_update_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		builder.create().show();
	}
}
