package de.ixmeTor.ACCApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does for runs and tests what the phone does and Robolectric leaves out: it builds the activities
 * and services the app asks the system to start, mounts the memory card and gives a build its
 * variation through the package's meta-data before the app reads it.
 */
public final class Phone {

    /** The phone of a demoLeitzach build. */
    public static class DemoLeitzach extends ACCApplication {
        @Override public void onCreate() { variation(this, R.string.variationDemoLeitzach); super.onCreate(); }
    }

    /** The phone of a PswLeitzach build. */
    public static class PswLeitzach extends ACCApplication {
        @Override public void onCreate() { variation(this, R.string.variationPSWLeitzach); super.onCreate(); }
    }

    /** The phone of a Hermes build. */
    public static class Hermes extends ACCApplication {
        @Override public void onCreate() { variation(this, R.string.variationHermes); super.onCreate(); }
    }

    private static void variation(Application app, int variationId) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("accVariation", variationId);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with a memory card and settings saved before, as after the first start. */
    public static void ready() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs().putBoolean("key_settings_available", true).commit();
    }

    public static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the intent names, as the phone would start it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(new Intent(app(), cls));
    }

    /** The next activity the app started, built; null when it started none. */
    public static <T extends Activity> T next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : Phone.<T>open(intent);
    }

    /** Starts each service the app asked for (of the given class, or all when null). */
    public static void runServices(Class<? extends Service> only) {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (only == null || only == cls) {
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The screen's header text, or its title where it has none. */
    public static String header(Activity activity) {
        TextView header = activity.findViewById(R.id.textHeader);
        return header != null ? header.getText().toString() : String.valueOf(activity.getTitle());
    }
}
