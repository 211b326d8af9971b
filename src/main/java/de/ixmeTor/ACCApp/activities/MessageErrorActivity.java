/*
 * Shows an error screen with a back button and a menu button. The text depends on the intent
 * extras: sending a message failed, or the logger could not start. Back finishes the screen, and
 * Menu opens MenuActivity on top of it.
 */
package de.ixmeTor.ACCApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class MessageErrorActivity extends BaseActivity implements
		View.OnClickListener {

	private Button backButton;
	private Button menuButton;
	private static final String MESSAGE_ERROR_ACTIVITY = "MessageErrorActivity";
	private static final String LOGGER_START_ERROR = "LoggerStartError";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log(eLogSeverity.INFO, "onCreate()", "");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_error);
		
		// No extras at all means a send failure. Extras with "LoggerStartError" true mean a logger
		// failure. Extras without that flag leave the layout's default text.
		Bundle extras = getIntent().getExtras();
		
		TextView message = (TextView) findViewById(R.id.messageErrorTextView);	
		
		if(extras != null)
		{
			if(extras.getBoolean(LOGGER_START_ERROR)){
				message.setText(R.string.messageLoggerStartFailed);
				log(eLogSeverity.INFO, "onCreate()", "Logger could not start");
			}
		}
		else
		{
			message.setText(R.string.messageSendFailed);
			log(eLogSeverity.INFO, "onCreate()", "Message could not be sent");
		}
		

		TextView textHeader = (TextView) findViewById(R.id.textHeader);
		textHeader.setText(R.string.headerError);
		
		
		backButton = (Button) findViewById(R.id.messageErrorButtonBack);
		menuButton = (Button) findViewById(R.id.messageErrorButtonMenu);

		backButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both checks run for every click, but a view id matches at most one button.
		if(v.getId() == R.id.messageErrorButtonBack)
		{
			finish();
		}
		if(v.getId() == R.id.messageErrorButtonMenu)
		{

			// Intent welches das Menue startet
			Intent startMenuIntent = new Intent(this.getApplicationContext(),
					MenuActivity.class);
			startActivity(startMenuIntent);
		}
	}
	
	/**
	 * Logs at WARNING level with the throwable attached, tagged with this activity's name.
	 */
	private void log(String methodName, String message, Throwable e){
		ACCLogger logger = ACCLogger.GetInstance(MessageErrorActivity.this);
		logger.Log(eLogSeverity.WARNING, MESSAGE_ERROR_ACTIVITY, methodName, message, e);
	}
	
	private void log(eLogSeverity severity, String methodName, String message){
		ACCLogger.GetInstance(this).Log(severity, MESSAGE_ERROR_ACTIVITY, methodName, message);
	}
}
