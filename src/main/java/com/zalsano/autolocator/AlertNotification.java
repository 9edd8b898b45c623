/*
 * Builds and posts one high-importance, auto-cancelling notification whose tap brings
 * MainTabActivity to the front. The caller picks the id, and posting again with the same id
 * replaces the earlier notification. On API 26 and later a notification must name an existing
 * channel, so the channel is registered on every call before the builder is made.
 */
package com.zalsano.autolocator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalsano.autolocator.pm.R;

/**
 * Posts a notification that opens MainTabActivity.
 */
public class AlertNotification {

    private static final String CHANNEL_ID = "autolocator";

    public static void notify(Context ctx, String title, String text, String ticker, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(ctx, MainTabActivity.class);
        // CLEAR_TOP removes any activities above an existing MainTabActivity, and NEW_TASK lets
        // ctx be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT keep a single PendingIntent that each call
        // refreshes; FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pending = PendingIntent.getActivity(ctx, 0, intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Registering an id that already exists does not fail, so repeating this on every call
            // is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(pending)
                .setAutoCancel(true);
        nm.notify(id, builder.build());
    }
}
