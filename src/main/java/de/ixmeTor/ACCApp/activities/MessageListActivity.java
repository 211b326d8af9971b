/*
 * Shows the stored messages as a list, filtered by four boolean preferences, and lets the user
 * open a message or delete it with a long press. onCreate sends the user to the settings screen
 * when the settings flag is not set. onResume registers this activity as send listener on the SMS
 * and TCP communications, which onPause removes again, and rebuilds the list through refreshView;
 * a received message triggers the same rebuild. A long press stores the message id in
 * messageToDeleteID and opens the delete dialog, whose yes button deletes that message and
 * rebuilds the list while keeping the scroll position.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.MessageSendListener;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eMessageType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.message.MessageAdapter;

import java.util.ArrayList;

public class MessageListActivity extends BaseListActivity implements
		OnItemLongClickListener, MessageSendListener,
		android.content.DialogInterface.OnClickListener {

	/**
	 * Passed to showDialog; onCreateDialog ignores the index and always builds the delete
	 * confirmation.
	 */
	private final int DIALOG_DELETE_INDEX = 1;
	private TextView textViewMessageCount;
	private ListView messageListView;
	/**
	 * Set in onItemLongClick and read by the yes button when it is clicked, not when the dialog is
	 * built, so a dialog that showDialog reuses still deletes the most recently long-pressed
	 * message.
	 */
	private long messageToDeleteID;
	private final static String MESSAGE_LIST_ACTIVITY = "MessageListActivity";
	private ArrayList<Message> messages;
	private MessageAdapter messageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log(eLogSeverity.INFO, "onCreate()", "");
		try {
			SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
			// A missing or false "key_settings_available" opens the settings screen on top; this
			// activity is not finished, so it is resumed when the user returns.
			if (!appSettings.getBoolean("key_settings_available", false)) {
				Intent startSettingsIntent = new Intent(this,
						NewSettingsActivity.class);
				startActivity(startSettingsIntent);
			}
		} catch (NullPointerException ne) {
			Intent startSettingsIntent = new Intent(this,
					NewSettingsActivity.class);
			startActivity(startSettingsIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		log(eLogSeverity.INFO, "onResume()", "");
		// The layout is set again on every resume, so refreshView looks up and fills freshly
		// inflated views.
		setContentView(R.layout.message_list);
		// Both channels get the same listener; onPause removes both, so send and receive callbacks
		// reach this activity only between resume and pause.
		CommunicationFactory.getCommunication(eMessageType.smsMessage)
				.setMessageSendListener(this, getApplicationContext());
		CommunicationFactory.getCommunication(eMessageType.tcpMessage)
				.setMessageSendListener(this, getApplicationContext());
		refreshView();
	}

	/**
	 * Reloads the filtered messages into a new adapter and writes the header as shown/total, e.g.
	 * 3 filtered of 10 stored gives "3/10 " plus the messages string; the long-click listener is
	 * attached again because the list view may be new.
	 */
	private void refreshView() {
		log(eLogSeverity.INFO, "refreshView()", "");
		messages = getMessagesToShow();
		messageAdapter = new MessageAdapter(this,
				R.layout.message_list_item, messages);
		setListAdapter(messageAdapter);
		textViewMessageCount = (TextView) findViewById(R.id.textHeader);
		textViewMessageCount.setText(messages.size()
				+ "/"
				+ DataAccessFactory.getDataAccess().getNumberOfMessages(
						getApplicationContext()) + " " + getString(R.string.messages));
		messageListView = getListView();
		messageListView.setOnItemLongClickListener(MessageListActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CommunicationFactory.getCommunication(eMessageType.smsMessage)
				.removeMessageSendListener(this, getApplicationContext());
		CommunicationFactory.getCommunication(eMessageType.tcpMessage)
				.removeMessageSendListener(this, getApplicationContext());
	}

	@Override
	protected Dialog onCreateDialog(int index) {
		log(eLogSeverity.INFO, "onCreateDialog()", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.messageDeletePopupText);
		builder.setPositiveButton(R.string.yes,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Saved before the list is rebuilt and restored at the end, so the
							// list does not jump back to the top after a delete.
							int firstposition = getListView()
									.getFirstVisiblePosition();
							// The message is loaded again by the stored id because deleteMessage
							// takes a Message object, not an id.
							Message messageToDelete = DataAccessFactory
									.getDataAccess().getMessage(
											getApplicationContext(),
											messageToDeleteID);
							DataAccessFactory.getDataAccess().deleteMessage(
									getApplicationContext(), messageToDelete);
							log(eLogSeverity.INFO, "onCreateDialog()", "DeleteDialog: Message deleted with messageID: ", messageToDelete);
							// The header and the old adapter are updated first; refreshView then
							// reloads the messages and installs a new adapter on the freshly set
							// layout, so the list shown comes from that last load.
							messages = getMessagesToShow();
							textViewMessageCount.setText(messages.size()
									+ "/" + DataAccessFactory.getDataAccess().getNumberOfMessages(
													getApplicationContext())
									+ " "
									+ getString(R.string.messages));
							setContentView(R.layout.message_list);
							messageAdapter.clear();
							messageAdapter.addAll(messages);
							messageAdapter.notifyDataSetChanged();
							setListAdapter(messageAdapter);
							refreshView();
							getListView().setSelection(firstposition);
							log(eLogSeverity.INFO, "onCreateDialog", "set to  firstPosition" + firstposition);
						} catch (Exception e) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.toastmessageDeleted),
									Toast.LENGTH_SHORT).show();
							
						}
					}
				});
		builder.setNegativeButton(R.string.no,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log(eLogSeverity.INFO, "onCreateDialog()", "DeleteDialog: clicked negative");
				}});
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * All four flags default to false. Only when all four are true are all messages loaded; any
	 * other mix goes to getFilteredMessages with an empty subscriber and start and end times of 0.
	 * For example, with only info and gone enabled, the flags are passed as true, false, false,
	 * true.
	 */
	private ArrayList<Message> getMessagesToShow() {
		log(eLogSeverity.INFO, "getMessagesToShow()", "");
		SharedPreferences filterPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showInfoMessages = filterPreferences.getBoolean(
				"pref_show_msg_info", false);
		boolean showOpenAlarmMessages = filterPreferences.getBoolean(
				"pref_show_alarm_msg_open", false);
		boolean showAcknAlarmMessages = filterPreferences.getBoolean(
				"pref_show_alarm_msg_ackn", false);
		boolean showGoneMessages = filterPreferences
				.getBoolean("pref_show_msg_gone", false);
		ArrayList<Message> messagesToShow;
		if (showAcknAlarmMessages && showInfoMessages
				&& showOpenAlarmMessages && showGoneMessages) {
			messagesToShow = DataAccessFactory.getDataAccess()
					.getAllMessages(this);
		} else {
			String subscriberString = "";
			long startDateTime = 0;
			long endDateTime = 0;
			messagesToShow = DataAccessFactory.getDataAccess()
					.getFilteredMessages(this, showInfoMessages,
							showOpenAlarmMessages, showAcknAlarmMessages,
							showGoneMessages, subscriberString, startDateTime,
							endDateTime);
		}
		return messagesToShow;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		log(eLogSeverity.INFO, "onListItemClick()", "");
		showMessageDetails(position);
	}

	private void showMessageDetails(int position) {
		log(eLogSeverity.INFO, "showMessageDetails()", "");
		// The clicked position is resolved through the current adapter to a message id, which the
		// detail screen receives as the "MessageId" extra.
		long messageId = ((Message) getListAdapter().getItem(position))
				.getId();
		Intent messageDetailIntent = new Intent(this,
				MessageDetailActivity.class);
		messageDetailIntent.putExtra("MessageId", messageId);
		startActivity(messageDetailIntent);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view,
			int position, long arg3) {
		// Returning true consumes the long press, so onListItemClick does not also open the
		// details.
		messageToDeleteID = ((Message) getListAdapter().getItem(position)).getId();
		log(eLogSeverity.INFO, "onItemLongClick()", "messageID: " + String.valueOf(messageToDeleteID) + " position: " + position );
		showDialog(DIALOG_DELETE_INDEX);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The option menu is inflated only for the appStore variation; other variations add no
		// items here.
		ACCApplication app = (ACCApplication) getApplication();
		eAccVariation accVariation = app.getAccVariation();
		if (accVariation == eAccVariation.appStore) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.option_menu_appstore, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.optionMenuItemSettings:
			Intent settingsIntent = new Intent(this, NewSettingsActivity.class);
			startActivity(settingsIntent);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onMessageSend(long messageID, eMessageEvent result) {
	}

	@Override
	public void onMessageReceived() {
		refreshView();
	}
	
	/**
	 * Both log overloads tag entries with MESSAGE_LIST_ACTIVITY; this one also passes the message
	 * to the logger.
	 */
	private void log(eLogSeverity severity, String methodName, String text,
			Message message) {
		ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		logger.Log(severity, MESSAGE_LIST_ACTIVITY, methodName, text, message);
	}

	private void log(eLogSeverity severity, String methodName, String text) {
		ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		logger.Log(severity, MESSAGE_LIST_ACTIVITY, methodName, text);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}


}
