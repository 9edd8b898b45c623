package com.zalsano.autolocator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	public static final double EARTH_RADIUS = 6378137.0;

	/**
	 * Metres per pixel at zoom 0 of a 256 pixel wide world map.
	 */
	private static final double METRES_PER_PIXEL_ZOOM_0 = 156543.03392;
	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 19f;

	public static void entry(Context ctx, Class<?> cls) {
		entry(ctx, cls, null);
	}

	/**
	 * Starts the activity cls with the extras of intent, which may be null.
	 */
	public static void entry(Context ctx, Class<?> cls, Intent intent) {
		Intent it = new Intent(ctx, cls);
		if (intent != null)
			it.putExtras(intent);
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	/**
	 * Rings the default alarm tone on player, looping until it is stopped.
	 */
	public static void ring(Context ctx, MediaPlayer player) throws IOException {
		player.reset();
		player.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		player.setLooping(true);
		player.prepare();
		player.start();
	}

	/**
	 * Great-circle distance in metres. Note the order: longitude before latitude for both points.
	 */
	public static double distance(double lng1, double lat1, double lng2, double lat2) {
		double rlat1 = Math.toRadians(lat1);
		double rlat2 = Math.toRadians(lat2);
		double dlat = rlat2 - rlat1;
		double dlng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(rlat1) * Math.cos(rlat2) * Math.pow(Math.sin(dlng / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	public static double metreToFeet(double metre) {
		return metre * 3.2808399;
	}

	/**
	 * The distance as shown in the big figure: exact under 100, to tens under 1000, to hundreds
	 * beyond.
	 */
	public static int adjust(int distance) {
		if (distance < 100)
			return distance;
		if (distance < 1000)
			return Math.round(distance / 10f) * 10;
		return Math.round(distance / 100f) * 100;
	}

	public static boolean isSameDate(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isAm(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.AM_PM) == Calendar.AM;
	}

	/**
	 * Map zoom at which a circle of radius metres spans about 256 pixels.
	 */
	public static float cameraZoom(int radius) {
		return zoomFor(2.0 * radius, 256);
	}

	/**
	 * Map zoom at which distance metres on either side of the centre fit the screen width.
	 */
	public static float getGmapCameraZoom(int distance, int screenWidth) {
		return zoomFor(2.0 * distance, screenWidth);
	}

	private static float zoomFor(double metres, int pixels) {
		if (metres <= 0 || pixels <= 0)
			return MAX_ZOOM;
		float zoom = (float) (Math.log(METRES_PER_PIXEL_ZOOM_0 * pixels / metres) / Math.log(2));
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}
}
