/*
 * Base for activities that stops the acoustic signal whenever the activity comes back to the
 * foreground. It also adds an options menu whose handled item opens MenuActivity.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.notification.UserInformer;

public class BaseActivity extends Activity  {

    @Override
    protected void onResume() {
        super.onResume();

        UserInformer.stopAcusticSignal(this);
    }

    /**
     * Overload for subclasses that have a message id. It calls Activity.onResume directly, so the
     * stop without an id in the override above does not run.
     */
    protected void onResume(long msgID) {
        super.onResume();

        UserInformer.stopAcusticSignal(this,msgID);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.optionMenuItemMenu:
	        	Intent menuIntent = new Intent(this, MenuActivity.class);
	        	startActivity(menuIntent);
	            result = true;
	            break;
            default:
	            // Any other menu item gets Activity's default handling.
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return result;
	}
}
