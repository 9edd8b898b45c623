/*
 * A plain value holder for the locator's binding, connection, parking, position and alert state,
 * moved between instances in three ways: copy writes every field into another instance, the Parcel
 * methods send it across IBeaconApp, and serialization saves it. A Parcel carries no field names,
 * so writeToParcel and readFromParcel must list the fields in the same order and with the same
 * types. A new field that is missing from copy or from either Parcel method is silently lost on
 * that path. Dates are parcelled as epoch milliseconds, with -1 meaning null.
 */
package com.zalsano.autolocator.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * State of the bound locator, kept by AutoApp and handed across IBeaconApp. Serializable so that
 * AutoApp can save it in the shared preferences.
 */
public class LocatorInfo implements Parcelable, Serializable {

	/**
	 * A fixed value keeps saved copies readable across compatible class changes; changing it, or
	 * making an incompatible field change, makes AutoApp's saved copy fail to load, and AutoApp
	 * then keeps its defaults.
	 */
	private static final long serialVersionUID = 1L;

	private boolean binding;
	private boolean online;
	private boolean locator;
	private boolean parked;
	private boolean alert;
	/**
	 * A new instance starts with both switches on and distance_unit at 2; a parcelled or copied
	 * instance takes the source's values instead.
	 */
	private boolean alert_switch = true;
	private boolean notify_switch = true;
	private int distance_unit = 2;
	private String address;
	private String name;
	private String locator_pic;
	private int now_locator_state;
	private int locator_state;
	private double lat;
	private double lng;
	private double now_lat;
	private double now_lng;
	private int now_radius;
	private long distance;
	/**
	 * copy passes these Date objects by reference, so calling setTime on one is seen by both
	 * instances, while a setter call replaces the reference in one instance only.
	 */
	private Date parked_time;
	private Date set_alert_time;
	private long alert_countdown_tick;

	public LocatorInfo() {
	}

	/**
	 * Used by CREATOR; it reads through readFromParcel, so the read order is defined in one place.
	 */
	protected LocatorInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Copies every value of this into to.
	 */
	public void copy(LocatorInfo to) {
		// to must not be null; it is overwritten field by field and keeps its identity, which is
		// how AutoApp updates its single held instance.
		to.binding = binding;
		to.online = online;
		to.locator = locator;
		to.parked = parked;
		to.alert = alert;
		to.alert_switch = alert_switch;
		to.notify_switch = notify_switch;
		to.distance_unit = distance_unit;
		to.address = address;
		to.name = name;
		to.locator_pic = locator_pic;
		to.now_locator_state = now_locator_state;
		to.locator_state = locator_state;
		to.lat = lat;
		to.lng = lng;
		to.now_lat = now_lat;
		to.now_lng = now_lng;
		to.now_radius = now_radius;
		to.distance = distance;
		to.parked_time = parked_time;
		to.set_alert_time = set_alert_time;
		to.alert_countdown_tick = alert_countdown_tick;
	}

	public boolean isBinding() {
		return binding;
	}

