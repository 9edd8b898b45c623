/*
 * Wraps one ServiceConnection for a screen: bindService binds with BIND_AUTO_CREATE and records
 * whether the bind succeeded, and unbindService unbinds only in that case, so calling it without a
 * successful bind, or twice, does nothing. Connection callbacks go to the IUserEvent given to
 * setEvent and are dropped while none is set, so set it before binding to see the first
 * onConnected. startService is separate from binding.
 */
package com.zalsano.autolocator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts and binds a service for a screen, and hands the connection events to it.
 */
public class ServiceAttachManager {

    public interface IUserEvent {
        void onConnected(IBinder localBinder);

        void onDisconnected(ComponentName className);
    }

    private Context ctx;
    private IUserEvent event;
    private boolean bound = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (event != null) {
                event.onConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (event != null) {
                event.onDisconnected(name);
            }
        }
    };

    public ServiceAttachManager(Context ctx) {
        this.ctx = ctx;
    }

    public void setEvent(IUserEvent event) {
        this.event = event;
    }

    public void startService(Class<?> cls) {
        ctx.startService(new Intent(ctx, cls));
    }

    public void bindService(Class<?> cls) {
        // bindService returns false when the service cannot be found or bound, and then there is
        // nothing to unbind.
        bound = ctx.bindService(new Intent(ctx, cls), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        if (bound) {
            ctx.unbindService(connection);
            bound = false;
        }
    }
}
