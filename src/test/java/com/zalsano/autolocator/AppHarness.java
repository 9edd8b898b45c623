package com.zalsano.autolocator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Persist;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a test: the app's start as Android does it, the phone's radio and the waits.
 */
public class AppHarness {

    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    public final AutoApp app;
    public final BluetoothAdapter adapter;
    public BeaconService service;
    public IBeaconApp binder;

    public AppHarness() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Persist keeps the first Application of the JVM; Robolectric makes one per test.
        Field instance = Persist.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = (AutoApp) RuntimeEnvironment.getApplication();
        app.setLocatorInfo(new LocatorInfo());
        app.onCreate();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocatorConstant.VALID_ADDRESS = "127.0.0.1";
        LocatorConstant.VALID_ADDRESS_PORT = freePort();
        LocatorConstant.AUTO_LOCATOR_UPDATE_URL = "http://127.0.0.1:" + freePort() + "/update";
    }

    public static int freePort() throws Exception {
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
        app.commitLocatorInfo();
        app.binded();
        return info;
    }

    public void startService() {
        service = Robolectric.setupService(BeaconService.class);
        android.os.IBinder b = service.onBind(new Intent(app, BeaconService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), b);
        binder = IBeaconApp.Stub.asInterface(b);
    }

    public void stop() {
        if (service != null) {
            service.onDestroy();
            waitFor(() -> !threadAlive("provider::timer") && !threadAlive("provider::worker"), 5000);
        }
    }

    public void scan(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    public static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until cond holds or ms pass. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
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
                return false;
            }
        }
    }

    /** A GPS fix, as the radio reports it about one location interval after the last. */
    public void fix(double lat, double lng, float accuracy) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    public boolean locating() {
        return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values a restarted app loads. */
    public LocatorInfo saved() {
        AutoApp restarted = new AutoApp();
        restarted.onCreate();
        return restarted.getLocatorInfo();
    }

    /** The last broadcast of action. */
    public Intent last(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }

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
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
