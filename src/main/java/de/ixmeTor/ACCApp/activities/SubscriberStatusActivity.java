/*
 * Shows the subscriber status and name kept in the SusbcriberStatus shared preferences, and lets
 * the user ask the server for the current status or set a new one over TCP. Starting a request
 * marks the screen as sending: a wait text is stored under KEY_UPDATE, the two actions are hidden
 * and a progress bar is shown until a callback arrives. While resumed, the activity is registered
 * as subscriber-status listener on both the TCP and the SMS communication. Either callback clears
 * the sending flag and re-reads the stored values through refresh. The status is stored as an enum
 * ordinal, so the order of the eSubscriberStatus constants is part of the stored format.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eSubscriberStatus;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.subscriber.ISubscriberStateEventListener;

import java.util.ArrayList;

public class SubscriberStatusActivity extends BaseActivity implements View.OnClickListener, ISubscriberStateEventListener
{
   // Key names in the shared Preferences
   public static final String SHARED_SUBSCRIBER_STATUS_PREFERENCES = "SusbcriberStatus";
   /**
    * Holds the ordinal of the current eSubscriberStatus; readers use -1 as the default when
    * nothing is stored.
    */
   public static final String KEY_CURRENT_SUBSCRIBER_STATE = "CurrentSubscriberState";
   public static final String KEY_CURRENT_SUBSCRIBER_STATE_NAME = "CurrentSubscriberStateName";
   /**
    * Text shown in updateValue: set to the wait text when a request starts and to the failure text
    * when sending fails.
    */
   public static final String KEY_UPDATE = "Update";

   private final static String SUBSCRIBER_STATUS_ACTIVITY = "SubscriberStatusActivity";

   /**
    * Dialog id passed to removeDialog and showDialog; onCreateDialog builds the same selection
    * dialog whatever id it receives.
    */
   private final int DIALOG_SELECT_SUBSCRIBER_STATUS = 1;
   /**
    * Indexed by the stored ordinal to turn it back into an enum constant.
    */
   private static eSubscriberStatus[] SUBSCRIBER_STATUS_TYPES = eSubscriberStatus.values();

   /**
    * Status last read by refresh, or null when none is stored; used to leave it out of the
    * selection dialog.
    */
   private eSubscriberStatus currentStatus;

   /**
    * V A R I A B L E S
    */
   private TextView setNewState;
   private TextView getCurrentState;
   private TextView textViewCurrentStatueValue;
   private TextView textViewSubscriberNameValue;
   private TextView userInformation;

   private TextView updateValue;
   /**
    * True from the start of a request until one of the listener callbacks; it decides which
    * controls refresh shows. onResume resets it to false, so a request still pending across a
    * pause no longer shows the progress bar.
    */
   private boolean isSending;

   private ProgressBar progressbar;
   private ACCLogger logger;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      log(eLogSeverity.INFO, "onCreate()", "");

      setContentView(R.layout.subscriber_status);

      TextView headerText = (TextView) findViewById(R.id.textHeader);
      headerText.setText(getResources().getString(R.string.headerSubscriberStatus));

      textViewCurrentStatueValue = (TextView) findViewById(R.id.subscriberStatusValue);
      textViewSubscriberNameValue = (TextView) findViewById(R.id.subscriberNameValue);
      setNewState = (TextView) findViewById(R.id.subscriberStatusSet);
      getCurrentState = (TextView) findViewById(R.id.subscriberStatusGet);
      userInformation = (TextView) findViewById(R.id.subscriberStatusUserInformation);
      progressbar = (ProgressBar) findViewById(R.id.progressBarMessageWait);
      updateValue = (TextView) findViewById(R.id.subscriberStatusUpdateValue);

   }

   @Override
   protected void onResume()
   {
      isSending = false;
      refresh();

      getCurrentState.setOnClickListener(this);
      setNewState.setOnClickListener(this);

      // Registered on both channels, although requests are sent only over TCP; onPause removes
      // both registrations again.
      CommunicationFactory.getTcpCommunication().setOnSubscriberStatusEventListener(this, getApplicationContext());

      CommunicationFactory.getSmsCommunication().setOnSubscriberStatusEventListener(this, getApplicationContext());

      super.onResume();
   }

   @Override
   protected void onPause()
   {
      CommunicationFactory.getTcpCommunication().removeOnSubscriberStatusEventListener(this, getApplicationContext());

      CommunicationFactory.getSmsCommunication().removeOnSubscriberStatusEventListener(this, getApplicationContext());

      super.onPause();
   }

   @Override
   public void onClick(View v)
   {
      switch(v.getId())
      {
         case R.id.subscriberStatusGet:
         {
            // request the current status from the server
            isSending();

            // The answer comes later through onNewSubscriberInformationReceived or
            // onSubscriberStatusSent; the refresh right after only switches the view into the
            // sending state.
            CommunicationFactory.getTcpCommunication().sendGetSubscriberStatus(this);
            refresh();
            break;
         }
         case R.id.subscriberStatusSet:
         {
            // Removing the dialog first discards the cached one, so onCreateDialog runs again and
            // the option list is rebuilt without the status that is now current.
            removeDialog(DIALOG_SELECT_SUBSCRIBER_STATUS);
            showDialog(DIALOG_SELECT_SUBSCRIBER_STATUS);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Dialog
    */

   @Override
   protected Dialog onCreateDialog(int index)
   {
      log(eLogSeverity.INFO, "onCreateDialog()", "started");

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // The list leaves out currentStatus, so a list index need not equal an enum ordinal; the
      // chosen text is mapped back to the enum before sending.
      final String[] statusOptionsList = getStatusOptionList();

      builder.setTitle(R.string.subscriberChooseStatus);
      builder.setItems(statusOptionsList, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int index)
         {
            // send the chosen status as its ordinal to the server
            isSending();
            // The status is sent as its ordinal in decimal text; for example, the third enum
            // constant is sent as "2".
            CommunicationFactory.getTcpCommunication().sendSetSubscriberStatus(getApplicationContext(), String.valueOf(stringToeESubscriberStatus(statusOptionsList[index]).ordinal()));
            refresh();
         }
      });

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int index)
         {
            log(eLogSeverity.INFO, "onCreateDialog()", "negative clicked");
         }
      });

      log(eLogSeverity.INFO, "onCreateDialog()", "finished");

      return builder.create();
   }

   private void isSending()
   {
      // Writes the wait text before the request goes out, so the refresh that follows already
      // shows it; mode 0 is Context.MODE_PRIVATE.
      SharedPreferences sharedSettings = getSharedPreferences(SHARED_SUBSCRIBER_STATUS_PREFERENCES, 0);
      SharedPreferences.Editor editor = sharedSettings.edit();

      editor.putString(KEY_UPDATE, getString(R.string.messageWaitForAnswer));
      editor.apply();
      isSending = true;
   }

   private void refresh()
   {
      log(eLogSeverity.INFO, "refresh()", "started");
      int stateFromSharedPreferences = -1; // -1 indicates that there is nothing
                                           // saved up to now
      String subscriberName = getApplication().getResources().getString(R.string.subscriberStatusUnknown);

      try
      {
         SharedPreferences sharedSettings = getSharedPreferences(SHARED_SUBSCRIBER_STATUS_PREFERENCES, 0);

         stateFromSharedPreferences = sharedSettings.getInt(KEY_CURRENT_SUBSCRIBER_STATE, -1);
         // Any non-negative stored value is taken as an ordinal; -1 leaves currentStatus null, so
         // the dialog excludes no option.
         currentStatus = stateFromSharedPreferences > -1 ? SUBSCRIBER_STATUS_TYPES[stateFromSharedPreferences] : null;
         if (sharedSettings.contains(KEY_CURRENT_SUBSCRIBER_STATE_NAME) == true)
         {
            subscriberName = sharedSettings.getString(KEY_CURRENT_SUBSCRIBER_STATE_NAME, getApplication().getResources().getString(R.string.subscriberStatusUnknown));
         }
         updateValue.setText(sharedSettings.getString(KEY_UPDATE, getString(R.string.subscriberStatusUnknown)));
      }
      catch(NullPointerException e)
      {
         // A null here keeps the defaults (-1 and the unknown name), and the rest of refresh still
         // updates the views.
         log(eLogSeverity.INFO, "refresh()", "error occured", e);
      }

      // Reads the state from the preferences again on its own instead of using currentStatus.
      String stateAsText = getCurrentSubscriberStateAsString(this);

      log(eLogSeverity.INFO, "refresh()", "current subscriber state: " + stateFromSharedPreferences);

      textViewCurrentStatueValue.setText(stateAsText);
      textViewSubscriberNameValue.setText(subscriberName);
      // Sending hides both actions and shows the progress bar and the user hint; the other branch
      // restores both actions, makes them clickable and hides the progress views.
      if (isSending == true)
      {
         log(eLogSeverity.INFO, "refresh()", "current State: is sending");
         setNewState.setVisibility(View.INVISIBLE);
         getCurrentState.setVisibility(View.INVISIBLE);
         progressbar.setVisibility(View.VISIBLE);
         userInformation.setVisibility(View.VISIBLE);
      }
      else
      {
         log(eLogSeverity.INFO, "refresh()", "current State: is not sending");
         setNewState.setVisibility(View.VISIBLE);
         setNewState.setClickable(true);
         getCurrentState.setVisibility(View.VISIBLE);
         getCurrentState.setClickable(true);
         progressbar.setVisibility(View.INVISIBLE);
         userInformation.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Builds the dialog options in enum order and skips currentStatus; with no stored status, all
    * constants are listed. The ArrayList is then copied into an array of the same size.
    */
   private String[] getStatusOptionList()
   {
      ArrayList<String> statusOptions = new ArrayList<String>();

      for (eSubscriberStatus status : SUBSCRIBER_STATUS_TYPES)
      {
         if (status != this.currentStatus)
         {
            statusOptions.add(eSubscriberStatusToString(this, status));
         }
      }
      String[] returnValue = new String[statusOptions.size()];

      int idx = 0;
      for (String status : statusOptions)
      {
         returnValue[idx] = status;
         idx++;
      }
      return returnValue;
   }

   /**
    * Static, so any Context can render the stored status; returns the unknown text when nothing is
    * stored.
    */
   public static String getCurrentSubscriberStateAsString(Context context)
   {
      SharedPreferences prefs = context.getSharedPreferences(SHARED_SUBSCRIBER_STATUS_PREFERENCES, 0);

      // -1 indicates that there is nothing saved up to now
      int stateFromSharedPreferences = prefs.getInt(KEY_CURRENT_SUBSCRIBER_STATE, -1);
      String s;
      if (stateFromSharedPreferences > -1)
      {
         // get enum object
         eSubscriberStatus stateAsEnum = SUBSCRIBER_STATUS_TYPES[stateFromSharedPreferences];

         s = eSubscriberStatusToString(context, stateAsEnum);
      }
      else
      {
         s = context.getString(R.string.subscriberStatusUnknown);
      }
      return s;
   }

   /**
    * Maps each constant to its localized string resource; the default branch returns the unknown
    * text.
    */
   public static String eSubscriberStatusToString(Context context, eSubscriberStatus stateAsEnum)
   {
      String stateAsText;
      switch(stateAsEnum)
      {
         case Available:
            stateAsText = context.getResources().getString(R.string.subscriberStatusAvailable);
            break;
         case Meeting:
            stateAsText = context.getResources().getString(R.string.subscriberStatusMeeting);
            break;
         case Standby:
            stateAsText = context.getResources().getString(R.string.subscriberStatusStandby);
            break;
         case OutOfOffice:
            stateAsText = context.getResources().getString(R.string.subscriberStatusOutOfOffice);
            break;
         case Busy:
            stateAsText = context.getResources().getString(R.string.subscriberStatusBusy);
            break;
         case Unattainable:
            stateAsText = context.getResources().getString(R.string.subscriberStatusUnattainable);
            break;
         default:
            // should never happen
            stateAsText = context.getResources().getString(R.string.subscriberStatusUnknown);
            break;
      }
      return stateAsText;
   }

   /**
    * Reverses eSubscriberStatusToString by comparing against the localized texts; any text that
    * matches none of the first five checks, including the Unattainable text, yields Unattainable.
    */
   private eSubscriberStatus stringToeESubscriberStatus(String statusAsString)
   {
      eSubscriberStatus statusAsEnum;
      if (statusAsString.equals(getApplicationContext().getResources().getString(R.string.subscriberStatusAvailable)))
      {
         statusAsEnum = eSubscriberStatus.Available;
      }
      else if (statusAsString.equals(getApplicationContext().getResources().getString(R.string.subscriberStatusBusy)))
      {
         statusAsEnum = eSubscriberStatus.Busy;
      }
      else if (statusAsString.equals(getApplicationContext().getResources().getString(R.string.subscriberStatusMeeting)))
      {
         statusAsEnum = eSubscriberStatus.Meeting;
      }
      else if (statusAsString.equals(getApplicationContext().getResources().getString(R.string.subscriberStatusOutOfOffice)))
      {
         statusAsEnum = eSubscriberStatus.OutOfOffice;
      }
      else if (statusAsString.equals(getApplicationContext().getResources().getString(R.string.subscriberStatusStandby)))
      {
         statusAsEnum = eSubscriberStatus.Standby;
      }
      else
      {
         statusAsEnum = eSubscriberStatus.Unattainable;
      }
      return statusAsEnum;
   }

   /**
    * Fetches the logger through GetInstance on every call and keeps it in the logger field.
    */
   private void log(eLogSeverity severity, String methodName, String text)
   {
      logger = ACCLogger.GetInstance(this);
      logger.Log(severity, SUBSCRIBER_STATUS_ACTIVITY, methodName, text);
   }

   private void log(eLogSeverity severity, String methodName, String text, Throwable e)
   {
      logger = ACCLogger.GetInstance(this);
      logger.Log(severity, SUBSCRIBER_STATUS_ACTIVITY, methodName, text, e);
   }

   /**
    * On success only a toast is shown and KEY_UPDATE keeps the wait text; each failure case stores
    * the failure message there instead. Events not listed leave the preferences unchanged. In
    * every case the sending state ends and the view is refreshed.
    */
   @Override
   public void onSubscriberStatusSent(Context context, eMessageEvent sentEvent)
   {
      log(eLogSeverity.INFO, "onSubscriberStatusSent()", "started");

      SharedPreferences sharedSettings = getSharedPreferences(SHARED_SUBSCRIBER_STATUS_PREFERENCES, 0);
      SharedPreferences.Editor editor = sharedSettings.edit();

      switch(sentEvent)
      {
         case messageSent:
            Toast.makeText(this, getResources().getString(R.string.toastAnzeigeMessageSent), Toast.LENGTH_SHORT).show();
            break;

         // Both TCP-deactivated events show the same toast and the same failure text.
         case messageSentFailedTcpConnectionAndSmsDeactivated:
         case messageSentFailedTcpConnectionDeactivated:
            Toast.makeText(this, getResources().getString(R.string.communicationServiceTcpDeactivated), Toast.LENGTH_SHORT).show();

            editor.putString(KEY_UPDATE, getString(R.string.messageSendFailedShortMessage));
            break;

         case messageSentFailedInvalidXmlSenderMissing:
            Toast.makeText(this, getResources().getString(R.string.tcpAPPSentFailedDataMissing), Toast.LENGTH_SHORT).show();
            editor.putString(KEY_UPDATE, getString(R.string.messageSendFailedShortMessage));
            break;
         case messageSentFailed:
         case messageSentFailedNoService:
         case messageSentFailedRadioOff:
            Toast.makeText(this, getResources().getString(R.string.messageSendFailedShortMessage), Toast.LENGTH_SHORT).show();
            editor.putString(KEY_UPDATE, getString(R.string.messageSendFailedShortMessage));
            break;
         default:
            break;
      }
      editor.apply();

      isSending = false;
      refresh();
      log(eLogSeverity.INFO, "onStandbySent()", "finished");
   }

   /**
    * Ignores both arguments and re-reads the status, name and update text from the preferences
    * through refresh.
    */
   @Override
   public void onNewSubscriberInformationReceived(String newStatus, String subscriberName)
   {
      isSending = false;
      refresh();
   }
}
