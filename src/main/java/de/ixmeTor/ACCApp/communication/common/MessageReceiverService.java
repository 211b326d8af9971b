/*
 * Processes decoded backend data for subclasses, which call its protected methods. New jobs prune
 * the message store, post a notification and can start shake acknowledgement. Updates rewrite
 * matching stored messages, standby lists replace the stored service teams, Hermes standby data is
 * parsed on an AsyncTask, subscriber status goes to SharedPreferences and the home-screen widget,
 * and dead man and man alone results are dispatched or announced. processJob sets
 * shakeResponseSent, shakerSensor and msgReceiverServiceReceiver, and the inner receiver reads
 * them when a shake broadcast arrives, so at most one acknowledgement is sent per started shake.
 */
package de.ixmeTor.ACCApp.communication.common;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.activities.ManAloneActivity;
import de.ixmeTor.ACCApp.activities.MessageDetailActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamListActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamListHermesActivity;
import de.ixmeTor.ACCApp.activities.SubscriberStatusActivity;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.deadman.DeadMan;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eDeadManResponse;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.enums.eShakeDirection;
import de.ixmeTor.ACCApp.enums.eShakeInitiator;
import de.ixmeTor.ACCApp.enums.eSubscriberStatus;
import de.ixmeTor.ACCApp.helper.ACCErrorCodes;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.message.SessionControlData;
import de.ixmeTor.ACCApp.misc.ShakerSensor;
import de.ixmeTor.ACCApp.notification.TextToSpeechService;
import de.ixmeTor.ACCApp.notification.UserInformer;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeam;
import de.ixmeTor.ACCApp.subscriber.SubscriberHermes;
import de.ixmeTor.ACCApp.uicomponents.SubscriberStateWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class MessageReceiverService  extends Service{
  // ------------------------------------------------------------------------
  // Konstanten
  // ------------------------------------------------------------------------
  /** The tag used for logging of the class. */
  private final static String MESSAGE_RECEIVER_SERVICE = "MessageReceiverService";
  /**
   * These short type identifiers are protected and non-final, and nothing in this class reads
   * them, so the subclasses do the matching against incoming messages.
   */
  protected static String MSG_IDENTIFIER_STANDBY = "S";
  protected static String MSG_IDENTIFIER_DEADMAN = "D";
  protected static String MSG_IDENTIFIER_SUBSCRIBER_STATUS = "ST";
  // Hermes: als String ausgeschrieben, um Verwechselungen mit PSW zu vermeiden
  protected static String MSG_IDENTIFIER_STANDBY_HERMES="ServiceTeamHermes"; 
  protected static String MSG_IDENTIFIER_MAN_ALONE = "MA";
  /** The result code of the session control services */
  protected static int SESSION_CONTROL_RESPONSE_SUCCESS = 0;
  // Hermes constants
  private static String HERMES_RESPONSE_KEY_FUNCTION= "EscalationRow";
  /**
   * doInBackground compares record names with these keys, and each key only counts with a fixed
   * number of ';'-separated fields: ServiceTeamSubscribers 4, EscalationRow 2, SubscriberName 1,
   * EscalationRowFunction 2.
   */
  private static String HERMES_RESPONSE_KEY_SUBSCRIBERNAME = "SubscriberName";
  private static String HERMES_RESPONSE_KEY_ESCALATION_ROW_FUNCTION = "EscalationRowFunction";
  
  private static String HERMES_RESPONSE_KEY_SERVICETEAM_SUBSCRIBERS = "ServiceTeamSubscribers";
  
  
  // ------------------------------------------------------------------------
  // Felder
  // ------------------------------------------------------------------------
  /** The receiver of this service */
  private MessageReceiverServiceReceiver msgReceiverServiceReceiver;
  /**
   * Reset to false in processJob just before the receiver is registered, and set to true by the
   * receiver on the first shake it handles. It is therefore never read while still null.
   */
  private Boolean shakeResponseSent;
  /**
   * Holds the ShakerSensor singleton once a message needs manual confirmation.
   */
  private ShakerSensor shakerSensor;
  /**
   * This array contains all types of "DEADMAN_CONTROL" messages.
   * This array is necessary to evaluate the incoming control type codes.
   */
  private final eDeadManResponse[] DEADMAN_CONTROL_TYPES = eDeadManResponse.values();
  
  
  // ------------------------------------------------------------------------
  // protected Methoden
  // ------------------------------------------------------------------------
  /**
   * Cleans up old messages and starts a notification for a new message.
   * 
   * @param newMessage
   *          The new message.
   * @param iconRessourceId
   *          The id of an image ressource.
   */
	
  protected void processJob(Message newMessage, int iconRessourceId)
  {
    // Clean-up old database entries
    long maxAge = NewSettingsActivity.getLongPref(this, "pref_message_age", NewSettingsActivity.DEFAULT_MAX_MESSAGE_AGE) * NewSettingsActivity.DAYS_MILLSECONDS_FACTOR;
    // The age limit is the stored preference times DAYS_MILLSECONDS_FACTOR. Cleanup runs with both
    // limits on every new job, before the user is notified.
    int maxCount = NewSettingsActivity.getIntPref(this, "pref_message_max_count", NewSettingsActivity.DEFAULT_MAX_NUMBER_MESSAGES);
    DataAccessFactory.getDataAccess().cleanUpMessages(this, maxCount, maxAge);
    
    // Prepare Intent
    Intent notificationIntent = new Intent(this.getApplicationContext(), MessageDetailActivity.class);
    // MessageDetailActivity receives the message id under "MessageId", and notifyUser gets the
    // same id under "key_message_id".
    notificationIntent.putExtra("MessageId", newMessage.getId());
    
    // Notify the user
    UserInformer.notifyUser(this, 
        newMessage.getText(), newMessage.getReceivedTime().getTime(), 
        iconRessourceId, "key_message_id", newMessage.getId(), notificationIntent, 
        UserInformer.MESSAGE_NEW_ID);
    
    // Notify communication
    CommunicationFactory.getCommunication(newMessage.getMessageType()).notifyNewMessageReceived(this);
    
    // Emulate shaker action when messages should be confirmed manually
    eAcknowledgeState acknState = newMessage.getState();
    // The shake path runs only for messages still notAcknowledged, and only when
    // "pref_shake_enable" is on; it defaults to false.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 // Hole die Referenz zum Sensor.
    if (acknState == eAcknowledgeState.notAcknowledged && prefs.getBoolean("pref_shake_enable", false)) {
    	shakeResponseSent = false;
		shakerSensor = ShakerSensor.GetInstance(this);
		// The sensor gets the message id, and the receiver later reads it from the broadcast extra
		// keyMessageID to know which message to acknowledge.
		shakerSensor.startShaker(this, newMessage.getId());
		// The receiver of an earlier message makes way for the new one.
		if (msgReceiverServiceReceiver != null) {
			// Only one receiver is ever kept. The earlier one is unregistered before the field is
			// overwritten, because after that it could no longer be reached and would react to the
			// same shake broadcast as well.
			unregisterReceiver(msgReceiverServiceReceiver);
		}
		msgReceiverServiceReceiver = new MessageReceiverServiceReceiver();
		IntentFilter shakerIntentFilter = new IntentFilter("ACC.MobileGUI.Shake");
		// Registriere den Broadcast-Empfänger
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED keeps
			// other apps from delivering "ACC.MobileGUI.Shake" to this receiver.
			registerReceiver(msgReceiverServiceReceiver, shakerIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Releases before Android 13 have only this overload without a flag.
			registerReceiver(msgReceiverServiceReceiver, shakerIntentFilter);
		}
	}
  }
   
  /**
   * For every message found by guid, or by guid and acknId, this applies the new state, marks it
   * gone if asked, saves it and posts an update notification. States other than the two handled
   * leave the stored state as it is, but the message is still saved and notified.
   */
  protected void processUpdate(String guid, Date timestamp, int acknId, 
      String updateText, String subscriber, String subscriberAddress,
      eAcknowledgeState state, boolean isGone)
  {
  // Only ClassCastException is caught here. The timestamp is dereferenced for the notification
  // time, so it must not be null, while a null state is allowed and skips the switch.
  try{
	// Update message in database
    ArrayList<Message> messagesToUpdate = DataAccessFactory.getDataAccess().getMessagesByGuidOrGuidAndAcknId(this, guid, acknId);
    for (Message messageToUpdate : messagesToUpdate) {
      if(state!=null)
      {
    	  switch(state)
    	  {
          // A successful escalation records the reporting subscriber and its address as the
          // worker, and the timestamp as the finish time.
          case escalationSuccessful: 
    		  {	  
    	    	messageToUpdate.setState(state);
    	    	messageToUpdate.setWorker(subscriber);
    	    	messageToUpdate.setWorkerAddress(subscriberAddress);
    	    	messageToUpdate.setWorkFinishedTime(timestamp);   
    		  }
    		  break;
          // A positive acknowledgement with feedback names the local user, taken from a string
          // resource, as the worker, and the subscriber argument is not used.
          case posAcknowledgedWithFeedback:{
	            // Persist state
	            messageToUpdate.setState(state);
	            messageToUpdate.setAcknowledgeFeedbackTime(timestamp);
	            messageToUpdate.setWorker(getString(R.string.message_acked_subscriber_me));
    	  	}
            break;
    	  }
      }
      // Gone is independent of the state, so a message can take both changes from one update.
      if (isGone)
      {
        messageToUpdate.setGone(timestamp);        
      }
      
      // The message is saved before the notification, so the detail activity opened from it reads
      // the updated record.
      DataAccessFactory.getDataAccess().updateMessage(this, messageToUpdate);
      
      // Prepare Intent and notify the user
      Intent notificationIntent = new Intent(getApplicationContext(), MessageDetailActivity.class);
      notificationIntent.putExtra("MessageId", messageToUpdate.getId());
      UserInformer.notifyUser(getApplicationContext(), messageToUpdate.getText(), updateText, timestamp.getTime(), R.drawable.status_bar_aktualisierung, notificationIntent, UserInformer.MESSAGE_GONE_ID);
  	  // Notify communication
      CommunicationFactory.getCommunication(messageToUpdate.getMessageType()).notifyNewMessageReceived(this.getApplicationContext());
      // One log entry is written per updated message, so a guid that matches several messages logs
      // several times.
      log(eLogSeverity.INFO, "processUpdate()", "Update with JobUID  " + guid + " and acknowledge ID " + acknId + " received.");
      }
    } catch(ClassCastException e){
      // A failed cast aborts the rest of the loop, so messages after the failing one are not
      // updated.
      log("process Update", "Error: ", e);
    }
  }
  
  /**
   * Returning null means clients cannot bind; the service only works as a started service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  /**
   * Quittiert die Meldung positiv oder negativ
   * @param context
   * @param posAckn
   * @param messageID
   */
  private void sendAckn(Context context, Boolean posAckn, Long messageID)
  {
	  // Loads the message by id and hands it to its own acknowledge method, with this service as
	  // the context.
	  Message message = DataAccessFactory.getDataAccess().getMessage(context, messageID);
	if(posAckn){
    	message.tryAcknowledgePositiv(this);
    }
    else{
    	message.tryAcknowledgeNegativ(this);
    }
  }
  
  /**
   * Extrahiert Bereitschaftsdaten aus Antwort und struktiert um
   * 
   * @param serviceTeamMembers
   *          Array with service team members.
   */
  protected void updateStandby(String[] serviceTeamMembers)
  {
    // Krass: Wir müssen über 2 verschiedene Datenstrukturen einfacher string array in eine service team klasse übergeben
	ArrayList<ServiceTeam> serviceTeams = new ArrayList<ServiceTeam>();
	// Each raw member string becomes one ServiceTeam of type PSWLeitzach, so three strings give
	// three teams.
	for (int i = 0; i < serviceTeamMembers.length; i++)
	{
	  // TODO We dont know if the type PSWLeitzach is correct at the moment!!!!!!
	  ServiceTeam serviceTeam = new ServiceTeam(getApplicationContext(), serviceTeamMembers[i], eServiceTeamType.PSWLeitzach);
	  serviceTeams.add(serviceTeam);
	}
	// TODO: Here we should check for null exceptions. If an standby response is empty
    // 		   we should not set the data to the list. Show info ("No service teams data set in the backend");

    DataAccessFactory.getDataAccess().clearAllServiceUnitEntries(this, eServiceTeamType.PSWLeitzach );
    // Clearing before filling replaces the whole PSWLeitzach set. An empty array leaves it empty,
    // and the notification still follows.
    DataAccessFactory.getDataAccess().fillServiceUnit(this, serviceTeams, eServiceTeamType.PSWLeitzach);
    
    Intent notificationIntent = new Intent(getApplicationContext(), ServiceTeamListActivity.class);

    // Notify the user
    UserInformer.notifyUser(this, getApplicationContext().getResources().getString(R.string.newStandbyDataReceived), System.currentTimeMillis(), R.drawable.status_bar_bereitschaft, notificationIntent, UserInformer.STANDBY_DATA_NOTIFY_ID);
	// Notify communication listeners
    CommunicationFactory.getTcpCommunication().notifyNewServiceTeamDataEvent(this);
  }
  
  /**
   * Extrahiert hermes spezifische Bereitschaftsdaten aus Antwort und speichert sie in eine Datenbank
   * Diese Methode sollte eigentlich aus dem UI-Thread aufgerufen werden.
   * 
   * 
   */
  protected void updateStandbyHermes(ArrayList<SessionControlData> serviceTeamMembers)
  {
    // Null or empty input only logs a warning, and the stored Hermes teams stay untouched.
    if (serviceTeamMembers != null && serviceTeamMembers.size() > 0)
    {
    	UpdateStandbyHermesTask updateStandbyHermesTask = new UpdateStandbyHermesTask(this, serviceTeamMembers);
    	// The "" argument is ignored by doInBackground. Parsing and database work run off the main
    	// thread, and the notification follows in onPostExecute.
    	updateStandbyHermesTask.execute("");
    }
    else
    {
      log(eLogSeverity.WARNING, "updateStandbyHermes()", "Data missing");
    }    
  }
  
  
  
  /**
   * Decodiert Statusänderungen von Teilnehmer, Speichet diese in SharedPreferences 
   * Repräsentation des Status zusätzlich in einem Icon auf dem Homescreen
   * 
   * @param newStatus
   *          ID of the new subsciber state.
   * @param subscriberName
   *           Name of the Subscriber
   */
  protected void updateSubscriberState(String newStatus, String subscriberName){
  	// The preferences file name "SusbcriberStatus" is spelled as written here, and every reader
  	// must use the same spelling. The "Update" time is stored first.
  	SharedPreferences sharedSettings = getSharedPreferences("SusbcriberStatus", 0);
  	SharedPreferences.Editor editor = sharedSettings.edit();
  	editor.putString("Update", GetDate()); 	
  	editor.apply();
  	
	  // A name containing "Telefon number unknown" is shown as the localized unknown text, and the
	  // stored name is removed instead of overwritten.
	  if(subscriberName.contains("Telefon number unknown")){
		  subscriberName = getString(R.string.subscriberStatusUnknown);
		  editor.remove("CurrentSubscriberStateName");
	
	  } else{
	  	editor.putString("CurrentSubscriberStateName", subscriberName);
	  }		  
	  // The same editor stays in use after apply, so each later apply writes the changes made
	  // since the previous one.
	  editor.apply();
	  try{	  	
	  	// A numeric status is stored as is, for example "3" becomes 3. Text that fails to parse
	  	// stores the ordinal of eSubscriberStatus.Unattainable instead.
	  	editor.putInt("CurrentSubscriberState", Integer.parseInt(newStatus)); 
	  } catch(NumberFormatException e) {
	  	editor.putInt("CurrentSubscriberState", eSubscriberStatus.Unattainable.ordinal());
	  }  
  	editor.apply();
	  
	// Prepare Intent
	Intent notificationIntent = new Intent(getApplicationContext(), SubscriberStatusActivity.class);

	// Notify the user
    UserInformer.notifyUser(getApplicationContext(), getApplicationContext().getResources().getString(R.string.subscriberStatusNewDataReceived),  System.currentTimeMillis(), R.drawable.status_bar_bereitschaft, notificationIntent, UserInformer.SUBSCRIBER_STATE_DATA_NOTIFY_ID);
    // Notify communication listeners
    CommunicationFactory.getTcpCommunication().notifyNewSubscriberStatusDataEvent(this, newStatus, subscriberName);
    // Listeners and the log get the substituted display name when the number was unknown.
    log(eLogSeverity.INFO, "updateSubscriberState", "Set new subscriber " + subscriberName);
    // Update des Icons auf dem Homescreen
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    // Collects the ids of every placed SubscriberStateWidgetProvider widget, so all of them
    // refresh.
    int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, SubscriberStateWidgetProvider.class));
    Intent updateWidgetIntent = new Intent();
    updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // The ids are sent under the custom key "providerWidgetIds", not under
    // AppWidgetManager.EXTRA_APPWIDGET_IDS.
    updateWidgetIntent.putExtra("providerWidgetIds", ids);
    sendBroadcast(updateWidgetIntent);
  }
  private String GetDate()
  {
	  // The pattern gives hour:minute, two spaces, the abbreviated weekday in the default locale,
	  // then day.month.year. A new formatter is made on each call.
	  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm  E dd.MM.yyyy");	
	  // SimpleDateFormat.format accepts the boxed long as a Number of epoch milliseconds.
	  return sdf.format(System.currentTimeMillis());
  }  
  
  /**
   * Processes a deadman control message. This will initiate or terminate a
   * client-side DeadMan session.
   * 
   * @param deadManResponseTypeString
   *          The index of the deadman control type
   * @param monitoringID
   *          The id of the monitoring session
   * @param logger
   *          The logger
   */
  protected void updateDeadmanMonitoring(String deadManResponseTypeString, String monitoringID, ACCLogger logger)
  {
    DeadMan deadMan;
      
    // Process DeadMan control message
    try
    {
      // Get DeadMan SINGLETON
      deadMan = DeadMan.GetInstance(getApplicationContext());

      // The string is used as an index into the declaration order of eDeadManResponse, so "0"
      // picks the first constant. A value out of range raises ArrayIndexOutOfBoundsException,
      // which the first catch handles, and text that is not a number goes to the second catch.
      eDeadManResponse deadManResponseType = DEADMAN_CONTROL_TYPES[Integer.parseInt(deadManResponseTypeString)];
      // There is no default branch, so any constant other than these four does nothing.
      switch (deadManResponseType)
      {
        case Start:
          deadMan.startDeadManMonitoring(this, monitoringID);
          break;
  
        case Stop:
          deadMan.stopDeadManMonitoring(this, monitoringID);
          break;
  
        case Restart:
          deadMan.restartDeadManMonitoring(this, monitoringID);
          break;
  
        case Fail:
          deadMan.failedDeadManMonitoring(this, monitoringID);
          break;
      }
    }
    catch (IndexOutOfBoundsException e)
    {
      // Out-of-range codes are logged through the logger passed in, while parse errors use this
      // service's own log helper.
      logger.Log(eLogSeverity.WARNING, MESSAGE_RECEIVER_SERVICE, "processData()", "Exception occurred" + e.toString());
    } catch (NumberFormatException e)
    {
      log("processData()", "Exception occurred", e);
    }
  }
  /**
   * Processes a message for the man alone message transmit procedure.
   * This method is responsible for processing the man alone result 
   * receieved from the backend.
   * 
   * @param manAloneMessage The client message
   * @param manAloneMessageStatus The backend result of the man alone call.
   */
  protected void updateManAloneStatus(String manAloneMessage, String manAloneMessageStatus) {
    Intent notificationIntent = new Intent(getApplicationContext(), ManAloneActivity.class);
    String manAloneMessageStatusText = "";
    // -1 stays when parsing fails and matches no case. The status text then stays empty, and the
    // notification is still posted.
    int  manAloneMessageStatusInt = -1;
    
    try
    {
      manAloneMessageStatusInt = Integer.parseInt(manAloneMessageStatus);
    } catch (NumberFormatException ex)
    {
      log("updateManAloneStatus", "Error parsing received man alone message status.", ex);
    }
    // 0 means the message was transmitted. The two ACCErrorCodes values mean escalation running
    // and escalation finished successfully, and any other code leaves the text empty.
    switch (manAloneMessageStatusInt)
    {
      case 0: manAloneMessageStatusText = getString(R.string.manAloneMessageTransmitted); break;
      case ACCErrorCodes.CONF_S_INFO: manAloneMessageStatusText = getString(R.string.manAloneMessageEscalationRunning); break;
      case ACCErrorCodes.JOB_S_FINISHEDOK: manAloneMessageStatusText = getString(R.string.manAloneMessageEscalationSuccessful); break;
    }
    
    // The notification uses the message text's hashCode as its id, so texts that are the same
    // share an id and different texts get their own.
    log(eLogSeverity.INFO, "updateManAloneStatus", "Received new man alone message");
    
    // Notify the user
    UserInformer.notifyUser(getApplicationContext(), manAloneMessage, manAloneMessageStatusText, System.currentTimeMillis(), R.drawable.status_bar_infomeldung, notificationIntent, manAloneMessage.hashCode());
    
  }
  // ------------------------------------------------------------------------
  // private Methoden
  // ------------------------------------------------------------------------
  /**
   * log the exception to logcat and the text file
   * 
   * @param method
   * @param message
   * @param exception
   */
  private void log(String method, String message, Throwable exception)
  {
    // Each call fetches the logger singleton. This variant always logs at WARNING, together with
    // the exception.
    ACCLogger logger = ACCLogger.GetInstance(this);
    logger.Log(eLogSeverity.WARNING, "MessageReceiverService",  method, message, exception);
  }
  /**
   * log the message to logcat and the text file
   * 
   * @param method
   * @param message
   */
  private void log(eLogSeverity logSeverity, String method, String message)
  {
    // Same as above, but the caller picks the severity and no exception is attached.
    ACCLogger logger = ACCLogger.GetInstance(this);
    logger.Log(logSeverity, "MessageReceiverService",  method, message);
  }
  // ------------------------------------------------------------------------
  // public Methoden
  // ------------------------------------------------------------------------
  public class UpdateStandbyHermesTask extends
  			AsyncTask<String, String, String> {
	  	/**
	  	 * The creating service is passed in as the context for preferences, database and
	  	 * notification calls.
	  	 */
	  	private Context context;
	  	ArrayList<SessionControlData> serviceTeamMembers;
	  	public UpdateStandbyHermesTask(Context contxt, ArrayList<SessionControlData> serviceTeamMembersList) {
	 		context = contxt;
	 		serviceTeamMembers = serviceTeamMembersList;
	 		}
	 	/**
	 	 * Runs on the main thread after doInBackground, even when that step logged an exception,
	 	 * so the notification and the listener event always follow.
	 	 */
	 	@Override
	 	protected void onPostExecute(String result) {

 	 		// Prepare Intent
 	 		Intent notificationIntent = new Intent(getApplicationContext(), ServiceTeamListHermesActivity.class);

	 		// Notify the user    
	 		UserInformer.notifyUser(context, context.getApplicationContext().getResources().getString(R.string.newStandbyDataReceived), System.currentTimeMillis(), R.drawable.status_bar_bereitschaft, notificationIntent, UserInformer.STANDBY_DATA_NOTIFY_ID);
	 		// Notify communication listeners
	 		CommunicationFactory.getTcpCommunication().notifyNewServiceTeamDataEvent(context);
	 		super.onPostExecute(result);
	 	}

	 	@Override
	 	protected String doInBackground(String... string) {
	 		// Keyed by team name, so subscriber records of the same team end up in one
	 		// ServiceTeam.
	 		Map<String, ServiceTeam> serviceTeams = new HashMap<String, ServiceTeam>();
	 		ArrayList<String[]> escalationRowFunctions = new ArrayList<String[]>();
	 		
	 		// Function and subscriber name values go to the "ServiceTeamHermes" preferences.
	 		SharedPreferences sharedSettings = context.getSharedPreferences("ServiceTeamHermes", 0);
	 		SharedPreferences.Editor editor = sharedSettings.edit(); 

	 		// iterate all subscribers setting them to services teams
	 		try {
	 			// Records whose name matches no key, or whose field count differs from the one
	 			// expected, are skipped, but they still update LastUpdate.
	 			for (SessionControlData serviceTeamMember : serviceTeamMembers)
	 			{
	 					// Holle Wert aus dem Datensatz
	 					String[] infos = serviceTeamMember.getValue().split(";"); 
	 
	 					if(serviceTeamMember.getName().compareTo(HERMES_RESPONSE_KEY_SERVICETEAM_SUBSCRIBERS) == 0 && infos.length == 4){
	
		 			 		try
		 			 		{
		 			 				// Teamname;Teilnehmer;Position;Eskalationsstufe
									String serviceUnitName = infos[0];
									String subscriberName = infos[1];
									// A non-numeric position or step is caught just below, so only
									// that record is dropped and the loop goes on.
									int position = Integer.parseInt(infos[2]);
									int escalationStep = Integer.parseInt(infos[3]);
									SubscriberHermes subscriber = new SubscriberHermes(serviceUnitName, subscriberName, position, escalationStep);
									ServiceTeam serviceTeam;
									// service team liste wird mit hilfe einer hashmap zu funktionalitäten zugewiesen.
			 			 			if(!serviceTeams.containsKey(serviceUnitName)){
					 					// A new team gets its name in both constructor arguments.
					 					serviceTeam = new ServiceTeam(serviceUnitName, serviceUnitName);
					 				} else{
			 			 				serviceTeam = serviceTeams.get(serviceUnitName);
					 				}
			 			 			// TODO: Fehlt: TCPTeamMember Adresse 
			 			 			serviceTeam.putSubscriber(subscriber);
									// Putting an existing team back again is harmless, since it is
									// the same object.
									serviceTeams.put(serviceUnitName, serviceTeam);
										
		 			 		} catch (NumberFormatException e) {
		 			 			ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		 			 			logger.Log(eLogSeverity.WARNING, "MessageReceiverService",  "setSubscribers()", "Exception: ", e);
		 			 		} catch(Exception e){
		 			 			ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		 			 			logger.Log(eLogSeverity.WARNING, "MessageReceiverService",  "setSubscribers()", "Exception: ", e);
		 			 		}
	 			 		} else if(serviceTeamMember.getName().compareTo(HERMES_RESPONSE_KEY_FUNCTION) == 0 && infos.length == 2){
	 			 			// Bereitschaftsname + BereitschaftsId
		 			 			editor.putString("SubscriberFunction", infos[0]); 
		 						// An EscalationRow record stores the function name and its id, and
		 						// a later record of the same kind overwrites them.
		 						editor.putString("SubscriberFunctionID", infos[1]);	
	 			 		} else if(serviceTeamMember.getName().compareTo(HERMES_RESPONSE_KEY_SUBSCRIBERNAME) == 0 && infos.length == 1){
	 			 			// Stores the single field as the subscriber name.
	 			 			editor.putString("SubscriberName", infos[0]);
	 			 		} else if(serviceTeamMember.getName().compareTo(HERMES_RESPONSE_KEY_ESCALATION_ROW_FUNCTION) == 0 && infos.length == 2){
		 						// Each escalation row function pair is collected and written to
		 						// the mapping table after the loop.
		 						String[] esalationRowFunction = {infos[0], infos[1]};
		 						escalationRowFunctions.add(esalationRowFunction);
	 			 		}
		 				// Aktualisierungszeitpunkt
		 			 	editor.putString("LastUpdate", GetDate());
		 			 	// LastUpdate is written and applied once per record, so the value left is
		 			 	// the time of the last record.
		 			 	editor.apply();
	 			}	
	 			// The database is changed only after all records are parsed. An exception outside
	 			// the inner try skips all three steps, leaving the stored teams as they were while
	 			// the preferences already applied stay.
	 			DataAccessFactory.getDataAccess().hermesRefillFunctionMappingTable(context, escalationRowFunctions);
	 			DataAccessFactory.getDataAccess().clearAllServiceUnitEntries(context, eServiceTeamType.Hermes);
	 			ArrayList<ServiceTeam> serviceTeamList = new ArrayList<ServiceTeam>(serviceTeams.values());
	 			// The team map is copied into a list, and the Hermes set is cleared and then
	 			// refilled from it.
	 			DataAccessFactory.getDataAccess().fillServiceUnit(context, serviceTeamList, eServiceTeamType.Hermes);
	 			
	 			//FIXME synchronisieren Sinnvoll?
	 		} catch (Exception e) {
	 			// Errors are logged, and null is still returned, so onPostExecute runs anyway.
	 			ACCLogger logger = ACCLogger.GetInstance(context);
	 			logger.Log(eLogSeverity.WARNING, "MessageReceiverService",  "updateStandbyHermes()", "Exception occured " + e);
	 		}

	 		// The result is not read; onPostExecute only forwards it to super.
	 		return null;
	 	}
  }
  
 /**
  * Shaker - BroadcastReceiver
  *
  */
 private class MessageReceiverServiceReceiver extends BroadcastReceiver { 

   	 /**
   	  * Reacts only while no acknowledgement has been sent for the current shake session. The
   	  * receiver stays registered until processJob replaces it.
   	  */
   	 @Override 
   	 public void onReceive(Context context, Intent intent) { 

   		 if(intent.getAction().equals("ACC.MobileGUI.Shake") && !shakeResponseSent){
   			 final eShakeDirection shakeDirecton = (eShakeDirection) intent.getSerializableExtra("keyShakeDirection");
   			 final eShakeInitiator shakeInitiator = (eShakeInitiator) intent.getSerializableExtra("keyShakeResultDestination");
   			 // Shakes meant for other initiators are ignored without setting the flag, so a later
   			 // message shake is still accepted.
   			 if(shakeInitiator.equals(eShakeInitiator.message)){
   				 shakeResponseSent = true;
   				 // -1 marks a missing id. The acknowledgement is then skipped, but the
   				 // notification is still cancelled and the speech output still sent.
   				 Long messageID = intent.getLongExtra("keyMessageID", -1L);
   				 // Only positive_y counts as positive, and every other direction sends a negative
   				 // acknowledgement.
   				 Boolean posAckn = shakeDirecton.equals(eShakeDirection.positive_y);
   				 if(messageID != -1L) sendAckn(context, posAckn, messageID);
   				 
   				 // Die Shaker-Message wird gecancelt 
   				 NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
   				 // Cancels the notification posted in processJob under MESSAGE_NEW_ID.
   				 manager.cancel(UserInformer.MESSAGE_NEW_ID);
   				 
   				// Stoppe die Alarmton Ansage
   				 Intent notificationSound = new Intent("ACC.MobileGUI.StopNotificationSound");  
   				 // Asks whatever plays the alarm sound to stop, through an app-defined action.
   				 context.sendBroadcast(notificationSound);
   				 
   				// TTS Message Ausgabe
   				 Intent textToSpeechIntent = new Intent(getApplicationContext(), TextToSpeechService.class);
   				 // Information zum Stop setzen
   				 textToSpeechIntent.putExtra("key_stop_message_id", messageID);
   				 // Nachricht anreichern
   				 if(posAckn){
   					 // The spoken confirmation matches the direction that was sent;
   					 // key_stop_message_id tells the speech service which message to stop.
   					 textToSpeechIntent.putExtra("key_notification", context.getResources().getString(R.string.textToSpeechPosAckSent));  					 
   				 } else{
   					 textToSpeechIntent.putExtra("key_notification", context.getResources().getString(R.string.textToSpeechNegAcknSent));  	
   				 }
   				 

					   	// Starte TTS
					   	context.startService(textToSpeechIntent);
   			 }
   		 }
   	 } 
 }

   
}