	public void setBinding(boolean binding) {
		this.binding = binding;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isLocator() {
		return locator;
	}

	public void setLocator(boolean locator) {
		this.locator = locator;
	}

	public boolean isParked() {
		return parked;
	}

	public void setParked(boolean parked) {
		this.parked = parked;
	}

	public boolean isAlert() {
		return alert;
	}

	public void setAlert(boolean alert) {
		this.alert = alert;
	}

	public boolean isAlert_switch() {
		return alert_switch;
	}

	public void setAlert_switch(boolean alert_switch) {
		this.alert_switch = alert_switch;
	}

	public boolean isNotify_switch() {
		return notify_switch;
	}

	public void setNotify_switch(boolean notify_switch) {
		this.notify_switch = notify_switch;
	}

	public int getDistance_unit() {
		return distance_unit;
	}

	public void setDistance_unit(int distance_unit) {
		this.distance_unit = distance_unit;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocator_pic() {
		return locator_pic;
	}

	public void setLocator_pic(String locator_pic) {
		this.locator_pic = locator_pic;
	}

	public int getNow_locator_state() {
		return now_locator_state;
	}

	public void setNow_locator_state(int now_locator_state) {
		this.now_locator_state = now_locator_state;
	}

	public int getLocator_state() {
		return locator_state;
	}

	public void setLocator_state(int locator_state) {
		this.locator_state = locator_state;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getNow_lat() {
		return now_lat;
	}

	public void setNow_lat(double now_lat) {
		this.now_lat = now_lat;
	}

	public double getNow_lng() {
		return now_lng;
	}

	public void setNow_lng(double now_lng) {
		this.now_lng = now_lng;
	}

	public int getNow_radius() {
		return now_radius;
	}

	public void setNow_radius(int now_radius) {
		this.now_radius = now_radius;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public Date getParked_time() {
		return parked_time;
	}

	public void setParked_time(Date parked_time) {
		this.parked_time = parked_time;
	}

	public Date getSet_alert_time() {
		return set_alert_time;
	}

	public void setSet_alert_time(Date set_alert_time) {
		this.set_alert_time = set_alert_time;
	}

	public long getAlert_countdown_tick() {
		return alert_countdown_tick;
	}

	public void setAlert_countdown_tick(long alert_countdown_tick) {
		this.alert_countdown_tick = alert_countdown_tick;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans go as ints, 1 or 0, and read back as true for any non-zero value.
		dest.writeInt(binding ? 1 : 0);
		dest.writeInt(online ? 1 : 0);
		dest.writeInt(locator ? 1 : 0);
		dest.writeInt(parked ? 1 : 0);
		dest.writeInt(alert ? 1 : 0);
		dest.writeInt(alert_switch ? 1 : 0);
		dest.writeInt(notify_switch ? 1 : 0);
		dest.writeInt(distance_unit);
		// Null strings are written and read back as null.
		dest.writeString(address);
		dest.writeString(name);
		dest.writeString(locator_pic);
		dest.writeInt(now_locator_state);
		dest.writeInt(locator_state);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeDouble(now_lat);
		dest.writeDouble(now_lng);
		dest.writeInt(now_radius);
		dest.writeLong(distance);
		// A null date is written as -1, so a date of exactly -1 ms would read back as null; a date
		// of 0 writes 0 and reads back as new Date(0).
		dest.writeLong(parked_time == null ? -1L : parked_time.getTime());
		dest.writeLong(set_alert_time == null ? -1L : set_alert_time.getTime());
		dest.writeLong(alert_countdown_tick);
	}

	/**
	 * Reads in exactly writeToParcel's order; it is public, so an existing instance can be
	 * refilled in place.
	 */
	public void readFromParcel(Parcel in) {
		binding = in.readInt() != 0;
		online = in.readInt() != 0;
		locator = in.readInt() != 0;
		parked = in.readInt() != 0;
		alert = in.readInt() != 0;
		alert_switch = in.readInt() != 0;
		notify_switch = in.readInt() != 0;
		distance_unit = in.readInt();
		address = in.readString();
		name = in.readString();
		locator_pic = in.readString();
		now_locator_state = in.readInt();
		locator_state = in.readInt();
		lat = in.readDouble();
		lng = in.readDouble();
		now_lat = in.readDouble();
		now_lng = in.readDouble();
		now_radius = in.readInt();
		distance = in.readLong();
		parked_time = readDate(in);
		set_alert_time = readDate(in);
		alert_countdown_tick = in.readLong();
	}

	private static Date readDate(Parcel in) {
		long time = in.readLong();
		// Turns the -1 written for a null date back into null; any other value becomes a Date with
		// those milliseconds.
		return time == -1L ? null : new Date(time);
	}

	/**
	 * Required by Parcelable to rebuild instances; newArray returns an array of nulls.
	 */
	public static final Creator<LocatorInfo> CREATOR = new Creator<LocatorInfo>() {
		@Override
		public LocatorInfo createFromParcel(Parcel in) {
			return new LocatorInfo(in);
		}

		@Override
		public LocatorInfo[] newArray(int size) {
			return new LocatorInfo[size];
		}
	};
}
