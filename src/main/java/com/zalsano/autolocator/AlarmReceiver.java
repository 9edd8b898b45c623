package com.zalsano.autolocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalsano.autolocator.utils.LocatorConstant;

/**
 * Receives the parking meter alarm from RemoteBeaconProvider and tells the screens.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocatorConstant.ALARM_ACTION.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(LocatorConstant.ALARM_TRIGGLE_BROADCAST_URI));
        }
    }
}
