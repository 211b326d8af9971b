/*
 * Shows the members of one service team, named by the "ServiceUnitID" intent extra, and lets the
 * configured subscriber change their own status. onResume registers standby listeners on the TCP
 * and SMS communications, resolves the header name and the subscriber id through the data access
 * mappings, loads the team into the list and clears isSending. Picking a status menu item sets
 * isSending, refreshes the view to show the progress bar and sends the request over TCP.
 * onStandbySent or onNewStandbyData then clears isSending and refreshes again.
 * onPrepareOptionsMenu hides status items while sending or depending on the subscriber's role.
 */
package de.ixmeTor.ACCApp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.IStandbyEventListener;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMappingType;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.enums.eStatusType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.notification.UserInformer;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeam;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamDetailsAdapter;
import de.ixmeTor.ACCApp.subscriber.Subscriber;

import java.util.Arrays;

public class ServiceTeamDetailsActivity extends BaseListActivity implements
		IStandbyEventListener {
	private TextView userInformationTextView;
	private ProgressBar progressBar;

	private ServiceTeamDetailsAdapter serviceTeamDetailsAdapter;
	private String serviceUnitID;
	private String subscriberID;
	private String subscriberName;
	/**
	 * Loaded in refillSubscriberList; it keeps its previous value when the extra is missing or no
	 * team is found.
	 */
	private ServiceTeam _serviceTeam;
	/**
	 * Boxed flag first set in onResume; refreshView and onPrepareOptionsMenu unbox it, so they
	 * depend on onResume having run.
	 */
	private Boolean isSending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscriber_list);
		// Stopp the signal
		UserInformer.stopAcusticSignal(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes both registrations made in onResume, so standby callbacks stop while the
		// activity is paused.
		CommunicationFactory.getTcpCommunication().removeOnStandbyEventListener(this, getApplicationContext());
		CommunicationFactory.getSmsCommunication().removeOnStandbyEventListener(this, getApplicationContext());		
	}

	@Override
	protected void onResume() { 
		super.onResume();
		log(eLogSeverity.INFO, "onResume()", "started");
		CommunicationFactory.getTcpCommunication().setOnStandbyEventListener(this, getApplicationContext());
		CommunicationFactory.getSmsCommunication().setOnStandbyEventListener(this, getApplicationContext());
		progressBar = (ProgressBar) findViewById(R.id.progressBarMessageWait);
		userInformationTextView = (TextView) findViewById(R.id.informationField);
		// The intent must carry extras, since getExtras() is dereferenced directly here.
		serviceUnitID = getIntent().getExtras().getString("ServiceUnitID");
		TextView headerText = (TextView) findViewById(R.id.textHeader);
		headerText.setText(DataAccessFactory
				.getDataAccess()
				.mapIdToName(this, serviceUnitID,
						eMappingType.SERVICETEAM_PSWLeitzach));
		SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The name from "pref_subscriber" (empty by default) is mapped to the id that decides the
		// menu items and is sent in status requests.
		subscriberName = appSettings.getString("pref_subscriber", "");
		subscriberID = DataAccessFactory.getDataAccess().mapNameToId(this,
				subscriberName, eMappingType.SUBSCRIBER_PSWLeitzach);
		// refreshView calls refillSubscriberList again, so the team is loaded twice per resume.
		refillSubscriberList(serviceUnitID);
		// Cleared before refreshView so that the progress bar and the wait text start hidden.
		isSending = false;
		refreshView();
		log(eLogSeverity.INFO, "onResume()", "finished");
	}

	/**
	 * Builds the list only when the intent has "ServiceUnitID" and the team exists; otherwise the
	 * adapter and _serviceTeam keep their previous values. Subscribers appear in the order given
	 * by getSubscribersInOrder.
	 */
	private void refillSubscriberList(String serviceUnitID) {
		log(eLogSeverity.INFO, "refillSubscriberList()", "started");
		if (getIntent().hasExtra("ServiceUnitID")) {
			_serviceTeam = DataAccessFactory.getDataAccess()
					.getServiceTeamById(this, serviceUnitID,
							eServiceTeamType.PSWLeitzach);
			if (_serviceTeam != null) {
				Subscriber[] subscribers = _serviceTeam.getSubscribersInOrder();
				serviceTeamDetailsAdapter = new ServiceTeamDetailsAdapter(this,
						R.layout.service_team_details_item, Arrays
								.asList(subscribers));
				this.setListAdapter(serviceTeamDetailsAdapter);
			}
		}
		log(eLogSeverity.INFO, "refillSubscriberList()", "finished");
	}

	private void refreshView() {
		log(eLogSeverity.INFO, "refreshView()", "started");
		refillSubscriberList(serviceUnitID);
		serviceTeamDetailsAdapter.notifyDataSetChanged();
		// The wait text and progress bar are visible only while a status request is pending.
		if (isSending) {
			userInformationTextView
					.setText(R.string.messageWaitWhileSending);
			userInformationTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			userInformationTextView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
		log(eLogSeverity.INFO, "refreshView()", "finished");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log(eLogSeverity.INFO, "onCreateOptionsMenu()", "started");
		// Create option menu from xml
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.option_menue_set_status, menu);
		log(eLogSeverity.INFO, "onCreateOptionsMenu()", "finished");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		log(eLogSeverity.INFO, "onPrepareOptionsMenu()", "started");
		// The branches are checked in order: while sending, or when this subscriber is already
		// standby, all three items are hidden; a critical subscriber may only become standby;
		// anyone else sees all three. For example, a critical subscriber who is not standby sees
		// only Set Standby.
		MenuItem setStandbyMenueItem = menu
				.findItem(R.id.optionMenueItemSetStandby);
		MenuItem setDeputybyMenueItem = menu
				.findItem(R.id.optionMenueItemSetDeputy);
		MenuItem setOffbyMenueItem = menu.findItem(R.id.optionMenueItemSetOff);
		if (isSending) { // a message is beeing sent
			setStandbyMenueItem.setVisible(false);
			setDeputybyMenueItem.setVisible(false);
			setOffbyMenueItem.setVisible(false);
		} else if (_serviceTeam.getStandby(getApplicationContext()).equals(
				subscriberID)) { // this subscriber is standby
			setStandbyMenueItem.setVisible(false);
			setDeputybyMenueItem.setVisible(false);
			setOffbyMenueItem.setVisible(false);
		} else if (_serviceTeam.isCriticalSubscriber(subscriberID)) { // this
																		// subscriber
																		// is a
																		// critical
																		// one
			setStandbyMenueItem.setVisible(true);
			setDeputybyMenueItem.setVisible(false);
			setOffbyMenueItem.setVisible(false);
		} else { // this subscriber isn't a critical one
			setStandbyMenueItem.setVisible(true);
			setDeputybyMenueItem.setVisible(true);
			setOffbyMenueItem.setVisible(true);
		}
		log(eLogSeverity.INFO, "onPrepareOptionsMenu()", "finished");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items return early through the default branch, without a refresh or a send.
		boolean retVal = true;
		eStatusType status = eStatusType.Off;
		log(eLogSeverity.INFO, "onOptionsItemSelected()", "started");
		switch (item.getItemId()) {
		case R.id.optionMenueItemSetStandby:
			log(eLogSeverity.INFO, "onOptionsItemSelected()", "selected Item: optionMenueItemSetStandby");
			status = eStatusType.Standby;
			isSending = true;
			break;
		case R.id.optionMenueItemSetDeputy:
			log(eLogSeverity.INFO, "onOptionsItemSelected()", "selected Item: optionMenueItemSetDeputy");
			status = eStatusType.Deputy;
			isSending = true;
			break;
		case R.id.optionMenueItemSetOff:
			log(eLogSeverity.INFO, "onOptionsItemSelected()", "selected Item: optionMenueItemSetOff");
			status = eStatusType.Off;
			isSending = true;
			break;
		default:
			log(eLogSeverity.INFO, "onOptionsItemSelected()", "selected Item: default");
			return super.onOptionsItemSelected(item);
		}
		// The view is refreshed before sending so the progress bar shows at once; every case that
		// reaches this point has set isSending, so the request is always sent.
		refreshView();
		if (isSending) {
			// The status goes only over TCP, with the team id and this subscriber's id; the
			// outcome comes back through onStandbySent.
			CommunicationFactory.getTcpCommunication()
					.sendSetSubscriberStatus(this, status, _serviceTeam.get_ID(),
							subscriberID);
		}
		log(eLogSeverity.INFO, "onOptionsItemSelected()", "finished");
		return retVal;
	}

	@Override
	public void onStandbySent(eMessageEvent result, Context context) {
		log(eLogSeverity.INFO, "onStandbySent()", "result: " + result);
		// Each result is mapped to a toast, and results not listed show none; in every case
		// isSending is cleared and the view is refreshed so the menu becomes available again.
		switch (result) {
		case messageSent:
			Toast.makeText(
					this,
					getResources().getString(R.string.toastAnzeigeMessageSent),
					Toast.LENGTH_SHORT).show();
			break;
		case messageSentFailed:
		case messageSentFailedNoService:
		case messageSentFailedRadioOff:
			Toast.makeText(
					this,
					getResources().getString(
							R.string.messageSendFailedShortMessage),
					Toast.LENGTH_SHORT).show();
			break;
		case messageSentFailedInvalidXmlSenderMissing:
			Toast.makeText(this,
					getResources().getString(R.string.tcpAPPSentFailedDataMissing),
					Toast.LENGTH_SHORT).show();
			break;
		case messageSentFailedTcpConnectionAndSmsDeactivated:
		case messageSentFailedTcpConnectionDeactivated:
			Toast.makeText(this,
					getResources().getString(R.string.communicationServiceTcpDeactivated),
					Toast.LENGTH_SHORT).show();
		}
		isSending = false;
		refreshView();
	}

	@Override
	public void onNewStandbyData(Context context) {
		log(eLogSeverity.INFO, "onNewStandbyData()", "started: ");
		isSending = false;
		refreshView();
	}


	/**
	 * Tags every entry with the class name, so the messages from this screen can be told apart in
	 * the log.
	 */
	private void log(eLogSeverity severity, String methodname, String text)
	  {
	   ACCLogger logger = ACCLogger.GetInstance(this);
	   logger.Log(severity,"ServiceTeamDetailsActivity",methodname,text);
	  }

}
