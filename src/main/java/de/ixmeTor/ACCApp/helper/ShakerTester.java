/*
 * Runs a one-shot shaker test: startShakerTest registers a receiver for the "ACC.MobileGUI.Shake"
 * broadcast, starts the shared ShakerSensor for this initiator and records the test as started in
 * default shared preferences. When a broadcast tagged with the same initiator arrives, the
 * receiver toasts the shake direction and calls stopShakerTest. That call stops the sensor,
 * unregisters the receiver and clears the started flag. The flag key is chosen by initiator and is
 * written only for test and deadmanTest.
 */
package de.ixmeTor.ACCApp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eShakeDirection;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.misc.ShakerSensor;

public class ShakerTester {

	private eShakeInitiator initiator;
	private Context context;
	private ShakerTestReceiver shakerTestReceiver;

	/**
	 * Creates a shaker test for the given initiator.
	 * @param context
	 * @param initiator
	 */
	public ShakerTester(Context context, eShakeInitiator initiator) {
		this.context = context;
		this.initiator = initiator;
		shakerTestReceiver = new ShakerTestReceiver();
		// Resets the stored flag so a flag left set earlier does not show the test as running
		// before start.
		saveIsTestStarted(false);
	}

	public void startShakerTest() {
		// Registered before the sensor starts, so a result broadcast sent right away is not
		// missed.
		context.registerReceiver(shakerTestReceiver, new IntentFilter("ACC.MobileGUI.Shake"));
		ShakerSensor shakerSensor = ShakerSensor.GetInstance(context);
		shakerSensor.startShaker(context, initiator);
		saveIsTestStarted(true);
	}
	
	public void stopShakerTest() {
		ShakerSensor shakerSensor = ShakerSensor.GetInstance(context);
		shakerSensor.stopShaker(initiator);
		try {
			// A second unregister throws IllegalArgumentException, e.g. when stop is called after
			// the receiver already ended the test.
			context.unregisterReceiver(shakerTestReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.w("stopShakerTest", "Shaker test receiver is already unregistered.", e);
		}
		saveIsTestStarted(false);
	}
	
	private void saveIsTestStarted(boolean isStarted) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Other initiators write no key, so the commit then saves nothing.
		if (initiator == eShakeInitiator.test) {
			editor.putBoolean("shaker_test_started", isStarted);
		}
		else if (initiator == eShakeInitiator.deadmanTest) {
			editor.putBoolean("shaker_deadman_test_started", isStarted);
		}
		editor.commit();
	}
	
	/** Shows the shake result and stops the shaker test.
     */
    private class ShakerTestReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		try {
    			if (intent.getAction().equals("ACC.MobileGUI.Shake")) {
    				eShakeDirection shakeDirection = (eShakeDirection)intent.getSerializableExtra("keyShakeDirection");
    				eShakeInitiator shakeInitiator = (eShakeInitiator)intent.getSerializableExtra("keyShakeResultDestination");
    				// Results for other initiators are ignored, so separate testers do not react
    				// to each other's broadcasts.
    				if (shakeInitiator.equals(initiator)) {
    					// A result with no direction extra is reported with the dead man text.
    					if (shakeDirection == null) {
    						Toast.makeText(context, context.getResources().getString(R.string.shakerTesterDeadman), Toast.LENGTH_SHORT).show();
    					}
    					else if (shakeDirection.equals(eShakeDirection.negative_x)) {
    						Toast.makeText(context, context.getResources().getString(R.string.shakerTesterNegative), Toast.LENGTH_SHORT).show();
    					}
    					else if (shakeDirection.equals(eShakeDirection.positive_y)) {
    						Toast.makeText(context, context.getResources().getString(R.string.shakerTesterPositive), Toast.LENGTH_SHORT).show();
    					}
    					else {
    						Toast.makeText(context, "Undefined shaker result", Toast.LENGTH_SHORT).show();
    					}
    					
    					saveIsTestStarted(false);
    					// Stops the sensor and unregisters this receiver from inside its own
    					// onReceive; it also clears the flag again.
    					stopShakerTest();
    				}
    			}
    		} catch (Exception e) {
    			// Any failure, including a missing initiator extra that makes equals throw, is
    			// shown as a toast; the test then stays registered.
    			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
    		}
    	}
    }
}
