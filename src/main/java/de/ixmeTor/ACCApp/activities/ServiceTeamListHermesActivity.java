/*
 * Shows the signed-in user's Hermes service teams in a list and lets the user request a team
 * update or set chosen teams to standby or off. Each resume registers this activity as standby
 * listener on TCP and SMS communication, resets the local flags and calls refreshView. refreshView
 * reads the subscriber name, function and last-update text from the "ServiceTeamHermes" shared
 * preferences, and loads the team map from the data access layer. Sending a request writes a
 * waiting text under the last-update key and sets isSendingHermesRequest. onStandbySent clears
 * that flag and stores a result text, while onNewStandbyData only redraws. onPause removes both
 * listeners, so callbacks reach this screen only while it is resumed.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.communication.common.IStandbyEventListener;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.enums.eServiceTeamHermesSubset;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.notification.UserInformer;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermesListAdapter;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermesMini;

import java.util.ArrayList;
import java.util.TreeMap;

public class ServiceTeamListHermesActivity extends BaseListActivity implements IStandbyEventListener{

	
	// Fields
	private Boolean isSendingHermesRequest;
	/**
	 * True while the loaded team map is empty; set in refreshView and read by onPrepareOptionsMenu
	 * to hide the standby and off items.
	 */
	private Boolean mustUpdateServiceTeams;
	private ServiceTeamHermesListAdapter adapter;
	private ProgressBar progressBar;
	private TextView userInformationTextView;
	private TextView subscriberNameTextView;
	private TextView subscriberFunctionTextView;
	private TextView lastUpdateTextView;
	/**
	 * Maps team name to its signed-in flag (true means signed in, as getServiceTeamList treats
	 * it). A TreeMap keeps the names in natural String order, so the list and both dialogs show
	 * teams sorted.
	 */
	private TreeMap<String, Boolean> serviceTeamList;
	/**
	 * Read from preferences in refreshView; it is used both to load the team map and as the
	 * subscriber sent with status requests.
	 */
	private String userSubscriberName;
	
	// constants
	private static final String SERVICE_TEAM_LIST_HERMES_ACTIVITY = "ServiceTeamListHermesActivity";
	/**
	 * Public so other code can read and write the same preference file and keys below.
	 */
	public static final String SHARED_SERVICE_TEAM_HERMES_PREFERENCES = "ServiceTeamHermes";
	public static final String KEY_SUBSCRIBERNAME = "SubscriberName";
	public static final String KEY_SUBSCRIBERFUNCTION_ID = "SubscriberFunctionID";
	public static final String KEY_SUBSCRIBERFUNCTION = "SubscriberFunction";
	public static final String KEY_LAST_UPDATE = "LastUpdate";
	/**
	 * Intent extra key; its value is the team name string only, not the team object.
	 */
	public static final String INTENT_KEY_SERVICETEAM_HERMES = "ServiceTeamHermes";
	
	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////// Activity standard methods //////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	
	//constants
	private final int DIALOG_SELECT_SERVICE_UNITS_REGISTER = 0;
	/**
	 * onCreateDialog treats any id other than the register id as sign-out.
	 */
	private final int DIALOG_SELECT_SERVICE_UNITS_SIGN_OUT = 1;
	
	/**
	 * start's the activity
	 * @param icicle
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		//Standard
		super.onCreate(icicle);
		// Only the header is set here; the other views and all state are initialised in onResume,
		// so they are fresh after every return to the screen.
		logInfo("onCreate", "started");
		// inflate layout
		setContentView(R.layout.service_team_list_hermes);
		//set header text
		TextView textViewServiceTeamName = (TextView) findViewById(R.id.textHeader);
		textViewServiceTeamName.setText(R.string.headerServiceTeamsHermes);
		//stop accoustic signal
		UserInformer.stopAcusticSignal(this);
	}
	
	/**
	 * on pause
	 */
	@Override
	protected void onPause() {
		//Standard
		super.onPause();
		//Communications
		CommunicationFactory.getTcpCommunication().removeOnStandbyEventListener(this, this.getApplicationContext());
		//remove Cellphone listener
		CommunicationFactory.getSmsCommunication().removeOnStandbyEventListener(this, this.getApplicationContext());
	}

	/**
	 * on resume (on wakeup or if the user switch from the home screen)
	 */
	@Override
	protected void onResume() {
		//Standard
		super.onResume();
		// Listener registration here pairs with removal in onPause; without it no standby results
		// would reach this activity.
		logInfo("onResume()", "started");
		//TCP
		CommunicationFactory.getTcpCommunication().setOnStandbyEventListener(this, this.getApplicationContext());
		//Cellphone
		CommunicationFactory.getSmsCommunication().setOnStandbyEventListener(this, this.getApplicationContext());
		//init
		progressBar = (ProgressBar)findViewById(R.id.progressBarMessageWait);
		// Views are looked up again on each resume because refreshView writes to all of them.
		userInformationTextView = (TextView)findViewById(R.id.informationField);
		subscriberNameTextView = (TextView)findViewById(R.id.userName);
		subscriberFunctionTextView = (TextView)findViewById(R.id.userFunction);
		lastUpdateTextView = (TextView)findViewById(R.id.hermesLastUpdateUpdateValue);
		//init local vars
		isSendingHermesRequest = false;
		// Starts true so the standby and off items stay hidden until refreshView finds at least
		// one team.
		mustUpdateServiceTeams = true;
		// Empty placeholder; refreshView replaces it with the map from the data access layer.
		serviceTeamList = new TreeMap<String, Boolean>();
		//refresh
		refreshView();
		logInfo("onResume()", "finished");
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// System listener /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * onClick - User clicking event.
	 * opens the details of the clicked service team.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		//variables
		ServiceTeamHermesMini serviceTeamMini = (ServiceTeamHermesMini)l.getItemAtPosition(position);
		//prepare start activity
		Intent subscribersListIntent = new Intent(this, ServiceTeamDetailsHermesActivity.class);
		// The details activity receives only the clicked team's name under
		// INTENT_KEY_SERVICETEAM_HERMES.
		subscribersListIntent.putExtra(INTENT_KEY_SERVICETEAM_HERMES, serviceTeamMini.getServiceTeamName());
		//start activity
		startActivity(subscribersListIntent);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Reaktion auf Optionsbuttons des Handys //////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Laden des Options Menues
	 * @param menu
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		logInfo("onCreateOptionsMenu()", "started");
    	MenuInflater inflater = getMenuInflater();
    	// Inflates the menu resource; item visibility is decided later in onPrepareOptionsMenu.
    	inflater.inflate(R.menu.option_menue_service_team_list_hermes, menu);
    	logInfo("onCreateOptionsMenu()", "finished");
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * anpassen des Optionsmenues
	 * @params menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		//Sending / Receiving active state 
		Boolean sendingTCPMessage = NewSettingsActivity.getIsSendingState(this);
		
		// While the app-wide sending state is active the menu is refused: a toast is shown and
		// false is returned, so the menu does not open.
		if(!sendingTCPMessage)
		{
			logInfo("onPrepareOptionsMenue()", "started");
			//Menuitems
			MenuItem setStandbyMenueItem = menu.findItem(R.id.optionMenueItemSetStandby);
			MenuItem setOffbyMenueItem = menu.findItem(R.id.optionMenueItemSetOff);
			
			// Standby and off need a known team list and no pending request; the update item is
			// not touched, so it stays usable to load the list.
			if(isSendingHermesRequest || mustUpdateServiceTeams)
			{
				setStandbyMenueItem.setVisible(false);
				setOffbyMenueItem.setVisible(false);
			}
			else
			{
				setStandbyMenueItem.setVisible(true);
				setOffbyMenueItem.setVisible(true);
			}
			
			logInfo("onPrepareOptionsMenue()", "finished");
			
			// Returns the superclass result so the menu can open with the visibility chosen above.
			return super.onPrepareOptionsMenu(menu);
		}
		else
		{
			Toast.makeText(this, getString(R.string.toastCurrentlySending), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Reaktion auf anklicken eines Icons in den Options
	 * @param item
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		logInfo("onOptionsItemSelected()", "started");
		//Update all service teams of this location 
		switch (item.getItemId()) {

		case R.id.optionMenueItemUpdateServiceTeams:
			// The order matters: the request is sent, then isSending stores the waiting text and
			// sets the flag, so refreshView can show the progress bar at once.
			CommunicationFactory.getTcpCommunication().updateServiceTeamsHermes(this);
			//sending state
			isSending();
			refreshView();
			break;
		
        case R.id.optionMenueItemSetStandby:
        	// Removing first forces onCreateDialog to run again; a cached dialog would otherwise
        	// show the choices from when it was first built.
        	removeDialog(DIALOG_SELECT_SERVICE_UNITS_REGISTER);
	    	showDialog(DIALOG_SELECT_SERVICE_UNITS_REGISTER);
	    	break;
		
        case R.id.optionMenueItemSetOff:
        	removeDialog(DIALOG_SELECT_SERVICE_UNITS_SIGN_OUT);
	    	showDialog(DIALOG_SELECT_SERVICE_UNITS_SIGN_OUT);
            break;
            
        default:
        	// Unknown items go to the superclass, and this path returns without logging
        	// "finished".
        	return super.onOptionsItemSelected(item);
        }
		logInfo("onOptionsItemSelected()", "finished");
        return true;
    }
	
	/**
	 * Enables multiple selection of ServiceTeams to set as "Standby" or "OFF"
	 * @param index
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog(final int index) {
		// Holds the names checked in this dialog instance; final so the anonymous listeners below
		// can share it.
		final ArrayList<String> selectedServiceTeams = new ArrayList<String>();
		//AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The choice list is built from the current map: register offers teams not signed in,
        // sign-out offers teams signed in.
        builder.setTitle(R.string.subscriberChooseServceTeam);
        //which service units should be available
        final String[] serviceTeamsChoiceArray; 
        
        //set choice from hermes
        if(index == DIALOG_SELECT_SERVICE_UNITS_REGISTER)
        	serviceTeamsChoiceArray = getServiceTeamArray(eServiceTeamHermesSubset.notSingedIn);
        else
        	serviceTeamsChoiceArray = getServiceTeamArray(eServiceTeamHermesSubset.signedIn);
        
        //Dialog erstellen
        if(serviceTeamsChoiceArray.length > 0)
        {
        	//Multistates
            builder.setMultiChoiceItems(serviceTeamsChoiceArray, null,
                    new DialogInterface.OnMultiChoiceClickListener() {
            	
                // whichUnit is the position in serviceTeamsChoiceArray, so it maps back to the
                // displayed name; with null initial states every item starts unchecked.
                public void onClick(DialogInterface dialog, int whichUnit, boolean isChecked) {
                	//selected service unit
                	String selectedServiceUnit = serviceTeamsChoiceArray[whichUnit];
                	//unit to list for hermes command
                    if (isChecked) {
                        // Example: checking "A", then "B", then unchecking "A" leaves ["B"] as the
                        // list sent on OK.
                        selectedServiceTeams.add(selectedServiceUnit);
                    } 
                    else if (selectedServiceTeams.contains(selectedServiceUnit)) {
                        selectedServiceTeams.remove(selectedServiceUnit);
                    }
                }
            });
            
            //OK - button
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                // OK with nothing checked sends nothing and leaves the flags and view unchanged.
                public void onClick(DialogInterface dialog, int whichButton) {
                	//if at least one service teams in the hermes list set "on duty" - "off duty"
                	if(selectedServiceTeams.size() > 0)
                	{
                		//Inform Hermes of the change
	                	if(index == DIALOG_SELECT_SERVICE_UNITS_REGISTER)
	                		CommunicationFactory.getTcpCommunication().sendSetSubscriberStatusHermes(ServiceTeamListHermesActivity.this.getApplicationContext(), true, selectedServiceTeams, userSubscriberName);
	                	else
	                		CommunicationFactory.getTcpCommunication().sendSetSubscriberStatusHermes(ServiceTeamListHermesActivity.this.getApplicationContext(), false, selectedServiceTeams, userSubscriberName);
	                	//sending state
	                	isSending();
	                	// Redraw after isSending so the waiting message and progress bar appear.
	                	refreshView();
                	}
                }
            });
            //Cancel - button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog; the selections are dropped with it.
                public void onClick(DialogInterface dialog, int whichButton) {
                    //User cancelled the dialog
                }
            });
        }
        else
        {
        	//if no service team could be found to set "on duty" - "off duty"
        	if(index == DIALOG_SELECT_SERVICE_UNITS_REGISTER)
        		builder.setMessage(R.string.hermesAddedNoServiceTeamToChooseFromStandby);
        	else 
        		builder.setMessage(R.string.hermesAddedNoServiceTeamToChooseFromOff);
	        // With no teams to choose, the dialog is just a message with a single OK button.
	        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	                //User ok clicked the dialog
	            }
	        });
        }
        // The built dialog is cached by the activity under index until removeDialog is called for
        // it.
        return builder.create();
    }

	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////// ENDE Reaktion auf Optionsbuttons ////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	//////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// others /////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Refresh the View
	 */
	private void refreshView()
	{
		//standard
		logInfo("refreshView()", "started");
		
		//Get subscriber informations
		userSubscriberName = getFromSharedPreferences(KEY_SUBSCRIBERNAME, getResources().getString(R.string.hermesUsernameUnknown));
		// The name is shown and also kept in userSubscriberName for the data lookup and status
		// requests.
		subscriberNameTextView.setText(userSubscriberName);
		// Missing keys fall back to the "unknown" strings from resources.
		String userFunction = getFromSharedPreferences(KEY_SUBSCRIBERFUNCTION, getResources().getString(R.string.hermesUserFunctionUnknown));
		subscriberFunctionTextView.setText(userFunction);
		
		//service team list
		serviceTeamList = DataAccessFactory.getDataAccess().getServiceTeamNamesHermes(getApplicationContext(), userSubscriberName);
		
		// Example: a map with zero entries sets the flag to true, which hides the standby and off
		// menu items.
		mustUpdateServiceTeams = (serviceTeamList.size() == 0)? true:false;
		
		//create view
		adapter = new ServiceTeamHermesListAdapter(this, R.layout.service_team_list_item_hermes, getServiceTeamListMini());
		// A new adapter is built on every refresh from the current map, so the list always matches
		// the last load.
		setListAdapter(adapter);
		//display information if the app is in sending process
		if(isSendingHermesRequest)
		{
			// The sending flag decides whether the wait message and progress bar are visible or
			// hidden.
			userInformationTextView.setText(R.string.messageWaitWhileSending);
			userInformationTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			userInformationTextView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		//set last Update text field
		lastUpdateTextView.setText(getFromSharedPreferences(ServiceTeamListHermesActivity.KEY_LAST_UPDATE, getString(R.string.subscriberStatusUnknown)));
		
		//standard
		logInfo("refreshView()", "finished");
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////// sending state /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	private void isSending() {
		//Shared Variables
		SharedPreferences sharedSettings = getSharedPreferences(ServiceTeamListHermesActivity.SHARED_SERVICE_TEAM_HERMES_PREFERENCES, MODE_PRIVATE);
		// Writes to the same preference file refreshView reads, so the last-update field shows the
		// wait text.
		SharedPreferences.Editor PreferencesEditor = sharedSettings.edit();
		// Overwrites the last-update text; onStandbySent later replaces it with a result text.
		PreferencesEditor.putString(ServiceTeamListHermesActivity.KEY_LAST_UPDATE, getString(R.string.messageWaitWhileSending));
    	//Bestätige Parameter
    	PreferencesEditor.apply();
    	// Set after the preference write; refreshView reads it to show the progress bar.
    	isSendingHermesRequest = true;
	}
	
	/**
	 * Callback from the communication layer when a standby request has been sent or has failed.
	 */
	@Override
	public void onStandbySent(eMessageEvent result, Context context) {
		// Cleared first so the refreshView call below hides the progress bar.
		isSendingHermesRequest = false;
		
		//Shared Variables
		SharedPreferences sharedSettings = getSharedPreferences(ServiceTeamListHermesActivity.SHARED_SERVICE_TEAM_HERMES_PREFERENCES, MODE_PRIVATE);
		// Any result other than messageSent stores the failure text; a sent message stores the
		// wait-for-answer text.
		SharedPreferences.Editor PreferencesEditor = sharedSettings.edit();
		
		//if message was sent or not
		if(!result.equals(eMessageEvent.messageSent))
	    	PreferencesEditor.putString(ServiceTeamListHermesActivity.KEY_LAST_UPDATE, getString(R.string.messageSendFailedShortMessage));
		else
	    	PreferencesEditor.putString(ServiceTeamListHermesActivity.KEY_LAST_UPDATE, getString(R.string.messageWaitForAnswer));

    	//Bestätige Parameter
    	PreferencesEditor.apply();
    	//update view
    	refreshView();
	}

	/**
	 * New standby data arrives as a callback; the redraw reloads the team map and preferences.
	 */
	@Override
	public void onNewStandbyData(Context context) {
		//update view
		refreshView();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////// independent methods /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * wrapper for ACCLogger - Log Info
	 * @param trace
	 * @param message
	 */
	private void logInfo(String trace, String message) {
		//Logger
		ACCLogger logger = ACCLogger.GetInstance(this.getApplicationContext());
        // Every entry is logged INFO with this class's tag and the given method name as trace.
        logger.Log(eLogSeverity.INFO, SERVICE_TEAM_LIST_HERMES_ACTIVITY, trace, message);
	}
	
	
	/**
	 * Returns defaultString when the key is not present in the "ServiceTeamHermes" preferences.
	 */
	private String getFromSharedPreferences(String key, String defaultString)
	{
		SharedPreferences sharedSettings = getSharedPreferences(SHARED_SERVICE_TEAM_HERMES_PREFERENCES, MODE_PRIVATE);
		return sharedSettings.getString(key, defaultString);
	}
	
	/**
	 * Filters the map keys by subset. Example: {A=true, B=false} gives [A] for signedIn, [B] for
	 * notSingedIn and [A, B] for all, each in the map's sorted order.
	 */
	private ArrayList<String> getServiceTeamList(eServiceTeamHermesSubset serviceTeamSubset)
	{
		//return value
		ArrayList<String> returnServiceTeamList = new ArrayList<String>();
		// Iterates the field map, not a copy, so the result reflects the map set by the last
		// refreshView.
		for(String serviceTeamName: serviceTeamList.keySet())
		{
			//so that no service team is twice or more in the return value
			if(!returnServiceTeamList.contains(serviceTeamName))
				switch (serviceTeamSubset)
				{
					case all:
						returnServiceTeamList.add(serviceTeamName);
						break;
						
					case notSingedIn:
						// The map value is unboxed here, and false selects the team as not signed
						// in.
						if(!serviceTeamList.get(serviceTeamName))
							returnServiceTeamList.add(serviceTeamName);
						break;
						
					case signedIn:
						if(serviceTeamList.get(serviceTeamName))
							returnServiceTeamList.add(serviceTeamName);
						break;
				}
		}
		// The result may be empty, which makes onCreateDialog show its no-team message instead of
		// a choice list.
		return returnServiceTeamList;
	}
	
	/**
	 * Turns every map entry into a list row object holding the name and signed-in flag, in sorted
	 * key order.
	 */
	private ArrayList<ServiceTeamHermesMini> getServiceTeamListMini()
	{
		//return value
		ArrayList<ServiceTeamHermesMini> returnServiceTeamList = new ArrayList<ServiceTeamHermesMini>();
		for(String serviceTeamName: serviceTeamList.keySet())
		{
			// The signed-in flag is passed to the row so the adapter can display it.
			ServiceTeamHermesMini serviceTeamMini = new ServiceTeamHermesMini(serviceTeamName, serviceTeamList.get(serviceTeamName));
			returnServiceTeamList.add(serviceTeamMini);
		}
		return returnServiceTeamList;
	}
	
	
	/**
	 * @param serviceTeamSubset - which service teams should be returned
	 * @return String array for the dialog
	 */
	private String[] getServiceTeamArray(eServiceTeamHermesSubset serviceTeamSubset)
	{
		// This local list shadows the field of the same name and only sets the array size.
		ArrayList<String> serviceTeamList = getServiceTeamList(serviceTeamSubset);
		String[] serviceTeamArray = new String[serviceTeamList.size()];
		int index = 0;
		
		// A second call with the same subset returns the same names in the same order while the
		// map is unchanged, so the indices stay in the bounds set above.
		for(String serviceTeam: getServiceTeamList(serviceTeamSubset))
		{
			// index counts filled slots; after the loop it equals the array length.
			serviceTeamArray[index] = serviceTeam;
			index++;
		}
		
		return serviceTeamArray;
	}
}
