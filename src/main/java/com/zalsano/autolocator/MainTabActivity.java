/*
 * Hosts a three-tab screen (compass, location map, settings) and keeps it in step with a bound
 * beacon service and with the phone's Bluetooth and GPS state. onCreate sets up Bluetooth, starts
 * and binds the service, builds the tab views and fragments, then shows tab 0. Once the binder
 * arrives, the stub is kept in a field; every locator query goes through it and returns null while
 * it is absent. Broadcasts from the service and from the Bluetooth adapter reach mReceiver, which
 * refreshes the compass fragment and the navigation button. A GPS settings observer, registered
 * only between onResume and onPause, routes loss of GPS back into requestPermission.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.ui.BaseFragment;
import com.zalsano.autolocator.ui.CompassFragment;
import com.zalsano.autolocator.ui.LocationGmapFragment;
import com.zalsano.autolocator.ui.SettingsFragment;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.NetworkHelper;
import com.zalsano.autolocator.utils.UpdateHelper;
import com.zalsano.autolocator.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MainTabActivity extends AppCompatActivity implements View.OnClickListener,
        BaseFragment.OnFragmentInteractionListener,ServiceAttachManager.IUserEvent{

    //Compass
    public static final int COMPASS = 1;
    //LOCATION
    public static final int LOCATION = 2;
    //SETTINGS
    public static final int SETTINGS = 3;
    /**
     * Maps fragment interaction URIs to COMPASS, LOCATION or SETTINGS; any other URI matches
     * NO_MATCH and is ignored by onFragmentInteraction.
     */
    private static UriMatcher fragmentUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Message code the GPS observer posts to mHandler when GPS turns off.
     */
    private static final int GPS_WATCHDOG = 0x0000FFEF;
    private BluetoothAdapter adapter;
    /**
     * Starts at -1 so the first switchTab(0) from onCreate passes the same-tab guard.
     */
    private int tab_select_index = -1;
    private FrameLayout left_navigate;
    private LinearLayout ll_beacon,ll_about,ll_location;
    private ImageView iv_beacon,iv_about,iv_location;
    private TextView tv_beacon,tv_about,tv_location,title;
    private ServiceAttachManager attach;
    /**
     * Keyed by tab index 0 to 2, filled in initialize; the same instances are reused on every tab
     * switch.
     */
    private Map<Integer, BaseFragment> fragments = new HashMap<>();
    private PowerManager.WakeLock mWakelock;
    private LocationManager mLocationManager;
    private boolean running = false;
    /**
     * Set in onConnected and cleared in onDisconnected; all service calls must null-check it
     * through getStub.
     */
    private IBeaconApp stub;
    /**
     * Non-null while an alarm dialog is showing, which keeps promptAlarm from stacking a second
     * one.
     */
    private AlertDialog.Builder dialog;

    static {
        // A URI with this authority and path "settings", for example, matches as SETTINGS (3).
        fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "compass", COMPASS);
        fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "location", LOCATION);
        fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "settings", SETTINGS);
    }

    public int getTab_select_index() {
        return tab_select_index;
    }

    public void setTab_select_index(int tab_select_index) {
        this.tab_select_index = tab_select_index;
    }

    /**
     * Swaps the content fragment, then updates tab highlighting, title, stored index and the
     * navigation button; reselecting the current tab does nothing.
     */
    public void switchTab(int tabIndex){
        if(getTab_select_index() == tabIndex) {
            return;
        }
        // Commit allowing state loss lets the swap go through even after the activity state has
        // been saved; any failure is only logged.
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, fragments.get(tabIndex))
                    .commitAllowingStateLoss();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Only indexes 0, 1 and 2 reach setTab_select_index; any other index returns here and
        // leaves the stored index unchanged.
        switch (tabIndex) {
            case 0:
                resetTabBtn(tabIndex);
                title.setText(getString(R.string.tabhost_compass_name));
                break;
            case 1:
                resetTabBtn(tabIndex);
                title.setText(getString(R.string.tabhost_location_view_name));
                break;
            case 2:
                resetTabBtn(tabIndex);
                title.setText(getString(R.string.tabhost_settings_name));
                break;
            default:
                return;
        }
        setTab_select_index(tabIndex);
        navi_update();
    }


    /**
     * Reads the locator info from the service; while the stub is missing or the query fails, the
     * button keeps its current visibility.
     */
    protected void navi_update(){
        LocatorInfo info = getLocatorInfo();
        if(info !=null){
            // Without a bound locator, the user is sent to ConnectAutoLocatorActivity and this
            // screen closes.
            if(!info.isBinding()){
                Utils.entry(this,ConnectAutoLocatorActivity.class);
                finish();
            }else if(info.isOnline()){
                // The navigation button is hidden while the locator is online and on the location
                // tab, and shown otherwise.
                left_navigate.setVisibility(View.GONE);
            }else if(getTab_select_index() ==1){ // the Location tab
                left_navigate.setVisibility(View.GONE);
            }else{
                left_navigate.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Resets all three tabs to the normal icon and label colour, then highlights the one at
     * currentIndex; an index outside 0 to 2 leaves every tab unhighlighted.
     */
    protected void resetTabBtn(int currentIndex) {
        //all un select btn
        iv_beacon.setImageResource(R.mipmap.ic_tabhost_coord);
        iv_location.setImageResource(R.mipmap.ic_tabhost_location);
        iv_about.setImageResource(R.mipmap.ic_tabhost_settings);

        tv_beacon.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));
        tv_location.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));
        tv_about.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));
        //set selected btn light
        switch (currentIndex) {
            case 0:
                iv_beacon.setImageResource(R.mipmap.ic_tabhost_coord_press);
                tv_beacon.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));
                break;
            case 1:
                iv_location.setImageResource(R.mipmap.ic_tabhost_location_press);
                tv_location.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));
                break;
            case 2:
                iv_about.setImageResource(R.mipmap.ic_tabhost_settings_press);
                tv_about.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost_activity);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }
        // Must be set before onResume, since requestPermission and the GPS observer query it.
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // A device without BLE only gets a toast here; the activity keeps running with adapter
        // possibly null, and requestPermission then skips the Bluetooth check.
        try {
            initBluetooth();
        }catch (Exception e){
            e.printStackTrace();
        }
        // This activity receives onConnected and onDisconnected through setEvent.
        attach = new ServiceAttachManager(this);
        if(attach !=null){
            attach.setEvent(this);
            attach.startService(BeaconService.class);
            attach.bindService(BeaconService.class);
        }
        // initialize must come before switchTab, which reads title, the tab views and the
        // fragments map.
        initialize();
        switchTab(0);
        // The update check runs only when NetworkHelper reports a connection.
        if(NetworkHelper.isConnected(this)){
            UpdateHelper.update(this);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // running gates the GPS watchdog and the Bluetooth-off refresh so they act only while this
        // screen is in the foreground.
        running =true;
        gpsstart();
        MobclickAgent.onResume(this);
        // Checked on every resume, so returning with Bluetooth or GPS still off leaves this screen
        // again.
        requestPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is unregistered here, so GPS changes made while paused are caught by the
        // requestPermission call in the next onResume.
        running =false;
        gpsstop();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(attach!=null) {
            attach.unbindService();
        }
        // initBluetooth registers the receiver only once it has an adapter.
        if(adapter != null) {
            unregisterReceiver(mReceiver);
        }

    }

    /**
     * Binds the bottom tab views and the navigation button to this click listener and creates one
     * fragment per tab index.
     */
    private void initialize() {
        title = (TextView) findViewById(R.id.tv_center_title);
        ll_beacon = (LinearLayout) findViewById(R.id.ll_ibeacon);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        ll_about = (LinearLayout) findViewById(R.id.ll_settings);
        ll_beacon.setOnClickListener(this);
        ll_location.setOnClickListener(this);
        ll_about.setOnClickListener(this);

        iv_beacon = (ImageView) findViewById(R.id.iv_ibeacom_coord);
        iv_location = (ImageView) findViewById(R.id.iv_locationmap);
        iv_about = (ImageView) findViewById(R.id.iv_app_about);

        tv_beacon = (TextView) findViewById(R.id.iv_ibeacomlist_l);
        tv_location = (TextView) findViewById(R.id.iv_locationmap_l);
        tv_about = (TextView) findViewById(R.id.iv_app_about_l);

        left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.mipmap.ic_navigate);
        left_navigate.addView(navigate);
        left_navigate.setOnClickListener(this);
        // Indexes 0, 1 and 2 here are the values switchTab, resetTabBtn and onClick use.
        fragments.put(0, CompassFragment.newInstance());
        fragments.put(1, LocationGmapFragment.newInstance());
        fragments.put(2,SettingsFragment.newInstance());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.ll_ibeacon:
                switchTab(0);
                break;
            case R.id.ll_location:
                switchTab(1);
                break;
            case R.id.ll_settings:
                switchTab(2);
                break;
            case R.id.fl_left_btn:
                navi();
                break;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Only a SETTINGS URI has an action here; COMPASS, LOCATION and unmatched URIs fall
        // through.
        int match = fragmentUriMatcher.match(uri);
        switch (match){
            case SETTINGS:
                deleteBeacon();
                break;
        }
    }

    /**
     * Asks the service to disconnect the locator; only when disconnected() returns true does it
     * broadcast the deletion and go back to the connect screen.
     */
    void deleteBeacon(){
        try{
            IBeaconApp beaconApp = getStub();
            if(beaconApp!=null&&beaconApp.disconnected()){
                sendBroadcast(new Intent(LocatorConstant.IBEACON_DELETED_TAG));
                Utils.entry(this,ConnectAutoLocatorActivity.class);
                finish();
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Wraps the raw binder in the AIDL proxy, then broadcasts TABHOST_BLE_SERVICE_CONNECT, which
     * mReceiver turns into a navi_update now that locator info can be read.
     */
    @Override
    public void onConnected(IBinder localBinder) {
        if(localBinder!=null){
            stub = IBeaconApp.Stub.asInterface(localBinder);
            sendBroadcast(new Intent(LocatorConstant.TABHOST_BLE_SERVICE_CONNECT));
        }
    }

    @Override
    public void onDisconnected(ComponentName className) {
        stub =null;
    }

    public IBeaconApp getStub(){
        return this.stub;
    }

    //check bluetooth is support
    private void initBluetooth() throws  Exception{
        // Each of the three checks shows the same toast and throws BLE_NOT_SUPPORT, which onCreate
        // catches.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
            throw new Exception(LocatorConstant.BLE_NOT_SUPPORT);
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null){
            Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
            throw new Exception(LocatorConstant.BLE_NOT_SUPPORT);
        }
        adapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth adapter is supported
        if (adapter == null) {
            Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
            throw new Exception(LocatorConstant.BLE_NOT_SUPPORT);
        }
        // Registered only after all checks pass, which is why onDestroy unregisters it only when
        // adapter is non-null.
        registerReceiver(mReceiver, buildBluetoothEventFilter());
    }


    /**
     * Combines the system Bluetooth state action with the app's own beacon, location,
     * service-bound and alarm actions so that one receiver handles them all.
     */
    private static IntentFilter buildBluetoothEventFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        //BLE Bluetooth Status
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocatorConstant.IBEACON_CONNECTED_TAG);
        intentFilter.addAction(LocatorConstant.IBEACON_DISCONNECTED_TAG);
        intentFilter.addAction(LocatorConstant.IBEACON_LOCATION_TAG);
        intentFilter.addAction(LocatorConstant.TABHOST_BLE_SERVICE_CONNECT);
        intentFilter.addAction(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI);
        return intentFilter;
    }


    /**
     * Handles each action on the main thread; Bluetooth state changes other than STATE_OFF are
     * ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //Bluetooth status
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // On STATE_OFF the navigation button is refreshed only while resumed, but
                // requestPermission runs regardless and may close this screen.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state){
                    case BluetoothAdapter.STATE_OFF:
                        if (running) {
                            navi_update();
                        }
                        requestPermission();
                        break;
                }
            }else if (LocatorConstant.IBEACON_CONNECTED_TAG.equals(action)) {
                // A connect event first broadcasts IBEACON_DELETED_TAG, then refreshes the compass
                // tab and the navigation button.
                sendBroadcast(new Intent(LocatorConstant.IBEACON_DELETED_TAG));
                procBleConnect();
                navi_update();
            }else if(LocatorConstant.IBEACON_DISCONNECTED_TAG.equals(action)){
                procBleDisconnect();
                navi_update();
            }else if(LocatorConstant.IBEACON_LOCATION_TAG.equals(action)){
                procLocation(intent.getExtras());
            }else if(LocatorConstant.TABHOST_BLE_SERVICE_CONNECT.equals(action)){
                navi_update();
            }else if(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI.equals(action)){
                promptAlarm();
            }
        }
    };

    //request permission
    private void requestPermission() {

        // Acts when Bluetooth is present but disabled, or when the GPS provider is off; with no
        // adapter only GPS is checked.
        if ((adapter != null && !adapter.isEnabled()) || !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AutoApp app = (AutoApp)getApplication();
            // In both branches this screen finishes; only when the app's isPrompt flag is false is
            // RequestActivity opened with REQUEST set to 1, after an optional notification if the
            // locator's notify switch is on.
            if (!app.isPrompt()) {
                LocatorInfo info = getLocatorInfo();
                if (info != null && info.isNotify_switch()) {
                    AlertNotification.notify(this, getString(R.string.app_name), getString(R.string.app_need_turn_on_gps),"",0);
                }
                Intent intent = new Intent();
                intent.putExtra(LocatorConstant.REQUEST, 1);
                Utils.entry(this, RequestActivity.class, intent);
                finish();
            }else{
                finish();
            }
        }
    }

    protected void gpsstart() {

        // Watches the secure setting that lists allowed location providers; false means changes
        // under descendant URIs are not reported.
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, mGpsMonitor);
    }

    protected void gpsstop() {
        getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    /*
     * LOCATION GPS MONITOR
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A null handler was given to the observer, so onChange can run off the main thread;
            // posting GPS_WATCHDOG to mHandler moves requestPermission back onto the thread that
            // created the activity.
            boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                if (running) {
                    mHandler.obtainMessage(GPS_WATCHDOG).sendToTarget();
                }
            }
        }
    };

    /**
     * Created with the activity, so it runs handleMessage on the main thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case GPS_WATCHDOG:
                    requestPermission();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the compass fragment, and only while tab 0 is selected; on
        // other tabs they are dropped.
        switch (getTab_select_index()){
            case 0:
                fragments.get(0).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean scanning() {
        try {
            IBeaconApp app = getStub();
            app.startScan();
            return true;
        }catch (RemoteException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    void procBleConnect(){

        switch (getTab_select_index()){
            case 0:
                CompassFragment cf= (CompassFragment)fragments.get(0);
                cf.updatedata();
                break;
        }
    }

    void procBleDisconnect(){
        switch (getTab_select_index()){
            case 0:
                CompassFragment cf= (CompassFragment)fragments.get(0);
                cf.updatedata();
                break;
        }
    }

    void procLocation(Bundle bundle){
        switch (getTab_select_index()){
            case 0:
                ((CompassFragment)fragments.get(0)).updateLocation(bundle);
                break;
        }
    }

    private void acquireWakeLock() {
        if (mWakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
            mWakelock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
            mWakelock = null;
        }
    }

    /**
     * Fills a fresh LocatorInfo over the service binder; returns null when the stub is missing,
     * when getLocatorInfo returns false or when the call throws.
     */
    public LocatorInfo getLocatorInfo(){
        LocatorInfo info =null;
        if(getStub()!=null){
            info = new LocatorInfo();
            try {
                if (!getStub().getLocatorInfo(info)) {
                    info = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                info = null;
            } catch (Exception e) {
                e.printStackTrace();
                info = null;
            }
        }
        return info;
    }

    /**
     * Returns true only when the stub exists and setLocatorInfo reports success; exceptions are
     * logged and give false.
     */
    public boolean updateLocatorInfo(LocatorInfo info){
        boolean status = false;
        if(getStub()!=null){
            try {
                if (getStub().setLocatorInfo(info)) {
                    status = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }


    /**
     * Without Google Maps, offers the install dialog; otherwise opens Google Maps navigation to
     * the locator's position, and does nothing while locator info is unavailable.
     */
    private void navi(){
        if (!isGoogleMapsInstalled()) {
            checkGoogleMapInstalled();
        }else{
            LocatorInfo info = getLocatorInfo();
            if(info!=null) {
                // The destination is "lat,lng" followed by "&mode=w" (walking); with lat 1.5 and
                // lng 2.5 the URI becomes google.navigation:q=1.5,2.5&mode=w.
                StringBuffer stringBuffer = new StringBuffer("google.navigation:q=");
                // The stored lat and lng are used only when the locator is offline and isLocator
                // is true; both other cases use the now coordinates.
                if (info.isOnline()){
                    stringBuffer.append(info.getNow_lat())
                            .append(",")
                            .append(info.getNow_lng())
                            .append("&mode=w");

                } else if (info.isLocator()) {
                    stringBuffer.append(info.getLat())
                            .append(",")
                            .append(info.getLng())
                            .append("&mode=w");
                } else{
                    stringBuffer.append(info.getNow_lat())
                            .append(",")
                            .append(info.getNow_lng())
                            .append("&mode=w");
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()));
                i.setPackage(LocatorConstant.GOOGLE_MAP_PACKAGE);
                startActivity(i);
            }
        }

    }

    private boolean isGoogleMapsInstalled(){
        boolean installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // the only way this returns false.
            getPackageManager().getApplicationInfo(LocatorConstant.GOOGLE_MAP_PACKAGE, 0 );
            installed = true;
        }
        catch(PackageManager.NameNotFoundException e )
        {
            installed = false;
        }
        return installed;
    }

    /**
     * Checks again before building the dialog; the dialog cannot be cancelled and offers only the
     * install button, which opens GOOGLE_MAP_URI.
     */
    public void checkGoogleMapInstalled(){
        boolean installed = isGoogleMapsInstalled();
        if(!installed)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.my_alert_dialog_theme);
            builder.setMessage(getString(R.string.compass_navi_google_map_install_tips));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.compass_navi_google_map_install),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocatorConstant.GOOGLE_MAP_URI));
                            startActivity(intent);
                        }
                    });
            AlertDialog gps = builder.create();
            gps.show();
        }
    }


    private void promptAlarm(){
        // A second alarm broadcast while the dialog is still up is ignored.
        if (dialog==null) {
            LocatorInfo info = getLocatorInfo();
            // The alarm is shown only while locator info is available and the locator is offline.
            if(info!=null&&!info.isOnline()) {
                dialog = new AlertDialog.Builder(this, R.style.my_alert_dialog_theme);
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.compass_parked_alarm_title));
                dialog.setMessage(getString(R.string.compass_parked_alarm_content));
                dialog.setNeutralButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Pressing OK broadcasts ALARM_BROADCAST_URI with its key set to false and
                        // clears dialog so that later alarms can be shown.
                        Intent it = new Intent(LocatorConstant.ALARM_BROADCAST_URI);
                        it.putExtra(LocatorConstant.ALARM_BROADCAST_KEY, false);
                        sendBroadcast(it);
                        dialog = null;
                    }
                });
                dialog.show();
            }
        }

    }


}
