/*
 * Robolectric tests that drive the app's screens from launch through the AppHarness h, which is
 * created fresh before each test and stopped after it. Most tests first seed a bound LocatorInfo
 * with parked or h.bound and commit it through the app, then launch MainTabActivity. They then
 * click views and dialogs, advance the main looper, and push locations from h.fix and orientation
 * sensor events. The assertions check view text and visibility, the next started activity, counted
 * broadcasts and the LocatorInfo the app holds or saved. The helpers text, shown, tick, click and
 * map only read views or step the main looper, so their order within a test sets what the screen
 * has processed when an assertion runs.
 */
package com.zalsano.autolocator;

import static com.zalsano.autolocator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.ui.CompassFragment;
import com.zalsano.autolocator.utils.CaptureImageManager;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import stubs.UpdateServer;

/**
 * The app's screens, from its start: MainTabActivity from the launcher intent, BeaconService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The seeded parking point; tests compare marker positions and the navigation URI against
     * these exact values.
     */
    private static final double LAT = 48.8584, LNG = 2.2945;
    /**
     * Replaced in setUp for every test, so tests share no harness.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test body throws, so the harness is stopped after failing
        // tests too.
        h.stop();
    }

    /** A bound locator parked at LAT, LNG (or with no parking point) at the given time. */
    private LocatorInfo parked(boolean point, Date time, long distance) {
        // Overwrites whatever h.bound returns rather than building a new record; callers that need
        // more fields change the returned object and commit again.
        LocatorInfo info = h.bound();
        info.setLocator(point);
        info.setLat(LAT);
        info.setLng(LNG);
        info.setParked_time(time);
        info.setDistance(distance);
        // Committed before any launch, so the activity reads these values on creation instead of
        // receiving them later.
        h.app.commitLocatorInfo();
        return info;
    }

    /**
     * Moves back daysBack calendar days and then replaces hour and minute, keeping seconds from
     * now; today(9, 30, 1) is yesterday at 9:30 local time.
     */
    private static Date today(int hour, int minute, int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTime();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, which fails the test rather than
     * returning text.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and every ancestor are visible and the view is attached,
     * so a hidden parent layout also gives false.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * span, such as delayed UI updates and animation frames.
     */
    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The idle lets handlers posted by the click, such as dismissing this dialog or opening the
     * next one, run before the caller reads ShadowDialog.getLatestDialog.
     */
    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withNothingBoundTheConnectScreenScans() throws Exception {
        // With nothing seeded, the launch hands off to the connect screen and finishes itself.
        MainTabActivity main = h.launch();
        Intent next = h.nextActivity();
        assertEquals(ConnectAutoLocatorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Built from the captured intent so the connect screen receives the same extras the app
        // sent.
        ConnectAutoLocatorActivity connect = Robolectric.buildActivity(ConnectAutoLocatorActivity.class, next).setup().get();
        // The second argument to waitFor is the time allowed for the condition, here 2000 ms.
        assertTrue(waitFor(() -> text(connect, R.id.tv_connect_state).equals(connect.getString(R.string.connect_scanning)), 2000));
        assertTrue(h.binder.isScanning());
        // The scan ends without any input and the label turns to the tap-to-scan text; 8000 ms
        // leaves room for the whole scan period.
        assertTrue(waitFor(() -> text(connect, R.id.tv_connect_state).equals(connect.getString(R.string.connect_tap_to_scan)), 8000));
        // Tapping the label starts a new scan, which the binder reports and the label shows again.
        connect.findViewById(R.id.tv_connect_state).performClick();
        assertTrue(h.binder.isScanning());
        assertTrue(waitFor(() -> text(connect, R.id.tv_connect_state).equals(connect.getString(R.string.connect_scanning)), 2000));
    }

    @Test
    public void withoutBleTheAppSaysSoAndStillOpensAndCloses() throws Exception {
        // Seeded first so the launch stays on the main screen instead of moving to the connect
        // screen as in the first test.
        parked(true, new Date(), 0);
        // Only the BLE feature flag is cleared; the adapter itself stays enabled.
        shadowOf(h.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainTabActivity main = h.launch();
        assertEquals(main.getString(R.string.app_ble_not_support_error), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Runs the rest of the lifecycle through the harness's controller to show that pausing,
        // stopping and destroying also pass without BLE.
        h.main.pause().stop().destroy();
    }

    @Test
    public void bluetoothOffAtStartOpensTheRequestScreenOnceUntilItIsOn() throws Exception {
        parked(true, new Date(), 0);
        // With Bluetooth off, the launch is expected to stop at the request screen.
        shadowOf(h.adapter).setEnabled(false);
        MainTabActivity main = h.launch();
        Intent next = h.nextActivity();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        // 0 is the default, so a missing REQUEST extra fails this check; 1 selects the Bluetooth
        // request, as the visible buttons confirm.
        assertEquals(1, next.getIntExtra(LocatorConstant.REQUEST, 0));
        assertTrue(main.isFinishing());
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, next).setup().get();
        assertTrue(shown(request, R.id.bt_request_bluetooth));
        assertFalse(shown(request, R.id.bt_request_gps));
        // While the request screen is open, a second launch finishes at once and starts nothing,
        // so the request is not opened twice.
        assertTrue(h.launch().isFinishing());
        assertNull(h.nextActivity());
        // Enabling the shadow adapter alone does not notify the app; the ACTION_STATE_CHANGED
        // broadcast is what makes the request screen start the main screen and finish.
        shadowOf(h.adapter).setEnabled(true);
        h.send(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(MainTabActivity.class.getName(), h.nextActivity().getComponent().getClassName());
        assertTrue(request.isFinishing());
    }

    @Test
    public void gpsTurnedOffWhileRunningNotifiesAndAsksForIt() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        assertNull(h.nextActivity());
        android.location.LocationManager lm = (android.location.LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
        // Disabling the provider in the shadow changes only the state the app reads back.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        // The app learns of the change through this content-observer notification on the
        // location-providers setting.
        main.getContentResolver().notifyChange(android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
        // Observer callbacks are posted to the main looper, so they run only on this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RequestActivity.class.getName(), h.nextActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.app_need_turn_on_gps),
                h.notifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void tabsSwitchContentTitleAndHighlight() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        assertNull(h.nextActivity());
        assertEquals(main.getString(R.string.tabhost_compass_name), text(main, R.id.tv_center_title));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof CompassFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_left_btn).getVisibility());
        int press = main.getResources().getColor(R.color.tabhost_label_font_color_press);
        // Columns are the tab's clickable layout, its label, the expected title string and the
        // expected left-button visibility; the rows run location, settings, compass.
        int[][] tabs = {{R.id.ll_location, R.id.iv_locationmap_l, R.string.tabhost_location_view_name, View.GONE},
                {R.id.ll_settings, R.id.iv_app_about_l, R.string.tabhost_settings_name, View.VISIBLE},
                {R.id.ll_ibeacon, R.id.iv_ibeacomlist_l, R.string.tabhost_compass_name, View.VISIBLE}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(tab[2]), text(main, R.id.tv_center_title));
            // The label that was just clicked must take the pressed colour.
            assertEquals(press, ((TextView) main.findViewById(tab[1])).getCurrentTextColor());
            assertEquals(tab[3], main.findViewById(R.id.fl_left_btn).getVisibility());
        }
        // The loop ends on the compass tab, so the location label must be back to the normal
        // colour.
        assertEquals(main.getResources().getColor(R.color.tabhost_label_font_color),
                ((TextView) main.findViewById(R.id.iv_locationmap_l)).getCurrentTextColor());
    }

    @Test
    public void compassConnectedShowsTheRingAndTips() throws Exception {
        LocatorInfo info = h.bound();
        // Not parked but online is the connected state, which shows the ring and tips and hides
        // both the park layout and the left button.
        info.setParked(false);
        info.setOnline(true);
        h.app.commitLocatorInfo();
        MainTabActivity main = h.launch();
        assertTrue(shown(main, R.id.compass_connected_coord_layout));
        assertTrue(shown(main, R.id.rl_compass_connected_tips));
        assertFalse(shown(main, R.id.rl_compass_park_layout));
        assertEquals(View.GONE, main.findViewById(R.id.fl_left_btn).getVisibility());
    }

    @Test
    public void compassParkedShowsTimeDistanceArrowAndTurnsWithTheSensor() throws Exception {
        // Parked today at 13:05 with a stored distance of 250 m.
        parked(true, today(13, 5, 0), 250);
        MainTabActivity main = h.launch();
        // Lets the compass view post its first update before the layout is read.
        tick(100);
        assertTrue(shown(main, R.id.rl_compass_park_layout));
        assertEquals("Parked at 1:05 pm", text(main, R.id.ctv_compass_disconnected_tips));
        assertTrue(shown(main, R.id.compass_ring_disconnect_far_layout));
        assertEquals("250", text(main, R.id.compass_disconnect_distance));
        assertEquals("metres", text(main, R.id.compass_disconnect_distance_unit));
        // 0.0009 degrees of latitude north of the car is about 0.0009 × 111.2 km ≈ 100 m, so the
        // shown distance changes from the stored 250 to 100.
        h.fix(48.8593, LNG, 10f);
        assertTrue(waitFor(() -> h.last(LocatorConstant.IBEACON_LOCATION_TAG) != null, 3000));
        // The distance shown comes from the new location, not from the stored value.
        assertEquals("100", text(main, R.id.compass_disconnect_distance));
        AnimationDrawable arrow = (AnimationDrawable) ((android.widget.ImageView) main.findViewById(R.id.compass_coord_arrow)).getDrawable();
        // The arrow is an AnimationDrawable that is already running once the distance is known.
        assertTrue(arrow.isRunning());
        SensorManager sensors = (SensorManager) main.getSystemService(Activity.SENSOR_SERVICE);
        // An azimuth of 90 means the phone faces east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {90, 0, 0}).build());
        tick(2000);
        // The ring turns against the heading: −90 degrees, read back as 270 within 1 degree.
        assertEquals(270f, main.findViewById(R.id.compass_ring_content).getRotation(), 1f);
        assertTrue(shown(main, R.id.compass_coord_arrow));
        // The car is due south and the phone faces east: the arrow points right.
        assertEquals(90f, main.findViewById(R.id.compass_coord_arrow).getRotation(), 1f);
        // A fix at the car gives no bearing; the arrow turns again with the next fix.
        for (double lat : new double[] {LAT, 48.8593}) {
            // Read before each h.fix and final within the loop body, so the lambda can wait for
            // exactly one more location broadcast before the sensor event is sent.
            int n = h.broadcasts(LocatorConstant.IBEACON_LOCATION_TAG);
            h.fix(lat, LNG, 10f);
            assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.IBEACON_LOCATION_TAG) == n + 1, 3000));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {90, 0, 0}).build());
            tick(2000);
        }
        assertEquals(90f, main.findViewById(R.id.compass_coord_arrow).getRotation(), 1f);
        // The compass view is built anew after another tab, with the arrow of the same band.
        main.findViewById(R.id.ll_location).performClick();
        tick(100);
        main.findViewById(R.id.ll_ibeacon).performClick();
        tick(100);
        // Read again from the rebuilt view, because the earlier reference belongs to the replaced
        // one.
        arrow = (AnimationDrawable) ((android.widget.ImageView) main.findViewById(R.id.compass_coord_arrow)).getDrawable();
        assertTrue(arrow.isRunning());
    }

    @Test
    public void parkedTextFollowsUnitDayAndNearbyRules() throws Exception {
        LocatorInfo info = parked(true, today(9, 30, 1), 5);
        // Unit 1 selects feet for the nearby text.
        info.setDistance_unit(1);
        h.app.commitLocatorInfo();
        MainTabActivity main = h.launch();
        tick(100);
        Calendar c = Calendar.getInstance();
        c.setTime(info.getParked_time());
        // A parked time on an earlier day adds the date as year-month-day; Calendar.MONTH counts
        // from 0, hence the +1.
        assertEquals(String.format("Parked on %d-%02d-%02d at 9:30 am", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
                text(main, R.id.ctv_compass_disconnected_tips));
        assertTrue(shown(main, R.id.compass_ring_disconnect_nearby_layout));
        // 5 m / 0.3048 ≈ 16.4 ft, shown as 16 feet; a distance this small chooses the nearby
        // layout instead of the far one.
        assertEquals("Your car is nearby, within 16 feet.", text(main, R.id.ctv_compass_ring_disconnect_nearby_val));
        assertFalse(shown(main, R.id.compass_ring_disconnect_far_layout));
    }

    @Test
    public void parkingPhotoIsTakenStoredAndShownAfterARestart() throws Exception {
        // Photo storage needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Parked without a parking point; the photo area is still reachable from the compass
        // screen.
        parked(false, new Date(), 0);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.compass_disconnected_costom_pic_layout).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture must leave no picture path in the app's LocatorInfo.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(h.app.getLocatorInfo().getLocator_pic());
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // The camera returns a thumbnail in the "data" extra; the app writes it to a file whose
        // path it saves.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // h.saved() reads the stored record, so this also checks that the path reached storage.
        String file = h.saved().getLocator_pic();
        assertTrue(new File(file).length() > 0);
        // A camera app that returns the picture's address instead.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri taken = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these PNG bytes when the app opens the returned content URI.
        shadowOf(main.getContentResolver()).registerInputStream(taken, new java.io.ByteArrayInputStream(png.toByteArray()));
        android.widget.ImageView pic = (android.widget.ImageView) main.findViewById(R.id.compass_disconnected_costom_pic);
        android.graphics.drawable.Drawable before = pic.getDrawable();
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(taken));
        // A new drawable shows the URI branch decoded and displayed the picture.
        assertNotSame(before, pic.getDrawable());
        // A new launch reads the saved path and shows the picture again.
        MainTabActivity restarted = h.launch();
        assertNotNull(((android.widget.ImageView) restarted.findViewById(R.id.compass_disconnected_costom_pic)).getDrawable());
    }

    @Test
    public void galleryPictureIsCroppedAndHandedToTheListener() throws Exception {
        MainTabActivity main = h.launch();
        String[] got = new String[1];
        // Driven directly, outside the activity's result handling, with a listener that records
        // the file path it receives.
        CaptureImageManager capture = new CaptureImageManager(main);
        capture.setCaptureImageListener((bitmap, file) -> got[0] = file);
        capture.selectedPhoneImages();
        // Picking from the gallery is started under the storage request code.
        assertEquals(LocatorConstant.kCaptureImageManager_Storage_Image_Code, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Returning a gallery URI starts a crop request instead of delivering the picture.
        capture.onActivityResult(LocatorConstant.kCaptureImageManager_Storage_Image_Code, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Read from the activity because the crop intent is started through it.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        capture.onActivityResult(LocatorConstant.kCaptureImageManager_Process_Finish_Image_Code, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The cropped bitmap is written to this fixed name in the cache directory and its path
        // handed to the listener.
        assertEquals(main.getCacheDir() + "/autolocator_clip_avater.jpg", got[0]);
    }

    @Test
    public void parkingMeterIsSetCountsDownAndIsStopped() throws Exception {
        parked(true, new Date(), 250);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        Dialog standard = ShadowDialog.getLatestDialog();
        // Picks the two-hour preset and commits it, each click followed by an idle.
        click(standard, R.id.rb_parked_standar_2_hours);
        click(standard, R.id.dialog_datepicker_btn_commit);
        assertTrue(h.app.getLocatorInfo().isAlert());
        // 2 × 3600 = 7200 seconds.
        assertEquals(7200, h.app.getLocatorInfo().getAlert_countdown_tick());
        tick(100);
        // Once counting starts, 2:00:00 has dropped below two hours, so the label shows 1:59:xx.
        assertTrue(text(main, R.id.tv_compass_alert_label).startsWith("1:59:"));
        // With a meter running, the same button opens the cancel dialog, which shows the remaining
        // time.
        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) cancel.findViewById(R.id.tv_timepicker_cancel_title)).getText().toString().startsWith("1:59:"));
        // Cancelling asks again in an AlertDialog; its positive button ends the alert and returns
        // the label to its tips text.
        click(cancel, R.id.dialog_datepicker_btn_cancle);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(h.app.getLocatorInfo().isAlert());
        assertEquals(main.getString(R.string.compass_disconnected_alert_btn_tips), text(main, R.id.tv_compass_alert_label));
    }

    @Test
    public void customPickerCommitsOnlyANonZeroTime() throws Exception {
        parked(true, new Date(), 250);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.v_compass_disconnected_bt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.tv_more_customs);
        Dialog custom = ShadowDialog.getLatestDialog();
        // Commit stays unclickable until hours and minutes together give a non-zero time.
        assertFalse(custom.findViewById(R.id.dialog_timepicker_btn_commit).isClickable());
        WheelPicker hours = (WheelPicker) custom.findViewById(R.id.compass_timepicker_hours);
        WheelPicker minutes = (WheelPicker) custom.findViewById(R.id.compass_timepicker_minutes);
        assertEquals("2 hours", hours.getDisplayedValues()[2]);
        // shadowOf works because WheelPicker extends NumberPicker; the listener returned forwards
        // the new index to any OnItemSelectedListener set on the picker.
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 1);
        // Minute index 3 commits as 15 minutes.
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 3);
        assertTrue(custom.findViewById(R.id.dialog_timepicker_btn_commit).isClickable());
        click(custom, R.id.dialog_timepicker_btn_commit);
        // 3600 + 900 = 4500 seconds for one hour and fifteen minutes.
        assertEquals(3600 + 15 * 60, h.app.getLocatorInfo().getAlert_countdown_tick());
    }

    @Test
    public void firedAlarmShowsTheDialogWhoseOkStopsTheTone() throws Exception {
        LocatorInfo info = parked(true, new Date(), 250);
        MainTabActivity main = h.launch();
        // One second left, counted from now, so the alarm fires almost at once after
        // updateLocatorInfo.
        info.setAlert(true);
        info.setAlert_countdown_tick(1);
        info.setSet_alert_time(new Date());
        main.updateLocatorInfo(info);
        // Exactly one trigger broadcast is expected.
        assertTrue(waitFor(() -> h.broadcasts(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI) == 1, 4000));
        android.support.v7.app.AlertDialog alarm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        // The neutral button is the dialog's OK.
        alarm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = h.last(LocatorConstant.ALARM_BROADCAST_URI);
        // The default true makes a missing extra fail; false tells the receiver to stop the tone.
        assertFalse(stop.getBooleanExtra(LocatorConstant.ALARM_BROADCAST_KEY, true));
    }

    private GoogleMap map(MainTabActivity main) {
        // An array because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        // The map callback is posted, so map[0] stays null if the looper is not idled.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void locationTabShowsTheParkedMarkerAndFollowsTheFixes() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.ll_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(main);
        assertEquals(1, map.getMarkers().size());
        assertEquals(LAT, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        android.location.LocationListener service = null;
        // Keeps the last GPS listener whose class is not under com.zalsano; the ternary keeps the
        // previous choice for app classes.
        for (android.location.LocationListener l : shadowOf((android.location.LocationManager) main.getSystemService(Activity.LOCATION_SERVICE))
                .getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER)) {
            service = l.getClass().getName().startsWith("com.zalsano") ? service : l;
        }
        // A location delivered only to that listener.
        h.fix(48.8593, LNG, 10f, service);
        assertTrue(waitFor(() -> h.last(LocatorConstant.IBEACON_LOCATION_TAG) != null, 3000));
        // After it, the camera stays on the car with Utils.cameraZoom(100).
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(Utils.cameraZoom(100), map.getCameraPosition().zoom, 0.1f);
        // A location sent by h.fix itself moves the camera onto the phone.
        h.fix(48.8593, LNG, 10f);
        assertEquals(48.8593, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(Utils.getGmapCameraZoom(100, Utils.getScreenWidth(main)), map.getCameraPosition().zoom, 0.1f);
        assertTrue(map.isMyLocationEnabled());
        // After the harness connects, the parked marker is removed.
        h.connect();
        assertTrue(waitFor(() -> map.getMarkers().isEmpty(), 4000));
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForIt() throws Exception {
        // Both location permissions are denied before launch.
        shadowOf(h.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.ll_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the map tab requests fine location.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(map(main).isMyLocationEnabled());
    }

    @Test
    public void withEveryLocationProviderOffTheMapStillOpens() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        android.location.LocationManager lm = (android.location.LocationManager) main.getSystemService(Activity.LOCATION_SERVICE);
        // getAllProviders lists each provider the shadow knows, so every one is turned off.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        main.findViewById(R.id.ll_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The parked marker is still drawn with no provider enabled.
        assertEquals(1, map(main).getMarkers().size());
    }

    @Test
    public void navigateOpensGoogleMapsOrOffersItsListing() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        // Without the maps package installed, the left button offers its listing.
        main.findViewById(R.id.fl_left_btn).performClick();
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens GOOGLE_MAP_URI.
        assertEquals(LocatorConstant.GOOGLE_MAP_URI, h.nextActivity().getDataString());
        PackageInfo maps = new PackageInfo();
        maps.packageName = LocatorConstant.GOOGLE_MAP_PACKAGE;
        // The package is given an ApplicationInfo so the package manager can report it as
        // installed.
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(main.getPackageManager()).installPackage(maps);
        main.findViewById(R.id.fl_left_btn).performClick();
        Intent navigation = h.nextActivity();
        // Doubles concatenate as 48.8584 and 2.2945; mode=w asks for walking directions.
        assertEquals("google.navigation:q=" + LAT + "," + LNG + "&mode=w", navigation.getDataString());
        assertEquals(LocatorConstant.GOOGLE_MAP_PACKAGE, navigation.getPackage());
    }

    @Test
    public void settingsOpenTheirScreensAndNotifySettingsSendTheToggles() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.ll_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version 1.0", text(main, R.id.tv_more_app_version));
        // Each row index maps to the screen class at the same index.
        int[] rows = {R.id.tv_more_support, R.id.tv_more_tutorial, R.id.tv_more_troubleshooting};
        Class<?>[] screens = {SupportActivity.class, ToturialActivity.class, TroubleTipsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), h.nextActivity().getComponent().getClassName());
        }
        assertEquals(main.getString(R.string.tutorial_text), text(Robolectric.setupActivity(ToturialActivity.class), R.id.tv_detail_a));
        TroubleTipsActivity tips = Robolectric.setupActivity(TroubleTipsActivity.class);
        tips.findViewById(R.id.tv_trouble_wifi).performClick();
        TroubleDetailActivity detail = Robolectric.buildActivity(TroubleDetailActivity.class, h.nextActivity()).setup().get();
        assertEquals(main.getString(R.string.settings_trouble_wifi_q), text(detail, R.id.tv_detail_q));
        assertEquals(main.getString(R.string.settings_trouble_wifi_a), text(detail, R.id.tv_detail_a));

        main.findViewById(R.id.tv_more_settings).performClick();
        // Built from the started intent so the screen gets its extras.
        NotifySettingsActivity notify = Robolectric.buildActivity(NotifySettingsActivity.class, h.nextActivity()).setup().get();
        ToggleButton notifier = (ToggleButton) notify.findViewById(R.id.tb_app_notify), sound = (ToggleButton) notify.findViewById(R.id.tb_sound),
                units = (ToggleButton) notify.findViewById(R.id.tb_distance_units);
        // Defaults: notifications and sound on, metric units.
        assertTrue(notifier.isChecked());
        assertTrue(sound.isChecked());
        assertFalse(units.isChecked());
        units.performClick();
        assertEquals(notify.getString(R.string.settings_tv_notify_units_feet), text(notify, R.id.tv_notify_units));
        // Turning notifications off unchecks sound, and the click on sound below leaves it off.
        notifier.performClick();
        assertFalse(sound.isChecked());
        sound.performClick();
        assertFalse(sound.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, h.app.getLocatorInfo().getDistance_unit());
        assertFalse(h.app.getLocatorInfo().isNotify_switch());
        // None of these toggles may send CONFIG_BROADCAST_ALERTS.
        assertEquals(0, h.broadcasts(LocatorConstant.CONFIG_BROADCAST_ALERTS));
    }

    @Test
    public void removingTheLocatorAsksThenOpensTheConnectScreen() throws Exception {
        parked(true, new Date(), 0);
        MainTabActivity main = h.launch();
        main.findViewById(R.id.ll_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.bt_more_disconnect).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectAutoLocatorActivity.class.getName(), h.nextActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Unbinding also clears the stored address, which is checked in the saved record.
        assertTrue(waitFor(() -> !h.saved().isBinding() && h.saved().getAddress() == null, 3000));
    }

    @Test
    public void notifySettingsWaitForTheService() throws Exception {
        parked(true, new Date(), 0);
        // Created directly with Robolectric instead of through h.launch.
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.ll_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_more_settings).performClick();
        // Opening notify settings then gives only the wait toast.
        assertEquals(main.getString(R.string.app_service_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerVersionOnTheUpdateServerBringsTheUpdateDialog() throws Exception {
        // The lines the server returns are read from this file and rewritten for each version.
        File data = File.createTempFile("updates", ".txt");
        // The server uses the port of the app's update URL so the app's request reaches it.
        int port = Uri.parse(LocatorConstant.AUTO_LOCATOR_UPDATE_URL).getPort();
        // Stopped in the finally block even when an assertion fails.
        UpdateServer server = new UpdateServer(data.toPath()).start(port);
        try {
            parked(true, new Date(), 0);
            for (int version : new int[] {1, 2}) {
                // One line: package, channel, version number and store link.
                Files.write(data.toPath(), ("com.zalsano.autolocator googleplay " + version + " market://details?id=x\n").getBytes());
                // Cleared so the previous round's dialog does not count.
                ShadowDialog.reset();
                h.launch();
                // Version 1 must give no dialog within 1500 ms; version 2 must give one within
                // 5000 ms.
                boolean offered = waitFor(() -> ShadowDialog.getLatestDialog() != null, version == 1 ? 1500 : 5000);
                assertEquals(version == 2, offered);
            }
        } finally {
            server.stop();
        }
    }
}
