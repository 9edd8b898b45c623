/*
 * Hosts one RemoteBeaconProvider for the service's lifetime: it is created and set up in onCreate,
 * returned as the binder to every client, and cleaned up in onDestroy. START_STICKY asks the
 * system to recreate the service after it has been killed.
 */
package com.zalsano.autolocator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the RemoteBeaconProvider, which tracks the locator in the background.
 */
public class BeaconService extends Service {

    private RemoteBeaconProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        provider = new RemoteBeaconProvider(this);
        provider.setup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return provider;
    }

    @Override
    public void onDestroy() {
        provider.cleanup();
        super.onDestroy();
    }
}
