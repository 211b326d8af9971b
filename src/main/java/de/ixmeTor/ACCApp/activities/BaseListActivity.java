/*
 * Base class for list screens. Each time a screen built on it returns to the front, it silences
 * the app's acoustic signal. Its option menu is inflated from option_menu, and selecting the menu
 * item opens MenuActivity, while every other item falls through to ListActivity.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.notification.UserInformer;

/**
 * The ListActivity twin of BaseActivity: stops the acoustic signal on resume and offers the
 * option menu with the Menu item.
 */
public class BaseListActivity extends ListActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// This runs after super.onResume on every return to the screen, so a signal that started
		// while the screen was hidden stops once the screen is visible again.
		UserInformer.stopAcusticSignal(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.optionMenuItemMenu) {
			startActivity(new Intent(this, MenuActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
