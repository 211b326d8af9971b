/*
 * Simulates a shake: x or y builds a rest reading and a jolt on that axis, and shake hands each
 * reading to the accelerometer listeners through Robolectric's SensorManager shadow, then calls
 * Phone.idle once all have been sent.
 */
package de.ixmeTor.ACCApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Shakes the phone: its accelerometer reports a rest and then a jolt along one axis. */
public final class Shake {

    public static void x(float jolt) {
        shake(new float[] { 0, 0, 0 }, new float[] { jolt, 0, 0 });
    }

    public static void y(float jolt) {
        shake(new float[] { 0, 0, 0 }, new float[] { 0, jolt, 0 });
    }

    private static void shake(float[]... samples) {
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] values : samples) {
            // The emulated clock is advanced first, and the timestamp is read from SystemClock
            // right after, so the event timestamps are 300 ms apart; the sleep makes the same time
            // pass for real, and an interrupt fails the test.
            ShadowSystemClock.advanceBy(Duration.ofMillis(300));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        Phone.idle();
    }
}
