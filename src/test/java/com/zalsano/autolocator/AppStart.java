/*
 * A smoke run that starts the app the way the launcher would and prints what appears, with no
 * assertions. It enables BLE and registers BeaconService's binder for bindService. It then builds
 * whichever activity the manifest's launcher intent names and prints the application class, the
 * first screen's title and the next started activity, if any. Unlike AppHarness, it neither resets
 * Persist nor reserves free ports.
 */
package com.zalsano.autolocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalsano.autolocator.pm.R;
import com.zalsano.autolocator.utils.LocatorConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, the host: AutoApp, the launcher activity from the manifest's
 * launcher intent, BeaconService started and bound. Prints the first screen and the next one.
 * Run by name: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The validation and update addresses point at the local machine, and this test starts no
        // server on them.
        LocatorConstant.VALID_ADDRESS = "127.0.0.1";
        LocatorConstant.AUTO_LOCATOR_UPDATE_URL = "http://127.0.0.1:38009/update";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        BeaconService service = Robolectric.setupService(BeaconService.class);
        Intent bind = new Intent(app, BeaconService.class);
        // Registered before the activity is built, so the activity's bindService connects to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), service.onBind(bind));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work so that any activity started during setup is recorded before the
        // printing begins.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("application: " + app.getClass().getName());
        System.out.println("first screen: " + first.getClass().getSimpleName() + ", title \""
                + ((TextView) first.findViewById(R.id.tv_center_title)).getText() + "\"");
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        // Destroys the service at the end, so its background work is torn down before the next
        // test.
        service.onDestroy();
    }
}
