/*
 * Shows the subscribers of each escalation step of a Hermes service team, named by the
 * "ServiceTeamHermes" intent extra, as a simple text list. onCreate sets the layout, caches the
 * header and stops the acoustic signal. onResume caches the progress views, clears isSending and
 * calls refreshView, which reads the team name, sets the header and rebuilds the list through
 * updateListView. isSending is only ever set to false, so the progress bar and information text
 * stay hidden.
 */
package de.ixmeTor.ACCApp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.notification.UserInformer;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermes;

public class ServiceTeamDetailsHermesActivity extends BaseListActivity {
	private static final String SERVICE_TEAM_DETAILS_HERMES_ACTIVITY = "ServiceTeamDetailsHermesActivity";
	private ArrayAdapter<String> adapter;
	private String serviceTeamName;
	private TextView headerText;
	private TextView userInformationTextView;
	private ProgressBar progressBar;
	private Boolean isSending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logInfo("onCreate", "started");
		setContentView(R.layout.service_team_details_hermes);
		headerText = (TextView) findViewById(R.id.textHeader);
		// Stop the signal
		UserInformer.stopAcusticSignal(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		progressBar = (ProgressBar) findViewById(R.id.progressBarMessageWait);
		userInformationTextView = (TextView) findViewById(R.id.informationField);
		isSending = false;
		refreshView();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void logInfo(String methodName, String message) {
		ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		logger.Log(eLogSeverity.INFO, SERVICE_TEAM_DETAILS_HERMES_ACTIVITY,
				methodName, message);
	}

	private void refreshView() {
		logInfo("refreshView()", "started");
		// The team name is read from the intent extras on every refresh, so the extras must be
		// present.
		serviceTeamName = getIntent().getExtras().getString("ServiceTeamHermes");
		headerText.setText(serviceTeamName);
		updateListView();
		if (isSending) {
			userInformationTextView.setText(R.string.messageWaitWhileSending);
			userInformationTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			userInformationTextView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
		logInfo("refreshView()", "finished");
	}
	
	private String getSubscriberName() {
		// Reads the "ServiceTeamHermes" preferences file in private mode and falls back to the
		// hermesUsernameUnknown string when no name is stored.
		SharedPreferences sharedSettings = getSharedPreferences("ServiceTeamHermes", 0);
		return sharedSettings.getString("SubscriberName", getResources().getString(R.string.hermesUsernameUnknown));
	}

	private void updateListView() {
		// The team is loaded by its name and the subscriber name; each escalation step string
		// becomes one row shown in text1 of simple_list_item_1.
		ServiceTeamHermes serviceTeam = DataAccessFactory.getDataAccess()
				.getServiceTeamHermes(getApplicationContext(),
						serviceTeamName, getSubscriberName());
		String[] eskalationStages = serviceTeam
				.getAllEscalationStepSubscribers();
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				eskalationStages);
		
		this.setListAdapter(adapter);
	}

}
