/*
 * Constants shared across the app: intent actions and extra keys, bundle keys for distance and
 * location values, timing and threshold numbers, request codes for CaptureImageManager, Handler
 * message codes for the parked-time dialogs, BLE UUIDs, and server and preference names. The
 * fields in the last block are static but not final, so code can reassign them while the app runs.
 */
package com.zalsano.autolocator.utils;

public class LocatorConstant {

	// 地图软件包url
	public static final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
	/**
	 * Built by joining strings, so the store link always points at whatever GOOGLE_MAP_PACKAGE
	 * holds.
	 */
	public static final String GOOGLE_MAP_URI = "market://details?id=" + GOOGLE_MAP_PACKAGE;

	public static final String ALARM_DATA_URI      = "content://com.zalsano.autolocato/alarm";
	public static final String ALARM_BROADCAST_KEY = "com.zalsano.autolocato.alarm";
	/**
	 * Holds the same string as ALARM_BROADCAST_KEY, so the two names are interchangeable wherever
	 * the value is compared.
	 */
	public static final String ALARM_BROADCAST_URI = "com.zalsano.autolocato.alarm";
	public static final String ALARM_TRIGGLE_BROADCAST_URI = "com.zalsano.autolocato.alarm.triggle";
	public static final String ALARM_ACTION = "com.zalsano.autolocator";
	/**
	 * Matches the platform's location-providers-changed broadcast action string.
	 */
	public static final String GPS_ACTION   = "android.location.PROVIDERS_CHANGED";
	/**
	 * These three CONFIG keys are used by SettingsFragment as boolean extra names for the alert,
	 * notify and unit flags.
	 */
	public static final String CONFIG_BROADCAST_ALERTS = "com.zalsano.autolocato.alerts";
	public static final String CONFIG_BROADCAST_UNITS = "com.zalsano.autolocato.units";
	public static final String CONFIG_BROADCAST_NOTIFY = "com.zalsano.autolocato.notifier";

	public static final String IBEACON_CONNECTED_TAG    = "com.zalsano.autolocator.connected";
	public static final String IBEACON_SCANNING_START_TAG = "com.zalsano.autolocator.scanning.start";
	public static final String IBEACON_SCANNING_STOP_TAG = "com.zalsano.autolocator.scanning.stop";
	public static final String IBEACON_DELETED_TAG      = "com.zalsano.autolocator.delete";
	public static final String IBEACON_DISCONNECTED_TAG = "com.zalsano.autolocator.disconnected";
	public static final String IBEACON_LOCATION_TAG     = "com.zalsano.autolocator.location";
	
	public static final String TABHOST_BLE_SERVICE_CONNECT = "com.zalsano.autolocator.service.connected";

	public static final String DISTANCE_VALUE   = "distance.val";
	public static final String DISTANCE_LAT     = "lat";
	public static final String DISTANCE_LNG     = "lng";
	public static final String DISTANCE_NOW_LAT = "now.lat";
	public static final String DISTANCE_NOW_LNG = "now.lng";
	public static final String DISTANCE_NOW_RADIUS = "now.radius";
	
	public static final String DISTANCE_KEY = "distance";
	public static final String REQUEST      = "kind";
	public static final String BLE_NOT_SUPPORT = "device ble not support";

	public static final int RSSI_SCAN_IDLE_TIME_PEROID = 5000;
	public static final int RSSI_SCAN_TIMEOUT_PERIOD   = 5000;
	public static final int DEL_CONNECTING_TIMER_DELAY = 5000;
	/**
	 * This late-hour idle value is 36 times the normal one (180000 / 5000).
	 */
	public static final int RSSI_MIDLENIGHT_SCAN_IDLE_TIME_PEROID = 180000;

	/**
	 * The start hour 21 is greater than the end hour 7, so this window wraps past midnight, and a
	 * single start <= hour < end test can never match it.
	 */
	public static final int RSSI_MIDLENIGHT_START_HOUR =  21;
	public static final int RSSI_MIDLENIGHT_END_HOUR   =  7;

	public static final int TURN_ON_ARROW_DISTANCE = 10;
	public static final int TURN_ON_ARROW_DISTANCE_DEGREE_90  = 1500;
	public static final int TURN_ON_ARROW_DISTANCE_DEGREE_120 = 600;
	public static final int LOCATOR_ACCURACY  = 100;

	public static final int LOCATOR_ACCURACY_VALID_PERIOD = 3000;
	public static final float MAX_ROATE_DEGREE = 1.0f;
    /**
     * These three request codes must stay distinct, because CaptureImageManager.onActivityResult
     * tells results apart by switching on them.
     */
    public static final int kCaptureImageManager_Storage_Image_Code = 3824;
    public static final int kCaptureImageManager_Capture_Image_Code = 3825;
    public static final int kCaptureImageManager_Process_Finish_Image_Code = 3826;
    
    /**
     * ParkedStandardPicker sends the Selected code with the chosen seconds in the message's obj.
     */
    public static final int kCompass_Parked_Time_Selected = 65264;
    public static final int kCompass_Parked_Time_Selected_Dismiss = 65265;
    public static final int kCompass_Parked_Time_Cancel = 65266;
    public static final int kRSSI_TIMER  = 2000;
    
    /**
     * Both UUIDs follow the Bluetooth base UUID pattern and differ only in their 16-bit short
     * value.
     */
    public static final String SER_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String SER_WRITER_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	
    // 绑定地址
    public static String VALID_ADDRESS = "locator.example";
    /**
     * Not final, like the rest of this block, so code can reassign it at runtime.
     */
    public static int    VALID_ADDRESS_PORT = 38008;
    /**
     * Persist uses these three values as the names of its SharedPreferences files.
     */
    public static String AUTO_LOCATOR_SHARED     = "autolocator";
    public static String AUTO_LOCATOR_CHECKED    = "checked";
    public static String AUTO_LOCATOR_BINDED     = "binded";
    public static String AUTO_LOCATOR_UPDATE_URL = "http://locator.example:38009/update";
    public static String AUTO_LOCATOR_PACKAGE_KEY = "package" , AUTO_LOCATOR_PACKAGE = "com.zalsano.autolocator";
    public static String AUTO_LOCATOR_VER_KEY = "ver";
    public static String AUTO_LOCATOR_CHANNEL_KEY   = "channel";
    public static String AUTO_LOCATOR_CHANNEL_VALUE = "googleplay";
    public static String AUTO_LOCATOR = "Auto Locator";
    
    public static String SERIALIZE = "serialize";
  
    public static final String TROUBLE_A = "a";
    public static final String TROUBLE_Q = "q";
}
