/*
 * Starts the app the way the launcher does and collects every screen it reaches. launch resets the
 * phone, marks external storage as mounted, and resolves and opens the package's MAIN/LAUNCHER
 * activity. It then waits for the splash to start the next screen and takes the started screens
 * one by one until Phone.next returns null. The start test prints each screen's class and
 * Phone.header, and the other tests reuse launch.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches the MAIN/LAUNCHER activity as the phone does, lets the splash finish,
 * builds each screen the app then starts and prints it. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the app from the launcher and returns the screens it reaches, in order. */
    public static List<Activity> launch() {
        Phone.fresh();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Phone.app().getPackageName());
        // Resolving through the package manager takes the launcher activity from the manifest, so
        // the test follows whatever the manifest declares.
        ResolveInfo launcher = Phone.app().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        List<Activity> screens = new ArrayList<>();
        Activity splash = Phone.open(main);
        screens.add(splash);
        // The result of the wait is not checked: if the splash starts nothing, the list holds only
        // the splash.
        Phone.await(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null);
        for (Activity screen; (screen = Phone.next()) != null; ) {
            screens.add(screen);
        }
        return screens;
    }

    @Test
    public void start() {
        List<Activity> screens = launch();
        for (Activity screen : screens) {
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + Phone.header(screen));
        }
        assertNotNull(screens.get(screens.size() - 1));
    }
}
