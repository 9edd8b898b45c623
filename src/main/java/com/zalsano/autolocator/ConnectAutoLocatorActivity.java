/*
 * Shows whether a scan for a locator is running and moves on to MainTabActivity once the service
 * reports a connection. onCreate registers a receiver for scan-start, scan-stop and connected
 * broadcasts, then binds BeaconService; when the binder arrives, the IBeaconApp stub starts a scan
 * at once. Tapping the state text starts another scan. The stub is null before connection and
 * after disconnection, and scan does nothing then. onDestroy unregisters the receiver and unbinds.
 */
package com.zalsano.autolocator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

/**
 * Binding screen: scans for a new locator and opens MainTabActivity once one is connected.
 */
public class ConnectAutoLocatorActivity extends AppCompatActivity implements View.OnClickListener,
        ServiceAttachManager.IUserEvent {

    private ServiceAttachManager attach;
    /**
     * Set in onConnected and cleared in onDisconnected; every call on it is guarded by a null
     * check.
     */
    private IBeaconApp stub;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ((TextView) findViewById(R.id.tv_center_title)).setText(getString(R.string.connect_title));
        state = (TextView) findViewById(R.id.tv_connect_state);
        state.setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocatorConstant.IBEACON_SCANNING_START_TAG);
        filter.addAction(LocatorConstant.IBEACON_SCANNING_STOP_TAG);
        filter.addAction(LocatorConstant.IBEACON_CONNECTED_TAG);
        // The receiver is registered before binding, so broadcasts caused by the scan started in
        // onConnected already have a listener.
        registerReceiver(mReceiver, filter);

        attach = new ServiceAttachManager(this);
        attach.setEvent(this);
        attach.bindService(BeaconService.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        attach.unbindService();
    }

    @Override
    public void onConnected(IBinder localBinder) {
        stub = IBeaconApp.Stub.asInterface(localBinder);
        scan();
    }

    @Override
    public void onDisconnected(ComponentName className) {
        stub = null;
    }

    @Override
    public void onClick(View view) {
        scan();
    }

    private void scan() {
        if (stub != null) {
            try {
                stub.startScan();
                // The label is set from isScanning right after startScan, so it shows the
                // service's answer even before any start or stop broadcast arrives.
                showScanning(stub.isScanning());
            } catch (RemoteException e) {
                // A failed remote call is only printed, and the label keeps its previous text.
                e.printStackTrace();
            }
        }
    }

    private void showScanning(boolean scanning) {
        state.setText(getString(scanning ? R.string.connect_scanning : R.string.connect_tap_to_scan));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocatorConstant.IBEACON_SCANNING_START_TAG.equals(action)) {
                showScanning(true);
            } else if (LocatorConstant.IBEACON_SCANNING_STOP_TAG.equals(action)) {
                showScanning(false);
            } else if (LocatorConstant.IBEACON_CONNECTED_TAG.equals(action)) {
                // The main screen opens and this one finishes, so Back does not return here;
                // onDestroy then unregisters the receiver and unbinds.
                Utils.entry(ConnectAutoLocatorActivity.this, MainTabActivity.class);
                finish();
            }
        }
    };
}
