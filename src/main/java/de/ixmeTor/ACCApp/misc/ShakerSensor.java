/*
 * Singleton that listens to the accelerometer and turns shakes into broadcasts with action
 * ACTION_SHAKE. Four initiators (deadMan, test, deadmanTest, message) each start and stop
 * listening with their own flag. The sensor stays registered while any flag is set.
 * onSensorChanged samples at most every 250 ms and derives an x and a y force from the change
 * since the last sample. It compares them with thresholds read from shared preferences and sends
 * broadcasts tagged with the initiator as destination. Every initiator except deadMan stops its
 * own listening once its result is sent.
 */
package de.ixmeTor.ACCApp.misc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eShakeDirection;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class ShakerSensor implements  SensorEventListener {
    public static final String ACTION_SHAKE = "ACC.MobileGUI.Shake";
    public static final String INTENT_KEY_SHAKE_DIRECTION = "keyShakeDirection";
    public static final String INTENT_KEY_MESSAGE_ID = "keyMessageID";
    public static final String INTENT_KEY_SHAKE_DESTINATION = "keyShakeResultDestination";

    private static ShakerSensor instance;

    /**
     * The context is used only on the first call; later calls return the existing instance, and
     * startShaker replaces the stored context.
     */
    public static ShakerSensor GetInstance (Context context) {
        if (instance == null) {
            instance = new ShakerSensor(context);
        }
        return instance;
    }

    private ShakerSensor(Context con)
    {
        context = con;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        messageID = null;
    }

    private static String SHAKER_SENSOR_CLASS = "Shaker Sensor Class";

    /**
     * Starts at -1, so the first event is always sampled; its time difference is huge and its
     * force near zero.
     */
    private long lastUpdate = -1;
    private float currentX,currentY, currentForcePos, currentForceNeg, lastX, lastY;
    /**
     * Starting values only; each sampled event overwrites all three thresholds from preferences
     * before they are compared.
     */
    private int forceThresholdPos = 700;
    private int forceThresholdNeg = 700;
    private int forceThresholdDeadman = 700;
    private boolean shakeDetected = false;
    private boolean deadManListening = false;
    private boolean testListening = false;
    private boolean deadmanTestListening = false;
    private boolean messageListening = false;
    /**
     * Set on a deadman refresh and cleared by a 3-second timer in broadcastShake.
     */
    private boolean deadManWait = false;

    private Context context;
    private SensorManager sensorManager;
    private Long messageID;

    /**
     * The id is stored before listening starts, so a later acknowledgement broadcast can carry it.
     */
    public void startShaker(Context con, Long messageID)
    {
        log(eLogSeverity.INFO, "startShaker", "Initiated by "+eShakeInitiator.message + " with messageID " + messageID);
        this.messageID = messageID;
        startShaker(con, eShakeInitiator.message);
    }

    public void startShaker(Context con, eShakeInitiator shakeInitiator) {
        log(eLogSeverity.INFO, "startShaker", "Initiated by " + shakeInitiator);
        this.context = con;
        switch (shakeInitiator)
        {
            case deadMan:
                deadManListening = true;
                break;
            case test:
                testListening = true;
                break;
            case deadmanTest:
                deadmanTestListening = true;
                break;
            case message:
                messageListening = true;
                break;
            default:
                break;
        }

        // Fetched again on each start because stopShaker sets sensorManager to null when the last
        // listener stops.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }


    public void stopShaker(eShakeInitiator shakeInitiator)
    {
        log(eLogSeverity.INFO, "stopShaker", "Initiated by " + shakeInitiator);

        switch(shakeInitiator)
        {
            case deadMan:
                deadManListening = false;
                break;
            case test:
                testListening = false;
                break;
            case deadmanTest:
                deadmanTestListening = false;
                break;
            case message:
                messageID = null;
                messageListening = false;
                break;
            default:
                break;
        }

        if(sensorManager != null) {
            // Unregisters only when no initiator is still listening. Stopping "test" while
            // "deadMan" listens just clears the test flag.
            if (!messageListening && !deadManListening && !testListening && !deadmanTestListening) {
                sensorManager.unregisterListener(this);
                sensorManager = null;
                log(eLogSeverity.INFO, "stopShaker", "Shake sensor stopped!");
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    public void onSensorChanged(SensorEvent event)
    {
        // X and y values are read below, so events with fewer than three axes are ignored.
        if (event.values.length < 3) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Throttles processing to samples more than 250 ms apart; events in between do not update
        // lastX or lastY.
        if ((currentTime - lastUpdate) > 250) {

            long diffTime = (currentTime - lastUpdate);
            lastUpdate = currentTime;

            currentX = event.values[0];
            currentY = event.values[1];

            // Force is the axis change per millisecond scaled by 10000. For example, a y change of
            // 2.5 over 250 ms gives 2.5 / 250 * 10000 = 100.
            currentForcePos = Math.abs(currentY - lastY) / diffTime * 10000;
            currentForceNeg = Math.abs(currentX - lastX) / diffTime * 10000;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Sensitivity preferences default to 50, which gives a threshold of 1000.
            forceThresholdPos = prefs.getInt("pref_shake_sensitivity_direction_y", 50) * 20;
            forceThresholdNeg = prefs.getInt("pref_shake_sensitivity_direction_x", 50) * 20;
            forceThresholdDeadman = prefs.getInt("pref_shake_deadman_sensitivity", 50) * 20;

            Log.i("Threshold", "X: " + forceThresholdNeg + " Y: " + forceThresholdPos);
            Log.i("Deadman threshold", "X/Y: "+ forceThresholdDeadman);
            Log.i("Current Force", "X: " + currentForceNeg + " Y: " + currentForcePos);

            // One Intent is shared by every broadcast from this sample, so extras put on it
            // earlier stay on it for later sends.
            Intent broadcast = new Intent(ACTION_SHAKE);
            if(shakeDetected == false){
                // The deadman check uses one threshold for both axes and runs before the
                // directional check, so one shake can trigger both.
                if((currentForcePos > forceThresholdDeadman) || (currentForceNeg > forceThresholdDeadman)){
                    log(eLogSeverity.INFO, "onSensorChanged", "Deadman force threshold exceeded!");
                    shakeDetected = true;
                    if(deadmanTestListening){
                        log(eLogSeverity.INFO, "onSensorChanged", "Sent as deadman test result");
                        broadcastShake(eShakeInitiator.deadmanTest, true, broadcast);
                    }
                    if(deadManListening){
                        log(eLogSeverity.INFO, "onSensorChanged", "Sent as deadman time refresh");
                        if (!deadManWait)
                            deadManWait = true;
                        // Sent with stopAndSend false, so deadman listening goes on after each
                        // refresh.
                        broadcastShake(eShakeInitiator.deadMan, false, broadcast);
                    }

                    shakeDetected = false;
                }

                if (currentForcePos > forceThresholdPos || currentForceNeg > forceThresholdNeg) {
                    log(eLogSeverity.INFO, "onSensorChanged", "Force threshold exceeded!");

                    shakeDetected = true;

                    if (currentForcePos > forceThresholdPos)
                    {
                        log(eLogSeverity.INFO, "onSensorChanged", "y-shake");
                        // When both axes exceed their thresholds, the x direction overwrites this
                        // extra, but the exactly-one-direction check below then sends nothing.
                        broadcast.putExtra(INTENT_KEY_SHAKE_DIRECTION, eShakeDirection.positive_y);
                    }
                    if (currentForceNeg > forceThresholdNeg )
                    {
                        log(eLogSeverity.INFO, "onSensorChanged", "x-shake");
                        broadcast.putExtra(INTENT_KEY_SHAKE_DIRECTION, eShakeDirection.negative_x);
                    }
                    //Only a shake in exactly one direction counts
                    if( (currentForcePos > forceThresholdPos) ^ (currentForceNeg > forceThresholdNeg))
                    {
                        if (messageListening)
                        {
                            log(eLogSeverity.INFO, "onSensorChanged", "Sent as Acknowledgement");

                            // The id must be read before broadcastShake, because stopShaker for
                            // message sets messageID to null.
                            broadcast.putExtra(INTENT_KEY_MESSAGE_ID, messageID);
                            broadcastShake(eShakeInitiator.message, true, broadcast);
                        }
                        if(testListening)
                        {
                            log(eLogSeverity.INFO, "onSensorChanged", "Sent as test result");

                            broadcastShake(eShakeInitiator.test, true, broadcast);
                        }

                    }

                    shakeDetected = false;
                }
            }
            // Kept as the baseline for the next sampled event's force.
            lastX = currentX;
            lastY = currentY;
        }
    }

    /**
     * With stopAndSend set, the initiator stops listening before the broadcast goes out. The
     * destination extra tells receivers which initiator the shake is for.
     */
    private void broadcastShake(final eShakeInitiator shakeInitiator, boolean stopAndSend, final Intent broadcast) {
        if (stopAndSend) {
            stopShaker(shakeInitiator);
        }

        //Recognize subsequent shakes
        if (deadManWait) {
            // Clears deadManWait after 3 seconds. A new timer starts on every broadcast made while
            // the flag is set, including non-deadman ones.
            new CountDownTimer(3000, 1000){

                @Override
                public void onTick(long secondsUntilFinished) {

                }

                @Override
                public void onFinish() {
                    deadManWait = false;
                }
            }.start();
        }

        if (broadcast != null) {
            broadcast.putExtra(ShakerSensor.INTENT_KEY_SHAKE_DESTINATION, shakeInitiator);
            // Sent through the context from the most recent startShaker call.
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Writes through ACCLogger with this class's tag and the given severity.
     */
    private void log(eLogSeverity severity, String method, String message){
        ACCLogger logger =  ACCLogger.GetInstance(context);
        logger.Log(severity, SHAKER_SENSOR_CLASS, method, message);
    }
    /**
     * Logs at WARNING level with the throwable attached.
     */
    private void log(String method, String message, Throwable ex)
    {
        ACCLogger logger =  ACCLogger.GetInstance(context);
        logger.Log(eLogSeverity.WARNING, SHAKER_SENSOR_CLASS, method, message, ex);
    }
}
