/*
 * Shows one stored message in detail: its text, a time and date row for each lifecycle step, the
 * subscriber who acknowledged it with their address, and buttons to acknowledge negatively or
 * positively or to delete it. The message id arrives in the launching intent's "MessageId" extra.
 * onResume loads the message, fills the views through RefreshViews, registers this activity as
 * send listener for the message's communication type and may start the shake sensor; onPause
 * removes the listener and stops the shaker. An acknowledge click checks that communication is
 * enabled, swaps the buttons for a progress bar and hands off to the message; onMessageSend then
 * reloads and redraws, or opens an error dialog. messageToShow is the shared state, and
 * RefreshViews reloads it from the data access layer on every call.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.MessageSendListener;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eMessageType;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.DateToStringConverter;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.message.MessageIconHandler;
import de.ixmeTor.ACCApp.misc.ShakerSensor;
import de.ixmeTor.ACCApp.notification.UserInformer;

public class MessageDetailActivity extends BaseActivity implements
		View.OnClickListener, MessageSendListener {

	private ImageView messageStateImageView;

	private ImageView acknowledgeStateImageView;

	private TextView messageTextTextView;

	/**
	 * Each lifecycle step has a row plus time and date views; RefreshViews hides the whole row
	 * when the step's time string is null.
	 */
	private TableRow messageReceiveTableRow;
	private TextView messageReceiveTimeTextView;
	private TextView messageReceiveDateTextView;

	private TableRow messageComeTableRow;
	private TextView messageComeTimeTextView;
	private TextView messageComeDateTextView;

	private TableRow messageGoneTableRow;
	private TextView messageGoneTimeTextView;
	private TextView messageGoneDateTextView;

	private TableRow messageNegAcknowledgeTableRow;
	private TextView messageNegAcknowledgeTimeTextView;
	private TextView messageNegAcknowledgeDateTextView;

	private TableRow messagePosAcknowledgeTableRow;
	private TextView messagePosAcknowledgeTimeTextView;
	private TextView messagePosAcknowledgeDateTextView;

	private TableRow messageAcknowledgeWithFeedbackTableRow;
	private TextView messageAcknowledgeWithFeedbackTimeTextView;
	private TextView messageAcknowledgeWithFeedbackDateTextView;

	private TableRow messageEscSuccessfulTableRow;
	private TextView messageEscSuccessfulTimeTextView;
	private TextView messageEscSuccessfulDateTextView;

	/**
	 * The subscriber rows have a single text view, so RefreshViews gets null for their date view
	 * and date text.
	 */
	private TableRow messageAckedSubscriberTableRow;
	private TextView messageAckedSubscriberTextView;

	private TableRow messageAckedSubscriberAddressTableRow;
	private TextView messageAckedSubscriberAddressTextView;

	/**
	 * All three buttons are plain TextViews that use this activity as click listener; onClick
	 * tells them apart by view id.
	 */
	private TextView negAcknowledgeButton;

	private TextView posAcknowledgeButton;

	private TextView messageDeleteButton;

	/**
	 * The progress bar is visible from an acknowledge click until the next RefreshViews.
	 */
	private ProgressBar sendProgressBar;

	/**
	 * Null until onResume loads it. It is replaced on each RefreshViews and after a successful
	 * send, so it always holds the copy last read from storage.
	 */
	private Message messageToShow;

	private static final String MESSAGE_DETAIL_ACTIVITY = "MessageDetailActivity";

	/**
	 * Set only when an onResume started the shaker, and never reset to null; onPause stops it
	 * whenever it is set.
	 */
	private ShakerSensor shakerSensor;

	/**
	 * Only binds views and click listeners here; the message itself is loaded in onResume, so it
	 * is reread every time the screen returns to the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log(eLogSeverity.INFO, "onCreate()", "");
		setContentView(R.layout.message_detail);

		TextView textHeader = (TextView) findViewById(R.id.textHeader);
		textHeader.setText(R.string.message_number);

		messageStateImageView = (ImageView) findViewById(R.id.imageViewMessageState);

		acknowledgeStateImageView = (ImageView) findViewById(R.id.imageViewAcknowledgeState);

		messageTextTextView = (TextView) findViewById(R.id.text_view_message_text_detail);

		messageReceiveTableRow = (TableRow) findViewById(R.id.table_row_message_received);
		messageReceiveTimeTextView = (TextView) findViewById(R.id.text_view_message_received_time);
		messageReceiveDateTextView = (TextView) findViewById(R.id.text_view_message_received_date);

		messageComeTableRow = (TableRow) findViewById(R.id.table_row_message_come);
		messageComeTimeTextView = (TextView) findViewById(R.id.text_view_message_come_time);
		messageComeDateTextView = (TextView) findViewById(R.id.text_view_message_come_date);

		messageGoneTableRow = (TableRow) findViewById(R.id.table_row_message_gone);
		messageGoneTimeTextView = (TextView) findViewById(R.id.text_view_message_gone_time);
		messageGoneDateTextView = (TextView) findViewById(R.id.text_view_message_gone_date);

		messageNegAcknowledgeTableRow = (TableRow) findViewById(R.id.table_row_message_neg_acknowledged);
		messageNegAcknowledgeTimeTextView = (TextView) findViewById(R.id.text_view_message_neg_acknowledged_time);
		messageNegAcknowledgeDateTextView = (TextView) findViewById(R.id.text_view_message_neg_acknowledged_date);

		messagePosAcknowledgeTableRow = (TableRow) findViewById(R.id.table_row_message_pos_acknowledged);
		messagePosAcknowledgeTimeTextView = (TextView) findViewById(R.id.text_view_message_pos_acknowledged_time);
		messagePosAcknowledgeDateTextView = (TextView) findViewById(R.id.text_view_message_pos_acknowledged_date);

		messageAcknowledgeWithFeedbackTableRow = (TableRow) findViewById(R.id.table_row_message_acknowledged_with_feedback);
		messageAcknowledgeWithFeedbackTimeTextView = (TextView) findViewById(R.id.text_view_message_acknowledged_with_feedback_time);
		messageAcknowledgeWithFeedbackDateTextView = (TextView) findViewById(R.id.text_view_message_acknowledged_with_feedback_date);

		messageEscSuccessfulTableRow = (TableRow) findViewById(R.id.table_row_message_escalation_successful);
		messageEscSuccessfulTimeTextView = (TextView) findViewById(R.id.text_view_message_escalation_successful_time);
		messageEscSuccessfulDateTextView = (TextView) findViewById(R.id.text_view_message_escalation_successful_date);

		messageAckedSubscriberTableRow = (TableRow) findViewById(R.id.table_row_message_acked_subscriber);
		messageAckedSubscriberTextView = (TextView) findViewById(R.id.text_view_message_acked_subscriber);

		messageAckedSubscriberAddressTableRow = (TableRow) findViewById(R.id.table_row_message_acked_subscriber_address);
		messageAckedSubscriberAddressTextView = (TextView) findViewById(R.id.text_view_message_acked_subscriber_address);

		sendProgressBar = (ProgressBar) findViewById(R.id.progressBarMessageWait);

		negAcknowledgeButton = (TextView) findViewById(R.id.textViewNegAcknowledgeButton);
		negAcknowledgeButton.setOnClickListener(this);

		posAcknowledgeButton = (TextView) findViewById(R.id.textViewPosAcknowledgeButton);
		posAcknowledgeButton.setOnClickListener(this);

		messageDeleteButton = (TextView) findViewById(R.id.textViewDeleteMessageButton);
		messageDeleteButton.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		log(eLogSeverity.INFO, "onResume()", "");
		// Falls back to -1 when the intent has no "MessageId" extra; RefreshViews treats -1 as no
		// message.
		long messageId = this.getIntent().getLongExtra("MessageId", -1);
		super.onResume(messageId);

		// Any exception in loading, drawing or listener registration counts as a deleted message.
		// Example: if getMessage returns null, RefreshViews logs a warning and returns, then
		// messageToShow.getMessageType() throws a NullPointerException, and this catch shows the
		// toast and finishes.
		try {
			messageToShow = DataAccessFactory.getDataAccess().getMessage(this,
					messageId);
			RefreshViews();

			CommunicationFactory.getCommunication(
					messageToShow.getMessageType()).setMessageSendListener(this,
					this.getApplicationContext());

			// Wenn die Handynachricht noch nicht bestaetigt ist wird der
			// Beschleunigungssensor gestartet
			eAcknowledgeState acknState = messageToShow.getState();

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			// The shaker starts only for a message that is still unacknowledged and only when the
			// "pref_shake_enable" preference is on, which defaults to false.
			if ((acknState == eAcknowledgeState.notAcknowledged)
					&& (sharedPrefs.getBoolean("pref_shake_enable", false))) {
				shakerSensor = ShakerSensor.GetInstance(this);
				shakerSensor.startShaker(this, messageToShow.getId());
			}

		} catch (Exception e) {
			Toast toast = Toast.makeText(this.getApplicationContext(), this
					.getResources().getString(R.string.toastmessageDeleted),
					Toast.LENGTH_SHORT);
			toast.show();
			this.finish();
		}
		// Stoppt akustische Informationen
		UserInformer.stopAcusticSignal(this, messageId);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Undoes the registration made in onResume for the same communication type; it is skipped
		// when loading failed and messageToShow stayed null.
		if (messageToShow != null) {
			CommunicationFactory.getCommunication(
					messageToShow.getMessageType()).removeMessageSendListener(
					this, this.getApplicationContext());
		}

		if(shakerSensor != null) {
			shakerSensor.stopShaker(eShakeInitiator.message);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replaces the stored intent so that later reads of "MessageId", in onResume and in the
		// delete dialog, see the new id. RefreshViews prefers the id of an already loaded message
		// and reads the intent only when none is loaded.
		this.setIntent(intent);

		this.RefreshViews();

	}

	/**
	 * Builds the same delete confirmation whatever the id; it is reached through showDialog(1) in
	 * onClick.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		log(eLogSeverity.INFO, "onCreateDialog()", "DeleteDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.messageDeletePopupText);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Deletes by the intent's id rather than by messageToShow, reloading the
						// message from storage first.
						long messageId = getIntent().getLongExtra("MessageId",
								-1);
						Message messageToDelete = DataAccessFactory
								.getDataAccess().getMessage(
										getApplicationContext(), messageId);
						DataAccessFactory.getDataAccess().deleteMessage(
								getApplicationContext(), messageToDelete);
						log(eLogSeverity.INFO, "onCreateDialog()",
								"DeleteDialog: Message deleted", messageToDelete);
						// Closes the screen, since the message it shows no longer exists.
						finish();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						log(eLogSeverity.INFO, "onCreateDialog()",
								"DeleteDialog: clicked negative");
					}
				});
		return builder.create();

	}

	@Override
	public void onClick(View v) {
		log(eLogSeverity.INFO, "onClick()", "");
		switch (v.getId()) {
		case R.id.textViewNegAcknowledgeButton:
			sendNegAckn();
			break;
		case R.id.textViewPosAcknowledgeButton:
			sendPosAckn();
			break;
		case R.id.textViewDeleteMessageButton:
			// User has clicked the delete button
			log(eLogSeverity.INFO, "onClick()",
					"textViewDeleteMessageButton clicked: ", messageToShow);
			// The first call makes Android call onCreateDialog; later calls show that same dialog
			// again.
			showDialog(1);
			break;
		default:
			log(eLogSeverity.INFO, "onClick()", "unknown Button clicked");
			break;
		}
	}

	/**
	 * Returns true only when communication for the message's type is enabled. Otherwise it shows a
	 * toast for SMS or TCP messages (other types get no toast), logs a warning and returns false,
	 * leaving the views unchanged.
	 */
	private boolean canSendAckn() {

		boolean returnValue = false;

		Context context = getApplicationContext();

		if (CommunicationFactory.isCommunicationEnabled(context,
				messageToShow.getMessageType())) {

			returnValue = true;

		} else {

			// If sending ackn is not possible, a toast will be shown explaining
			// the current state
			if (messageToShow.getMessageType() == eMessageType.smsMessage) {
				Toast
						.makeText(
								context,
								context
										.getResources()
										.getString(
												R.string.communicationServiceSmsDeactivated),
								Toast.LENGTH_SHORT).show();
			} else if (messageToShow.getMessageType() == eMessageType.tcpMessage) {
				Toast
						.makeText(
								context,
								context
										.getResources()
										.getString(
												R.string.communicationServiceTcpDeactivated),
								Toast.LENGTH_SHORT).show();
			}

			log(eLogSeverity.WARNING, "sendNegAckn()",
					"Communication is disabled. Ackn not sent.");
		}

		return returnValue;
	}

	/**
	 * Does nothing when canSendAckn returns false, so the buttons stay usable.
	 */
	private void sendNegAckn() {

		// nur wenn sendAckn moeglich ist, werden die Buttons geaendert und die
		// Ackn gesendet
		if (canSendAckn()) {

			// Shows a "sending" placeholder in the negative-acknowledge time view until
			// RefreshViews writes the real time.
			messageNegAcknowledgeTimeTextView.setText(R.string.sending);

			// Hides every button so a second acknowledgement or a delete can't start while this
			// one is pending. Only RefreshViews makes them visible again.
			negAcknowledgeButton.setVisibility(View.INVISIBLE);
			posAcknowledgeButton.setVisibility(View.INVISIBLE);
			messageDeleteButton.setVisibility(View.INVISIBLE);

			sendProgressBar.setVisibility(View.VISIBLE);
			log(eLogSeverity.INFO, "onClick()",
					"textViewNegAcknowledgeButton-Subscriber acknowledged message negative:", messageToShow);

			// Sending is left to the message itself; the outcome is handled in onMessageSend.
			messageToShow.tryAcknowledgeNegativ(this);

		}

	}

	/**
	 * Same steps as sendNegAckn, but marks the positive-acknowledge row and sends a positive
	 * acknowledgement.
	 */
	private void sendPosAckn() {

		// nur wenn sendAckn moeglich ist, werden die Buttons geaendert und die
		// Ackn gesendet
		if (canSendAckn()) {

			messagePosAcknowledgeTimeTextView.setText(R.string.sending);

			negAcknowledgeButton.setVisibility(View.INVISIBLE);
			posAcknowledgeButton.setVisibility(View.INVISIBLE);
			messageDeleteButton.setVisibility(View.INVISIBLE);

			sendProgressBar.setVisibility(View.VISIBLE);
			log(eLogSeverity.INFO, "onClick()",
					"textViewNegAcknowledgeButton-Subscriber acknowledged message positive:", messageToShow);

			messageToShow.tryAcknowledgePositiv(this);

		}

	}

	/********************** Reaktion auf Antwort des Servers ********************/
	@Override
	public void onMessageSend(long messageId, eMessageEvent event) {

		// The listener is registered per communication type, so events for other message ids can
		// arrive here; they are ignored.
		if (messageId == messageToShow.getId()) {

			// Any event other than messageSent is treated as a failure.
			if (event == eMessageEvent.messageSent) {

				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.toastAnzeigeMessageSent),
						Toast.LENGTH_SHORT);

				toast.show();
				// Rereads the message so the new acknowledge state and time come from storage.
				messageToShow = DataAccessFactory.getDataAccess().getMessage(
						this, messageId);

				log(eLogSeverity.INFO, "onMessageSend()", "Message sent", messageToShow);

				RefreshViews();

			} else {
				log(eLogSeverity.WARNING, "onMessageSend()",
						"Error while sending message:", messageToShow);
				// On failure RefreshViews is not called, so the buttons stay hidden and the
				// progress bar stays visible while the error dialog activity shows the short
				// failure title.
				Intent intent = new Intent(this, DialogActivity.class);
				intent.putExtra(DialogActivity.BUNDLE_TITLE, getResources()
						.getString(R.string.messageSendFailedShortMessage));

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(intent);
			}
		}
	}

	/**
	 * A null timeContent hides the whole row with GONE, so it takes no layout space. Otherwise the
	 * row and time view are shown and filled, and the date view too when one is given. Example: a
	 * message with no worker passes null and its subscriber row disappears.
	 */
	private void RefreshTextView(TableRow tableRow,
			TextView timeTextView, TextView dateTextView, String timeContent, String dateContent) {

		if (timeContent == null) {
			tableRow.setVisibility(View.GONE);
		} else {
			tableRow.setVisibility(View.VISIBLE);
			timeTextView.setVisibility(View.VISIBLE);
			timeTextView.setText(timeContent);
			if(dateTextView != null)
			{
				dateTextView.setVisibility(View.VISIBLE);
				dateTextView.setText(dateContent);
			}
		}

	}

	/*************************** Ansichten aktualisieren ************************/
	private void RefreshViews() {
        
        // Uses the id of the loaded message when there is one, so a refresh keeps showing the same
        // message; otherwise it reads the intent extra.
        long messageId;
        if(messageToShow != null) {
            messageId = messageToShow.getId();
        }
        else {
            messageId = getIntent().getLongExtra("MessageId", -1);
        }



        // -1 means the intent had no id; the views are left as they are.
        if(messageId == -1) {
            log(eLogSeverity.WARNING, "RefreshViews()", "Invalid message ID " + messageId + ". Skipping refresh.");
        }
        else {
    		log(eLogSeverity.INFO, "RefreshViews()", "");
            // Always reloads from storage, so the screen shows the stored state rather than a
            // stale in-memory copy. When the message is gone, messageToShow becomes null and the
            // views keep their old contents.
            messageToShow = DataAccessFactory.getDataAccess().getMessage(this, messageId);
            if(messageToShow== null) {
                log(eLogSeverity.WARNING, "RefreshViews()", "messageToShow is null. Skipping refresh.");
            }
            else {

    			messageTextTextView.setText(messageToShow.getText());

    			// Rows for come, received, gone, negative and positive acknowledgement,
    			// acknowledgement with feedback and finished escalation each appear only when
    			// their time converts to a non-null string.
    			this.RefreshTextView(messageComeTableRow, messageComeTimeTextView,
    					messageComeDateTextView, DateToStringConverter
    							.getTimeAsString(messageToShow.getComeTime()),
    					DateToStringConverter.getDateAsString(messageToShow
    							.getComeTime()));

    			this.RefreshTextView(messageReceiveTableRow,
    					messageReceiveTimeTextView, messageReceiveDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getReceivedTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getReceivedTime()));

    			this.RefreshTextView(messageGoneTableRow,
    					messageGoneTimeTextView, messageGoneDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getGoneTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getGoneTime()));

    			this.RefreshTextView(messageNegAcknowledgeTableRow,
    					messageNegAcknowledgeTimeTextView, messageNegAcknowledgeDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getNegAcknowledgedTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getNegAcknowledgedTime()));

    			this.RefreshTextView(messagePosAcknowledgeTableRow,
    					messagePosAcknowledgeTimeTextView, messagePosAcknowledgeDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getPosAcknowledgedTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getPosAcknowledgedTime()));

    			this.RefreshTextView(messageAcknowledgeWithFeedbackTableRow,
    					messageAcknowledgeWithFeedbackTimeTextView, messageAcknowledgeWithFeedbackDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getAcknowledgeFeedbackTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getAcknowledgeFeedbackTime()));

    			this.RefreshTextView(messageEscSuccessfulTableRow,
    					messageEscSuccessfulTimeTextView, messageEscSuccessfulDateTextView,
    					DateToStringConverter.getTimeAsString(messageToShow
    							.getWorkFinishedTime()), DateToStringConverter.getDateAsString(messageToShow
    									.getWorkFinishedTime()));

    			// Worker name and address use the same helper with no date column, so a null value
    			// hides its row.
    			this.RefreshTextView(messageAckedSubscriberTableRow,
    					messageAckedSubscriberTextView, null, messageToShow
    							.getWorker(), null);

    			this.RefreshTextView(messageAckedSubscriberAddressTableRow,
    					messageAckedSubscriberAddressTextView, null, messageToShow
    							.getWorkerAddress(), null);

    			// Reads back the text just written and turns it into a dialable link only when
    			// PhoneNumberUtils accepts it as a global phone number.
    			String phoneNumber = messageAckedSubscriberAddressTextView
    					.getText().toString();
    			if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
    				Linkify.addLinks(messageAckedSubscriberAddressTextView,
    						Linkify.PHONE_NUMBERS);
    			}

    			// The acknowledge buttons are offered only while the message is not gone and still
    			// not acknowledged. INVISIBLE keeps their space in the layout.
    			if ((!messageToShow.getIsGone())
    				&& (messageToShow.getState() == eAcknowledgeState.notAcknowledged)
    				) {

    				// Ackn-Buttons werden gezeigt.
    				negAcknowledgeButton.setVisibility(View.VISIBLE);
    				posAcknowledgeButton.setVisibility(View.VISIBLE);
    			} else {

    				negAcknowledgeButton.setVisibility(View.INVISIBLE);
    				posAcknowledgeButton.setVisibility(View.INVISIBLE);
    			}

    			// Delete is always shown again and the progress bar hidden, which ends any sending
    			// state that sendNegAckn or sendPosAckn set.
    			messageDeleteButton.setVisibility(View.VISIBLE);
    			sendProgressBar.setVisibility(View.INVISIBLE);
    			// The two icons show come/gone and the acknowledge state, with resource ids chosen
    			// by MessageIconHandler.
    			int msgGoneResourceId = MessageIconHandler.getMessageComeGoneIcon(messageToShow.getIsGone());
    			messageStateImageView.setImageResource(msgGoneResourceId);
    			int msgAckStateResourceId = MessageIconHandler.getIconFromMessageState(messageToShow.getState());
    			acknowledgeStateImageView.setImageResource(msgAckStateResourceId);			
                
    		}
        }

	}

	/**
	 * A new incoming message triggers a redraw, which rereads the shown message by its own id.
	 */
	@Override
	public void onMessageReceived() {
		this.RefreshViews();
	}

	/**
	 * Writes a log entry tagged with this activity's name and carrying the message involved.
	 */
	private void log(eLogSeverity severity, String method, String text, Message message) {

		ACCLogger logger = ACCLogger.GetInstance(this.getApplicationContext());
		logger.Log(severity, MESSAGE_DETAIL_ACTIVITY, method, text, message);

	}

	/**
	 * Same as the other log overload, without a message attached.
	 */
	private void log(eLogSeverity severity, String method, String text) {
		ACCLogger.GetInstance(this.getApplicationContext()).Log(severity, MESSAGE_DETAIL_ACTIVITY,
				method, text);
	}

	/**
	 * The settings menu is inflated only in the appStore variant; otherwise the menu holds only
	 * what the base class adds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ACCApplication application = (ACCApplication) getApplication();
		eAccVariation accVariation = application.getAccVariation();
		// Anderes Optionsmenu, wenn die Appstore-Variante ausgefuehrt werden
		// soll.
		if (accVariation == eAccVariation.appStore) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.option_menu_appstore, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The settings item opens NewSettingsActivity and is reported as handled; every other item
	 * goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.optionMenuItemSettings:

			Intent settingsIntent = new Intent(this,
					NewSettingsActivity.class);
			startActivity(settingsIntent);
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
