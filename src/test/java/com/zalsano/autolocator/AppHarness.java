/*
 * Drives the app under Robolectric as the system would. It resets the Persist singleton, creates
 * and starts AutoApp, grants location permissions, enables a shadow Bluetooth adapter and points
 * the validation and update addresses at free local ports. Tests then start and bind BeaconService
 * and feed scan results, GATT connections and GPS positions into the shadows. They use waitFor,
 * which keeps running the main looper until the service's threads have reacted. stop destroys the
 * service and waits for its provider threads, so none of them outlive the test.
 */
package com.zalsano.autolocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Persist;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a test: the app's start as Android does it, the phone's radio and the waits.
 */
public class AppHarness {

    /**
     * The bound locator's address, used by bound, scan and connect; tests expect it back as the
     * saved address.
     */
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    public final AutoApp app;
    public final BluetoothAdapter adapter;
    /**
     * service, binder and main stay null until startService or launch sets them.
     */
    public BeaconService service;
    public IBeaconApp binder;
    public ActivityController<MainTabActivity> main;

    public AppHarness() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Persist keeps the first Application of the JVM; Robolectric makes one per test.
        Field instance = Persist.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes Persist take up this test's application instead of an
        // earlier one.
        instance.set(null, null);
        app = (AutoApp) RuntimeEnvironment.getApplication();
        app.setLocatorInfo(new LocatorInfo());
        app.onCreate();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Registers the default alarm sound as 60-second media, so a MediaPlayer given that URI
        // can prepare and play under the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        LocatorConstant.VALID_ADDRESS = "127.0.0.1";
        // Each call reserves a different port; the port is only free until something else binds
        // it.
        LocatorConstant.VALID_ADDRESS_PORT = freePort();
        LocatorConstant.AUTO_LOCATOR_UPDATE_URL = "http://127.0.0.1:" + freePort() + "/update";
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port. The socket closes on return, so the app's
        // own server can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Saves a bound locator as an earlier binding left it: offline, parked. */
    public LocatorInfo bound() {
        LocatorInfo info = app.getLocatorInfo();
        info.setBinding(true);
        info.setAddress(ADDRESS);
        info.setName(LocatorConstant.AUTO_LOCATOR);
        info.setParked(true);
        // The values are committed before binded runs, so anything reading storage at that point
        // already sees the binding.
        app.commitLocatorInfo();
        app.binded();
        return info;
    }

    public void startService() {
        service = Robolectric.setupService(BeaconService.class);
        // onBind's binder is registered with the shadow, so every bindService call the app makes
        // connects to this same service. asInterface gives the tests a direct handle on it.
        android.os.IBinder b = service.onBind(new Intent(app, BeaconService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), b);
        binder = IBeaconApp.Stub.asInterface(b);
    }

    /** The launcher activity from the manifest's launcher intent, on a phone with a compass. */
    public MainTabActivity launch() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added only when it is missing, so calling launch twice does
        // not register it twice.
        if (sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        }
        // The service must exist before the activity is built, so the activity's bindService finds
        // the registered binder.
        if (service == null) {
            startService();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainTabActivity.class, launch).setup();
        // Runs posted work, such as the service-connection callback, before the activity is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** The bound locator seen by the scan and connected through GATT; returns the GATT link. */
    public BluetoothGatt connect() {
        // Scan results reach only registered callbacks, so this first waits up to 3 seconds for
        // the service to start scanning.
        if (!waitFor(this::scanning, 3000)) {
            throw new AssertionError("no scan");
        }
        scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        if (!waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 4000)) {
            throw new AssertionError("no connect");
        }
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A GATT service holding the writer characteristic, so the app finds something to write to
        // after discovery.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(LocatorConstant.SER_UUID), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(LocatorConstant.SER_WRITER_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the link as connected to the app's GATT callback.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    public Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    public void stop() {
        if (service != null) {
            service.onDestroy();
            // Waits up to 5 seconds for both provider threads to end; a timeout is not reported.
            waitFor(() -> !threadAlive("provider::timer") && !threadAlive("provider::worker"), 5000);
        }
    }

    public void scan(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A minimal scan record with RSSI -60. The name the app sees comes from the device shadow
        // set just above.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0);
        // Delivers the result to every registered callback; if scanning has stopped, nothing
        // receives it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    public static boolean threadAlive(String name) {
        // getAllStackTraces lists the live threads; the first alive thread with an exactly
        // matching name returns true.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until cond holds or ms pass. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        // The deadline is measured on the wall clock. The main looper runs before each check, so
        // the condition sees work that background threads posted. The condition is checked at
        // least once, even with ms 0. With ms 3000 and 50 ms sleeps there are about 60 checks.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    /** A GPS fix, as the radio reports it about one location interval after the last. */
    public void fix(double lat, double lng, float accuracy) {
        fix(lat, lng, accuracy, null);
    }

    /** A GPS fix for one requester only, or for all with null. */
    public void fix(double lat, double lng, float accuracy, LocationListener only) {
        // Runs pending work on every looper first, so location requests still queued are
        // registered before the position arrives.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The shadow clock moves 3 seconds ahead for each position, so consecutive positions carry
        // increasing elapsed-realtime stamps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (only != null) {
            // Calls the one listener directly on the test thread and bypasses LocationManager.
            only.onLocationChanged(location);
        } else {
            // simulateLocation hands the position to every listener registered with the
            // LocationManager shadow.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean locating() {
        // True while anything holds an active location-updates request.
        return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values a restarted app loads. */
    public LocatorInfo saved() {
        // A second AutoApp is built beside the running one; its onCreate loads what was stored, so
        // values kept only in memory don't show here.
        AutoApp restarted = new AutoApp();
        restarted.onCreate();
        return restarted.getLocatorInfo();
    }

    /** The last broadcast of action. */
    public Intent last(String action) {
        Intent last = null;
        // Broadcasts are recorded in the order they were sent, so the last match wins; this
        // returns null when there is none.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

    /**
     * Counts every recorded broadcast with this action since the test began.
     */
    public int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    public List<Notification> notifications() {
        // Lists the notifications still posted; cancelled ones are gone from the list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
