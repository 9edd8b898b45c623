/*
 * Gate screen shown while Bluetooth or GPS is off. It sets AutoApp's prompt flag while it exists
 * and shows a button for each service still off. Both states are checked again on resume, on each
 * Bluetooth state change or GPS broadcast, and on return from the Bluetooth enable request. When
 * both are on it clears the flag, opens MainTabActivity and finishes. The Bluetooth button asks
 * the system to enable the adapter, while the GPS button only opens location settings, where the
 * user must switch it on.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

/**
 * Asks the user to turn on Bluetooth and GPS, and returns to MainTabActivity once both are on.
 */
public class RequestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the Bluetooth enable dialog; onActivityResult rechecks the state for any
     * code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter adapter;
    private LocationManager mLocationManager;
    private View bluetooth, gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ((AutoApp) getApplication()).setPrompt(true);
        ((TextView) findViewById(R.id.tv_center_title)).setText(getString(R.string.app_name));
        // getAdapter gives null on a device without Bluetooth, and update then treats Bluetooth as
        // off.
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        bluetooth = findViewById(R.id.bt_request_bluetooth);
        gps = findViewById(R.id.bt_request_gps);
        bluetooth.setOnClickListener(this);
        gps.setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocatorConstant.GPS_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        ((AutoApp) getApplication()).setPrompt(false);
    }

    private void update() {
        boolean bluetoothOn = adapter != null && adapter.isEnabled();
        boolean gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (bluetoothOn && gpsOn) {
            // update can run several times in a row, from onResume and from broadcasts; this guard
            // keeps MainTabActivity from being started twice.
            if (!isFinishing()) {
                ((AutoApp) getApplication()).setPrompt(false);
                Utils.entry(this, MainTabActivity.class);
                finish();
            }
            return;
        }
        // Only the buttons for services still off stay visible, e.g. Bluetooth on and GPS off
        // hides the Bluetooth button and shows the GPS one.
        bluetooth.setVisibility(bluetoothOn ? View.GONE : View.VISIBLE);
        gps.setVisibility(gpsOn ? View.GONE : View.VISIBLE);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is not checked: any registered broadcast just rereads both states.
            update();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_request_bluetooth:
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                break;
            case R.id.bt_request_gps:
                // No result is awaited here; returning from settings triggers onResume, which
                // rechecks.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, and the adapter is read directly, so a refused request
        // simply leaves the button shown.
        update();
    }
}
