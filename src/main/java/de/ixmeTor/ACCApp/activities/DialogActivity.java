/*
 * Activity-based dialog. Callers put a title and a message into the starting intent under
 * BUNDLE_TITLE and BUNDLE_MESSAGE, and onCreate copies them into the dialog layout. The OK button
 * is routed to this activity as its click listener, and a click finishes the activity.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;

/**
 * Shows the title and message given as extras, with an OK button that closes it.
 */
public class DialogActivity extends Activity implements View.OnClickListener {

	/**
	 * These are the extra keys that callers must use when they start this activity; onCreate reads
	 * both of them from the intent.
	 */
	public static final String BUNDLE_TITLE = "bundleDialogTitle";
	public static final String BUNDLE_MESSAGE = "bundleDialogMessage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);

		((TextView) findViewById(R.id.dialogTitle)).setText(getIntent().getStringExtra(BUNDLE_TITLE));
		((TextView) findViewById(R.id.dialogMessage)).setText(getIntent().getStringExtra(BUNDLE_MESSAGE));
		findViewById(R.id.dialogOK).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button registers this listener, so any click that arrives here ends the
		// dialog.
		finish();
	}
}
