/*
 * Gives Robolectric tests a device to run the app on. fresh() and ready() reset the static state
 * that would otherwise outlive one test: running services, recorded starts and the app's
 * singletons. runServices() reads the start and stop requests the shadow application recorded and
 * turns them into real service lifecycles, and open() and next() build the activities that intents
 * name. await() repeats runServices() until a condition holds, so work posted from start commands
 * and other threads can finish. The two application subclasses write their variation into the
 * package meta-data in onCreate before calling super.
 */
package de.ixmeTor.ACCApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for runs and tests what the phone does and Robolectric leaves out: it builds the activities
 * and services the app asks the system to start, mounts the memory card and gives a build its
 * variation through the package's meta-data before the app reads it.
 */
public final class Phone {

    /** The phone of a PswLeitzach build. */
    public static class PswLeitzach extends ACCApplication {
        /**
         * The variation goes into the meta-data before super.onCreate(), so ACCApplication's own
         * start-up already finds it.
         */
        @Override public void onCreate() { variation(this, R.string.variationPSWLeitzach); super.onCreate(); }
    }

    /** The phone of a Hermes build. */
    public static class Hermes extends ACCApplication {
        @Override public void onCreate() { variation(this, R.string.variationHermes); super.onCreate(); }
    }

    /**
     * Stores the variation's resource id, not its text, under "accVariation" in the package info
     * Robolectric keeps for the app, where later meta-data reads return it.
     */
    private static void variation(Application app, int variationId) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("accVariation", variationId);
    }

    /**
     * Holds one controller per service class, so repeated starts reach the same instance. An entry
     * leaves when the app stops that service or when fresh() runs.
     */
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /** Each service start the app asked for, in order. */
    public static final List<Intent> serviceStarts = new ArrayList<>();
    /**
     * fresh() never resets this, so start ids keep rising across tests.
     */
    private static int startId;

    /** A new phone: the app's process starts afresh, so its services end and its singletons are gone. */
    public static void fresh() {
        // Services still running from the previous test are destroyed, so none of them lives on
        // into the next one.
        for (ServiceController<?> service : running.values()) {
            try {
                service.destroy();
            } catch (IllegalArgumentException e) {
                // a past test's receivers went with its phone
            }
        }
        running.clear();
        serviceStarts.clear();
        // Each pair is a class under de.ixmeTor.ACCApp and one of its fields. field.set(null,
        // null) needs every field to be static and of a reference type.
        String[][] singletons = { { "communication.common.CommunicationFactory", "smsCommunication" },
                { "communication.common.CommunicationFactory", "tcpCommunication" },
                { "dataaccess.DataAccessFactory", "singleDataAccess" }, { "deadman.DeadMan", "instance" },
                { "misc.ShakerSensor", "instance" }, { "helper.ACCLogger", "instance" },
                { "helper.ACCLogger", "loggingStarted" } };
        try {
            for (String[] singleton : singletons) {
                // Class.forName loads and initialises the class if needed. A renamed class or
                // field ends up at the AssertionError below.
                Field field = Class.forName("de.ixmeTor.ACCApp." + singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test loudly instead of leaving old state behind.
            throw new AssertionError(e);
        }
        // Clears the last SMS the shadow SmsManager recorded, so checks only see what this test
        // sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Marks telephony as present, so FEATURE_TELEPHONY checks succeed on the test device.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // the phone has an accelerometer, and its media files have a length
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // After this, getDefaultSensor(TYPE_ACCELEROMETER) returns a sensor instead of null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every data source reports a duration of 1000 ms and a preparation delay of 0, so the
        // shadow media player can prepare whatever file the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static Application app() {
        // This is the application Robolectric built for the current test, of the class a test's
        // @Config names, if it names one.
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with a memory card and the settings saved before, as after the first start. */
    public static void ready() {
        // Going through fresh() first means ready() also clears every piece of static state.
        fresh();
        // With the card mounted, tests can read files the app writes under
        // getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With readAgain false, the XML defaults are written only for keys that are not stored
        // yet.
        PreferenceManager.setDefaultValues(app(), R.xml.preferences, false);
        prefs().putBoolean("key_settings_available", true).commit();
    }

    public static android.content.SharedPreferences.Editor prefs() {
        // Callers must call commit(). It writes synchronously, so the values are visible on the
        // next line.
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    public static void idle() {
        // Runs every task due on the main looper, including tasks those tasks post. Delayed tasks
        // whose time has not come stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the intent names, as the phone would start it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // Needs an explicit component, as new Intent(context, cls) sets. For an implicit
            // intent getComponent() is null and this line throws.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible, so its views
            // are inflated when it is returned.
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
        // getNextStartedActivity removes the intent from the queue, so two calls build two
        // different starts.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : Phone.<T>open(intent);
    }

    /** Delivers the app's service starts and stops to the services, as the phone does. */
    public static void runServices() {
        // Idling first lets tasks on the main looper record their starts and stops before the
        // queues are read.
        idle();
        // Every queued stop is handled before any start. A stop for a service with no controller
        // is dropped.
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            ServiceController<?> service = running.remove(serviceClass(intent));
            if (service != null) {
                service.destroy();
            }
        }
        // Every start is added to serviceStarts, even for a service that is already running.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            serviceStarts.add(intent);
            Class<? extends Service> cls = serviceClass(intent);
            ServiceController<?> service = running.get(cls);
            if (service == null) {
                // create() runs onCreate once, with the first intent; later starts reuse this
                // controller.
                service = Robolectric.buildService(cls, intent).create();
                running.put(cls, service);
            }
            // withIntent sets the intent that onStartCommand receives. The flags are 0, and the
            // start id comes from the shared counter.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling again lets work the start commands posted run before the caller checks anything.
        idle();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // asSubclass throws ClassCastException when the named class is not a Service.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the phone run (main looper, services) until the condition holds; false after 10 s. */
    public static boolean await(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10000 ms from now. A condition that holds in the first
        // round returns true without any sleep.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The pause gives other threads time to post their results before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    public static String setting(String key) {
        // A missing key reads as "". A value stored under another type makes getString throw
        // ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, "");
    }

    /** The notification the app posted under the id, null when there is none. */
    public static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the id up in the shadow manager.
        return shadowOf(nm).getNotification(id);
    }

    /** Presses the positive button of the dialog on screen. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // performClick runs the listener at once; idling then runs what it posted. The latest
        // dialog must be an AlertDialog, or the cast above fails.
        idle();
    }

    /** Whether the app asked to start the service. */
    public static boolean started(Class<? extends Service> cls) {
        // Covers every start since the last fresh(). A later stop does not remove an entry.
        return serviceStarts.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(cls.getName()));
    }

    /** How many receivers of the class, by its simple name, the app has registered. */
    public static long receivers(String simpleName) {
        // Anonymous receivers have an empty simple name and never match. Equal simple names from
        // different packages are all counted.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getSimpleName().equals(simpleName)).count();
    }

    /** The screen's header text, or its title where it has none. */
    public static String header(Activity activity) {
        TextView header = activity.findViewById(R.id.textHeader);
        // String.valueOf turns a null title into "null".
        return header != null ? header.getText().toString() : String.valueOf(activity.getTitle());
    }
}
