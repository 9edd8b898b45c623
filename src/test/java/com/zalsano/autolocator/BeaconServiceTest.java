/*
 * Tests BeaconService end to end through AppHarness. It covers the validation request for a newly
 * seen locator, connecting and the connect timeout, parking when the link drops, and the
 * parking-meter alarm. It also covers settings broadcasts, Bluetooth off and on, removing the
 * locator, LocatorInfo across the binder and distance from GPS positions. Each test builds a fresh
 * harness. tearDown stops the service and, where a test started one, the validation server. Tests
 * poll with waitFor because the service works on its own threads and posts results to the main
 * looper.
 */
package com.zalsano.autolocator;

import static com.zalsano.autolocator.AppHarness.ADDRESS;
import static com.zalsano.autolocator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.ValidationServer;

/**
 * The locator service's jobs, from the app's start: AutoApp, BeaconService started and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private AppHarness h;
    /**
     * Started only by the tests that need it; null otherwise, which is why tearDown checks it.
     */
    private ValidationServer server;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.stop();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newLocatorIsCheckedAndRefusedByTheValidationServer() throws Exception {
        // The server starts before the service, on the port the harness reserved, so the first
        // request can reach it.
        server = new ValidationServer().start(LocatorConstant.VALID_ADDRESS_PORT);
        h.startService();
        h.binder.startScan();
        assertTrue(waitFor(h::scanning, 2000));
        // A device with another name sends no request, so only the locator's result counts and
        // exactly one request arrives.
        h.scan("Other", "AA:BB:CC:DD:EE:02");
        h.scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
        assertTrue(waitFor(() -> server.getRequests().size() == 1, 5000));
        // The locator field is the address with its colons removed: "AA:BB:CC:DD:EE:01" becomes
        // "AABBCCDDEE01".
        assertEquals("AABBCCDDEE01", server.getRequests().get(0).locator);
        // A fresh Validate on the same app must give the same Android ID as the one the request
        // carried.
        assertEquals(new com.zalsano.autolocator.utils.Validate(h.app).getAndroid_id(), server.getRequests().get(0).androidId);
        // A second result for the same address sends no new request, and the refused locator stays
        // unbound.
        h.scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
        Thread.sleep(500);
        assertEquals(1, server.getRequests().size());
        assertFalse(h.app.getLocatorInfo().isBinding());
    }

    @Test
    public void withoutTheServerTheNextScanResultAsksAgain() throws Exception {
        // Nothing is listening yet, so the first check fails and nothing gets bound.
        h.startService();
        h.binder.startScan();
        assertTrue(waitFor(h::scanning, 2000));
        h.scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
        Thread.sleep(500);
        assertFalse(h.app.getLocatorInfo().isBinding());
        server = new ValidationServer().start(LocatorConstant.VALID_ADDRESS_PORT);
        // Each result asks; those in the channel's reconnect backoff fail fast like the first.
        long end = System.currentTimeMillis() + 10000;
        // Restarts scanning if it stopped and feeds a result about every 500 ms, until the server
        // sees a request or 10 seconds pass.
        while (server.getRequests().isEmpty() && System.currentTimeMillis() < end) {
            if (!h.binder.isScanning()) {
                h.binder.startScan();
            }
            h.scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
            waitFor(() -> !server.getRequests().isEmpty(), 500);
        }
        assertFalse(server.getRequests().isEmpty());
    }

    private BluetoothGatt connect() {
        // Saving the binding before the service starts means the service begins with a bound
        // locator to look for.
        h.bound();
        h.startService();
        return h.connect();
    }

    @Test
    public void boundLocatorComesIntoRangeAndConnects() throws Exception {
        BluetoothGatt gatt = connect();
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_CONNECTED_TAG) == 1, 3000));
        LocatorInfo info = h.app.getLocatorInfo();
        assertTrue(info.isOnline());
        assertFalse(info.isParked());
        assertTrue(h.locating());
        h.fix(48.8584, 2.2945, 10f);
        assertTrue(waitFor(() -> h.last(LocatorConstant.IBEACON_LOCATION_TAG) != null, 3000));
        android.os.Bundle b = h.last(LocatorConstant.IBEACON_LOCATION_TAG).getExtras();
        // The first position after connecting has no parked position to measure from: DISTANCE_KEY
        // is false and DISTANCE_LAT is absent.
        assertFalse(b.getBoolean(LocatorConstant.DISTANCE_KEY));
        assertFalse(b.containsKey(LocatorConstant.DISTANCE_LAT));
        assertEquals(48.8584, b.getDouble(LocatorConstant.DISTANCE_NOW_LAT), 1e-6);
        assertTrue(waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null, 4000));
        // The bytes last written over the GATT link must read "nop".
        assertEquals("nop", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void linkDropParksTheCarAtTheLastGoodFix() throws Exception {
        BluetoothGatt gatt = connect();
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_CONNECTED_TAG) == 1, 3000));
        h.fix(48.8584, 2.2945, 10f);
        // Waits for getNow_locator_state to reach 1 after the position, so the link drop has a
        // position to park at.
        assertTrue(waitFor(() -> h.app.getLocatorInfo().getNow_locator_state() == 1, 3000));
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_DISCONNECTED_TAG) == 1, 3000));
        // The values are read back from storage, so the parking must have been saved and not only
        // held in memory.
        LocatorInfo info = h.saved();
        assertTrue(info.isParked());
        assertFalse(info.isOnline());
        assertTrue(info.isLocator());
        assertEquals(48.8584, info.getLat(), 1e-6);
        // The parked time must fall within the last 5 seconds.
        assertTrue(System.currentTimeMillis() - info.getParked_time().getTime() < 5000);
        assertEquals(1, h.notifications().size());
    }

    @Test
    public void connectNotConfirmedIn5SecondsIsAbandonedAndScanningResumes() throws Exception {
        h.bound();
        h.startService();
        assertTrue(waitFor(h::scanning, 3000));
        h.scan(LocatorConstant.AUTO_LOCATOR, ADDRESS);
        BluetoothDevice device = h.adapter.getRemoteDevice(ADDRESS);
        assertTrue(waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 4000));
        // Scanning has stopped while the connection attempt is pending.
        assertFalse(h.scanning());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // No connection is ever reported, so the service must close the GATT itself; the 8-second
        // wait covers the 5-second limit.
        assertTrue(waitFor(() -> shadowOf(gatt).isClosed(), 8000));
        // Giving up on the connection counts as exactly one disconnected broadcast.
        assertEquals(1, h.broadcasts(LocatorConstant.IBEACON_DISCONNECTED_TAG));
        assertTrue(waitFor(h::scanning, 4000));
        assertFalse(h.app.getLocatorInfo().isOnline());
    }

    @Test
    public void parkingMeterAlarmFiresOnceAndStops() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created; both rounds check players.get(0), the first
        // one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        h.bound();
        h.startService();
        // Runs the alarm twice. The first round is stopped by the alarm broadcast with
        // ALARM_BROADCAST_KEY false, the second by a screen unlock.
        for (String stop : new String[] {LocatorConstant.ALARM_BROADCAST_URI, Intent.ACTION_USER_PRESENT}) {
            LocatorInfo info = new LocatorInfo();
            h.binder.getLocatorInfo(info);
            info.setAlert(true);
            // A countdown tick of 1 with the set time now makes the alarm fire within the 4-second
            // wait.
            info.setAlert_countdown_tick(1);
            info.setSet_alert_time(new Date());
            h.binder.setLocatorInfo(info);
            // The count is taken before each round, so each round expects exactly one more
            // trigger.
            int fired = h.broadcasts(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI);
            assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI) == fired + 1, 4000));
            assertTrue(players.get(0).isPlaying());
            // The alert flag is cleared once it fires.
            assertFalse(h.app.getLocatorInfo().isAlert());
            h.send(new Intent(stop).putExtra(LocatorConstant.ALARM_BROADCAST_KEY, false));
            assertFalse(players.get(0).isPlaying());
        }
        // The pause leaves time for an extra trigger to show; the total must stay at 2, one per
        // round.
        Thread.sleep(1500);
        assertEquals(2, h.broadcasts(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI));
        assertEquals(h.app.getString(R.string.compass_parked_alarm_title),
                h.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void settingsBroadcastsReachTheServiceAndAreSaved() throws Exception {
        h.startService();
        h.send(new Intent(LocatorConstant.CONFIG_BROADCAST_ALERTS).putExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS, false));
        h.send(new Intent(LocatorConstant.CONFIG_BROADCAST_NOTIFY).putExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY, false));
        // UNITS true saves distance unit 1; false, sent below, saves 2.
        h.send(new Intent(LocatorConstant.CONFIG_BROADCAST_UNITS).putExtra(LocatorConstant.CONFIG_BROADCAST_UNITS, true));
        LocatorInfo info = h.saved();
        assertFalse(info.isAlert_switch());
        assertFalse(info.isNotify_switch());
        assertEquals(1, info.getDistance_unit());
        h.send(new Intent(LocatorConstant.CONFIG_BROADCAST_UNITS).putExtra(LocatorConstant.CONFIG_BROADCAST_UNITS, false));
        assertEquals(2, h.saved().getDistance_unit());
    }

    @Test
    public void bluetoothOffIdlesTheProviderAndOnResumesIt() throws Exception {
        h.bound();
        h.startService();
        // With a bound locator, the service runs its worker thread and requests location updates.
        assertTrue(waitFor(() -> AppHarness.threadAlive("provider::worker") && h.locating(), 2000));
        shadowOf(h.adapter).setEnabled(false);
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        h.send(off);
        assertTrue(waitFor(() -> !AppHarness.threadAlive("provider::timer") && !AppHarness.threadAlive("provider::worker"), 3000));
        assertFalse(h.locating());
        // Turning Bluetooth off posts one notification. After cancelAll, a repeated off broadcast
        // posts none.
        assertEquals(1, h.notifications().size());
        ((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        h.send(off);
        assertEquals(0, h.notifications().size());
        shadowOf(h.adapter).setEnabled(true);
        h.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Turning it back on restarts the worker, the location updates and scanning.
        assertTrue(waitFor(() -> AppHarness.threadAlive("provider::worker") && h.locating() && h.scanning(), 3000));
    }

    @Test
    public void removingTheLocatorForgetsItAndClosesTheLink() throws Exception {
        BluetoothGatt gatt = connect();
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_CONNECTED_TAG) == 1, 3000));
        // disconnected() returns true while a locator is bound; after the removal it returns
        // false.
        assertTrue(h.binder.disconnected());
        // An RSSI read that completes after the removal, before the link is closed, is dropped.
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, -60, BluetoothGatt.GATT_SUCCESS);
        assertTrue(waitFor(() -> shadowOf(gatt).isClosed() && !h.locating(), 3000));
        LocatorInfo info = h.saved();
        assertFalse(info.isBinding());
        // The address and name are cleared in storage, not only in memory.
        assertEquals(null, info.getAddress());
        assertEquals(null, info.getName());
        assertFalse(h.binder.disconnected());
    }

    @Test
    public void locatorInfoCrossesTheBinderAndSurvivesARestart() throws Exception {
        h.bound();
        h.startService();
        LocatorInfo info = new LocatorInfo();
        // getLocatorInfo fills the object passed in. The binder is in-process here.
        assertTrue(h.binder.getLocatorInfo(info));
        assertEquals(ADDRESS, info.getAddress());
        assertTrue(info.isNotify_switch());
        // Values never set before start with notify on and distance unit 2.
        assertEquals(2, info.getDistance_unit());
        info.setLocator_pic("/cache/pic.jpg");
        // setLocatorInfo must reach both the app's in-memory values and storage, which are checked
        // after a restart.
        info.setDistance(120);
        assertTrue(h.binder.setLocatorInfo(info));
        assertEquals("/cache/pic.jpg", h.app.getLocatorInfo().getLocator_pic());
        LocatorInfo restarted = h.saved();
        assertEquals("/cache/pic.jpg", restarted.getLocator_pic());
        assertEquals(120, restarted.getDistance());
        assertEquals(ADDRESS, restarted.getAddress());
    }

    @Test
    public void parkedDistanceComesFromLocationFixes() throws Exception {
        h.bound();
        h.startService();
        // Without any connection, the first position becomes the parked position.
        h.fix(48.8584, 2.2945, 10f);
        assertTrue(waitFor(() -> h.last(LocatorConstant.IBEACON_LOCATION_TAG) != null, 3000));
        LocatorInfo info = h.app.getLocatorInfo();
        assertTrue(info.isLocator());
        assertEquals(48.8584, info.getLat(), 1e-6);
        // 0.0009 degrees further north is about 100 m (0.0009 × about 111,195 m per degree ≈ 100
        // m); the assertion allows 1 m either way.
        h.fix(48.8593, 2.2945, 10f);
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_LOCATION_TAG) == 2, 3000));
        android.os.Bundle b = h.last(LocatorConstant.IBEACON_LOCATION_TAG).getExtras();
        assertTrue(b.getBoolean(LocatorConstant.DISTANCE_KEY));
        assertEquals(100, b.getInt(LocatorConstant.DISTANCE_VALUE), 1);
        assertEquals(48.8593, b.getDouble(LocatorConstant.DISTANCE_NOW_LAT), 1e-6);
        assertEquals(48.8584, b.getDouble(LocatorConstant.DISTANCE_LAT), 1e-6);
        // The accuracy of 10 m is reported as the current radius.
        assertEquals(10, b.getInt(LocatorConstant.DISTANCE_NOW_RADIUS));
        // The location broadcast is limited to the app's own package.
        assertEquals(h.app.getPackageName(), h.last(LocatorConstant.IBEACON_LOCATION_TAG).getPackage());
    }
}
