/*
 * Shows a list with one row per service team and the subscriber currently on standby for it, built
 * from local standby data, and opens a details screen for the team whose row is tapped. The
 * options menu lets the app user set their own status to standby or off for chosen teams over TCP,
 * or request fresh service team data. While a request is pending, the isSending flag shows a
 * progress bar and text and hides the status menu items. The activity registers as standby
 * listener with the TCP and SMS channels in onResume and removes itself in onPause; their
 * callbacks clear isSending and rebuild the list. setSelectableServiceTeams fills the two name
 * arrays that the menu and the dialogs read.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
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
import de.ixmeTor.ACCApp.subscriber.Subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to display a list of the service units relevant to the automation computer.<p> 
 * Selecting a list entry opens the details of the selected service unit.
 *
 */
public class ServiceTeamListActivity extends BaseListActivity implements IStandbyEventListener
{
	/**
	 * ID of the app user's subscriber, mapped in onResume from the name in the "pref_subscriber"
	 * preference; compared with each team's standby entry and sent along with every status change.
	 */
	private String subscriberID;
	/**
	 * True from the moment a status change or team update is sent until onStandbySent or
	 * onNewStandbyData arrives; set false in each onResume.
	 */
	private Boolean isSending;
	
	/**
	 * Source name written with every log entry of this activity.
	 */
	private static final String SERVICE_TEAM_LIST_ACTIVITY = "ServiceTeamListActivity";
	
	/**
	 * Replaced by a new cursor on every reloadCursor call; each row holds _id, team name and
	 * standby subscriber name.
	 */
	private MatrixCursor cursor;
	private SimpleCursorAdapter simpleCursorAdapter;
	
	private ProgressBar progressBar;
	private TextView userInformationTextView;
	/**
	 * Dialog IDs passed to showDialog and removeDialog; onCreateDialog builds the standby list for
	 * this ID and the off list for any other ID.
	 */
	private final int DIALOG_SELECT_SERVICE_UNITS_STANDBY = 0;
	private final int DIALOG_SELECT_SERVICE_UNITS_OFF = 1;
	/**
	 * Names of teams the user may set themselves off for; empty when the first stored team marks
	 * the user as a critical subscriber.
	 */
	private String[] serviceUnitNamesSetFreePossible;

	/**
	 * Names of all teams whose current standby subscriber is not the app user.
	 */
	private String[] serviceUnitNamesSetStandbyPossible;
	/**
	 * Set by reloadCursor: true when no standby subscriber is stored, which hides both status menu
	 * items.
	 */
	private Boolean mustUpdatedServiceTeams;
	
	/**
	 * The matrix field is declared further down but still holds its array here, because field
	 * initializers run before the constructor body.
	 */
	public ServiceTeamListActivity()
	{		
		// Cursor adapters require a column named "_id", which reloadCursor fills with a running
		// counter.
		matrix[0] = "_id";
		matrix[1] = "ServiceTeam";
		matrix[2] = "StandbySubscriber";		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Sets the layout and header text once; views that change per resume are looked up in
        // onResume.
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.service_team_list);
       
        TextView headlineTextView = (TextView) this.findViewById(R.id.textHeader);
        headlineTextView.setText(R.string.headerServiceTeams);
        
        //Stop all acoustic signal on any user interaction
        UserInformer.stopAcusticSignal(this);
    }
   
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
    	// Registration happens here and removal in onPause, so callbacks arrive only while the
    	// screen is in the foreground.
    	super.onResume();
    	
		this.log(eLogSeverity.INFO, "onResume()", "started");
    	
		//Register to get standby-event-messages from tcpCommunication
		CommunicationFactory.getTcpCommunication().setOnStandbyEventListener(this, this.getApplicationContext());
		//Register to get standby-event-messages from sms-Communication
		CommunicationFactory.getSmsCommunication().setOnStandbyEventListener(this, this.getApplicationContext());
		
		this.progressBar = (ProgressBar) this.findViewById(R.id.progressBarMessageWait);
    	this.userInformationTextView = (TextView) this.findViewById(R.id.informationField);
    	
		// With no preference stored, the empty name is what gets mapped to an ID.
		String subscriberName = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_subscriber","");
		this.subscriberID = DataAccessFactory.getDataAccess().mapNameToId(this, subscriberName, eMappingType.SUBSCRIBER_PSWLeitzach);
		
		// Creates the cursor and adapter; refreshView below loads them again after isSending is
		// reset.
		this.reloadCursor();
		// Clears any pending-send state so the progress bar and info text are hidden after
		// returning to the screen.
		this.isSending = false;
		this.refreshView();
		
		this.log(eLogSeverity.INFO, "onResume()", "finished");
		
	   	//get service units relevant for this subscriber (all service units that are on standby)
	    this.setSelectableServiceTeams();
    }
    
    /**
     * Creates the cursor from the service unit data
     */
    private void reloadCursor()
    {
    	// Example: with two standby subscribers the list gets rows with _id 0 and 1 showing each
    	// team name and subscriber name; with none, every stored team name is listed with a
    	// placeholder text instead.
    	this.log(eLogSeverity.INFO, "reloadCursor()", "started");
    	int counter = 0;
    	
		this.cursor = new MatrixCursor(this.matrix);
		
		ArrayList<Subscriber> subscribers = DataAccessFactory.getDataAccess().getStandbySubscribers(this);
		
		//we found subscribers on standby
		if(subscribers.size() != 0)
		{
			for(Subscriber subscriber : subscribers)
			{
				// Assigned on every pass; a non-empty list always ends with the flag false.
				this.mustUpdatedServiceTeams = false;
				
				String serviceUnitName = DataAccessFactory.getDataAccess().mapIdToName(this, subscriber.get_serviceUnitID(), eMappingType.SERVICETEAM_PSWLeitzach);
				
				String subscriberName = DataAccessFactory.getDataAccess().mapIdToName(this, subscriber.get_subscriberID(), eMappingType.SUBSCRIBER_PSWLeitzach);
				
				// The post-increment gives each row a running _id starting at 0.
				this.cursor.addRow(new Object[] { counter++, serviceUnitName, subscriberName });				
			}
			
			this.log(eLogSeverity.INFO, "reloadCursor()", subscribers.size() + "Subscribers added");
		}
		//no subscribers on standby were found
		else
		{
			// No standby data means the status menu items stay hidden until new data is loaded.
			this.mustUpdatedServiceTeams = true;
			
			this.log(eLogSeverity.INFO, "reloadCursor()", "No subscribers found");
			
			String[] serviceUnitNames = DataAccessFactory.getDataAccess().getAllNames(this, eMappingType.SERVICETEAM_PSWLeitzach);
			
			for(String serviceUnitName : serviceUnitNames)
			{
				this.cursor.addRow(new Object[] { counter++, serviceUnitName, this.getResources().getString(R.string.noStandbySubscriberSet) });
			}
		}
		
		// Only the ServiceTeam and StandbySubscriber columns are shown, in text1 and text2 of the
		// item layout; _id is not displayed.
		this.simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.service_team_item, this.cursor, this.columns, this.layouts);
		
	    this.setListAdapter(this.simpleCursorAdapter);
		
		this.log(eLogSeverity.INFO, "reloadCursor()", "finished");
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() 
    {
    	// Removing the listener here pairs with the registration in onResume so no callback
    	// reaches a paused screen.
    	super.onPause();
    	
        //Unregister from tcpCommunication
        CommunicationFactory.getTcpCommunication().removeOnStandbyEventListener(this, this.getApplicationContext());
        //Unregister from sms Communication
        CommunicationFactory.getSmsCommunication().removeOnStandbyEventListener(this, this.getApplicationContext());
    }
    
    /**
     * Refreshes the displayed list
     */
    private void refreshView()
    {
    	this.log(eLogSeverity.INFO, "refreshView()", "started");
    	
    	// The list is always rebuilt from stored data, so the display reflects the latest standby
    	// state before the adapter is notified.
    	this.reloadCursor();
    	this.simpleCursorAdapter.notifyDataSetChanged();
    	
    	// While sending, the wait text and progress bar are shown; otherwise both are hidden but
    	// keep their layout space.
    	if(this.isSending == true)
    	{
    		this.userInformationTextView.setText(R.string.messageWaitWhileSending);
    		this.userInformationTextView.setVisibility(View.VISIBLE);
    		this.progressBar.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		this.userInformationTextView.setVisibility(View.INVISIBLE);
    		this.progressBar.setVisibility(View.INVISIBLE);
    	}
    	
		this.log(eLogSeverity.INFO, "refreshView()", "finished");
    }
    
    /* (non-Javadoc)
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	
    	try 
    	{
        	this.log(eLogSeverity.INFO, "onListItemClick()", "started");
    		 
    		//selected row
			MatrixCursor cursorMatrix = (MatrixCursor) this.simpleCursorAdapter.getItem(position);
			// getItem hands back the adapter's cursor, so it is moved explicitly to the tapped row
			// before column 1, the team name, is read.
			cursorMatrix.moveToPosition(position);
			String selectedServiceUnit = cursorMatrix.getString(1);
    	              
	        // get id for name
			String serviceTeamID = DataAccessFactory.getDataAccess().mapNameToId(this, selectedServiceUnit, eMappingType.SERVICETEAM_PSWLeitzach);
	        
	        // An empty ID means the name could not be mapped; the tap is then ignored without
	        // opening anything.
	        if (!serviceTeamID.equals(""))
	        {
	            // Launch activity to show subscribers of selected service unit
	            Intent subscribersListIntent = new Intent(this, ServiceTeamDetailsActivity.class);
	            // The details screen receives the team by ID under the key "ServiceUnitID".
	            subscribersListIntent.putExtra("ServiceUnitID", serviceTeamID);
	            
	            this.log(eLogSeverity.INFO, "onListItemClick()", "start ServiceTeamDetailsActivity for " + selectedServiceUnit);
	            
	            startActivity(subscribersListIntent);
	            
	        	this.log(eLogSeverity.INFO, "onListItemClick()", "finished");
	        }
    	}
        catch (Exception e)
        {
        	// Any failure while reading the row or starting the details screen is only logged, at
        	// INFO level, and the user stays on the list.
        	this.log(eLogSeverity.INFO, "Exception occured ", e.toString());
        }
    }	
	
    
    //Define the option menu
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	this.log(eLogSeverity.INFO, "onCreateOptionsMenu()", "started");
    	
    	MenuInflater menuInflater = getMenuInflater();
    	// The menu holds the standby, off and update items; their visibility is decided in
    	// onPrepareOptionsMenu.
    	menuInflater.inflate(R.menu.option_menue_standby_list, menu);
    	
    	this.log(eLogSeverity.INFO, "onCreateOptionsMenu()", "finished");
    	
        return (super.onCreateOptionsMenu(menu));
    }
    
    /**
     * Runs before the menu is shown and reads both name arrays, so setSelectableServiceTeams must
     * have filled them first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem menuItemSetStandby = menu.findItem(R.id.optionMenueItemSetStandby);
    	MenuItem menuItemSetOff = menu.findItem(R.id.optionMenueItemSetOff);
    	
    	this.log(eLogSeverity.INFO, "onPrepareOptionsMenu()", "started");
    	
    	//show the status items only if there are service teams to choose from
    	if(this.isSending == false && this.mustUpdatedServiceTeams == false)
    	{
    		// Example: if the user belongs to no team the off array is empty and the off item is
    		// hidden, while the standby item can still show.
    		if(serviceUnitNamesSetFreePossible.length > 0)
    			menuItemSetOff.setVisible(true);
    		else
    			menuItemSetOff.setVisible(false);
    		
    		if(serviceUnitNamesSetStandbyPossible.length > 0)
    			menuItemSetStandby.setVisible(true);
    		else
    			menuItemSetStandby.setVisible(false);
    	}
    	//we are currently sending or the service teams must be updated
    	else
    	{
    		// While a request is pending or no standby data exists, neither status change can be
    		// picked.
    		menuItemSetStandby.setVisible(false);
    		menuItemSetOff.setVisible(false);
    	}
    	
    	this.log(eLogSeverity.INFO, "onPrepareOptionsMenu()", "finished");
    	
    	return (super.onPrepareOptionsMenu(menu));
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	this.log(eLogSeverity.INFO, "onOptionsItemSelected()", "started");
    	
    	switch (item.getItemId())
    	{
	    	case R.id.optionMenueItemSetOff : 
	    	{
	    		// Removing the dialog first forces onCreateDialog to rebuild it, so the choices
	    		// match the current arrays and start with nothing checked.
	    		this.removeDialog(DIALOG_SELECT_SERVICE_UNITS_OFF);
	    		this.showDialog(DIALOG_SELECT_SERVICE_UNITS_OFF);
	    		
	    		break;
	    	}
	    	case R.id.optionMenueItemSetStandby:
	    	{
	    		this.removeDialog(DIALOG_SELECT_SERVICE_UNITS_STANDBY);
	    		this.showDialog(DIALOG_SELECT_SERVICE_UNITS_STANDBY);
	    		
	    		break;
	    	}
	    	case R.id.optionMenueItemUpdateServiceTeams:
	    	{
	    		// The answer arrives through onNewStandbyData or onStandbySent, which end the
	    		// sending state set next.
	    		CommunicationFactory.getTcpCommunication().updateServiceTeams(this);
	    		
	    		this.isSending = true;
				this.refreshView();
				
	    		break;
	    	}
	    	default:
	    		// Items not handled here go to the base class and skip the finish log and the true
	    		// return.
	    		return (super.onOptionsItemSelected(item));	    		
    	}
    	
    	this.log(eLogSeverity.INFO, "onOptionsItemSelected()", "finished");
    	
    	return true;
    }
    
    @Override
    public void onStandbySent(eMessageEvent result, Context context) 
	{
    	this.log(eLogSeverity.INFO, "onStandbySent()", "started");
    	
    	// Only the toast text depends on the result; unlisted results show nothing.
    	switch(result)
    	{
    		case messageSent :
    		{
    	    	Toast.makeText(this, this.getResources().getString(R.string.toastAnzeigeMessageSent), Toast.LENGTH_SHORT).show();
    	    	
    			break;
    		}
    		case messageSentFailed:
    		case messageSentFailedNoService:
    		case messageSentFailedRadioOff:
				Toast.makeText(this, this.getResources().getString(R.string.messageSendFailedShortMessage),
						Toast.LENGTH_SHORT).show();
			break;
			
			case messageSentFailedInvalidXmlSenderMissing:
			{
				Toast.makeText(this, this.getResources().getString(R.string.tcpAPPSentFailedDataMissing),
						Toast.LENGTH_SHORT).show();
				
				break;
			}			
			case messageSentFailedTcpConnectionAndSmsDeactivated:
			case messageSentFailedTcpConnectionDeactivated:
			{
				Toast.makeText(this, this.getResources().getString(R.string.communicationServiceTcpDeactivated),
						Toast.LENGTH_SHORT).show();
				
				break;
			}
			default:
				break;
    	}
    	
    	// Every result, success or failure, ends the sending state and reloads the list.
    	this.isSending = false;
    	this.refreshView();
    	
    	this.log(eLogSeverity.INFO, "onStandbySent()", "finished");
	}
	
	/**
	 * Builds a dialog to choose the service teams for which the subscriber
	 * sets his or her status to standby or to off (ist frei)
	 */
	@Override
	protected Dialog onCreateDialog(int index) 
	{
		// Copied into a final local so the inner listeners can read which dialog they belong to.
		final int createdIndex = index;
		
		this.log(eLogSeverity.INFO, "onCreateDialog()", "started");
		
		// Shared by the checkbox listener and the OK button, so OK sends exactly the IDs checked
		// at that moment.
		final ArrayList<String> selectedServiceUnits = new ArrayList<String>();
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(this);

        myBuilder.setTitle(R.string.subscriberChooseServceTeam);
        
		if(createdIndex == DIALOG_SELECT_SERVICE_UNITS_STANDBY)
		{
	        // Passing null as checked items starts with every box unchecked; which indexes into
	        // the array as it was when the dialog was built.
	        myBuilder.setMultiChoiceItems(serviceUnitNamesSetStandbyPossible, null, new DialogInterface.OnMultiChoiceClickListener()
	    	{
	    		@Override
	    		public void onClick(DialogInterface dialog, int which, boolean isChecked) 
				{
					ServiceTeamListActivity.this.log(eLogSeverity.INFO, "onCreateDialog()", "create List");
					
					String selectedServiceUnitID = DataAccessFactory.getDataAccess().mapNameToId(getApplicationContext(), serviceUnitNamesSetStandbyPossible[which],
							eMappingType.SERVICETEAM_PSWLeitzach);
					if(isChecked == true)
					{
						selectedServiceUnits.add(selectedServiceUnitID);
					}
					else
					{						
						// Unchecking removes one occurrence of the ID; with an unchecked start
						// each ID is added at most once.
						if(selectedServiceUnits.contains(selectedServiceUnitID) == true)
							selectedServiceUnits.remove(selectedServiceUnitID);
					}
	    		}
	    	    	}); 
		}
		else
		{
	        myBuilder.setMultiChoiceItems(serviceUnitNamesSetFreePossible, null, new DialogInterface.OnMultiChoiceClickListener()
	    	{
	    		@Override
	    		public void onClick(DialogInterface dialog, int which, boolean isChecked) 
				{
					ServiceTeamListActivity.this.log(eLogSeverity.INFO, "onCreateDialog()", "create List");
					
					String selectedServiceUnitID = DataAccessFactory.getDataAccess().mapNameToId(getApplicationContext(), serviceUnitNamesSetFreePossible[which],
							eMappingType.SERVICETEAM_PSWLeitzach);
					if(isChecked == true)
					{
						selectedServiceUnits.add(selectedServiceUnitID);
					}
					else
					{						
						if(selectedServiceUnits.contains(selectedServiceUnitID) == true)
							selectedServiceUnits.remove(selectedServiceUnitID);
					}    	
	    		}
	    	}); 
		}
        
        // OK sends the checked IDs even if none were chosen, and then shows the waiting state.
        myBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		ServiceTeamListActivity.this.log(eLogSeverity.INFO, "onCreateDialog()", "positive clicked");
        		
        		// An ID other than the two dialog IDs sends nothing but still sets isSending.
        		switch(createdIndex)
        		{
	        		case DIALOG_SELECT_SERVICE_UNITS_STANDBY:
	        		{
	        			CommunicationFactory.getTcpCommunication().sendSetSubscriberStatus(getApplicationContext(), eStatusType.Standby, selectedServiceUnits, subscriberID);
	
	        			break;
	        		}
	        		case DIALOG_SELECT_SERVICE_UNITS_OFF:
	        		{
	        			CommunicationFactory.getTcpCommunication().sendSetSubscriberStatus(getApplicationContext(), eStatusType.Off, selectedServiceUnits, subscriberID);
	                	
	        			break;
	        		}
        		}
        		
        		ServiceTeamListActivity.this.isSending = true;
        		ServiceTeamListActivity.this.refreshView();
        		
        	}
        }); 
        
        // Cancel only logs; nothing is sent and isSending is unchanged.
        myBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				ServiceTeamListActivity.this.log(eLogSeverity.INFO, "onCreateDialog()", "negative clicked");
			}
	    }); 

		this.log(eLogSeverity.INFO, "onCreateDialog()", "finished");
		
        return (myBuilder.create());
	}

	/* (non-Javadoc)
	 * @see de.ixmeTor.ACCApp.communication.common.IStandbyEventListener#onNewStandbyData(android.content.Context)
	 */
	@Override
	public void onNewStandbyData(Context context) 
	{
		//get service units relevant for this subscriber (all service units that are on standby)
	    this.setSelectableServiceTeams();
		
		// refreshView below reloads the cursor, which sets this flag again from the stored standby
		// data.
		this.mustUpdatedServiceTeams = false;
		
		this.log(eLogSeverity.INFO, "onNewStandbyData()", "started");
			
    	this.isSending = false;
    	this.refreshView();
    	
    	this.log(eLogSeverity.INFO, "onNewStandbyData()", "finished");
	}
	
	/**
	 * Example: with teams A, whose standby is the user, and B, whose standby is someone else, the
	 * standby array becomes B only, while the off array lists every team whose members include the
	 * user.
	 */
	public void setSelectableServiceTeams()
	{
   		ArrayList<String> serviceTeamNamesStandby = new ArrayList<String>();
   		
   		List<String> serviceTeamIDs;
   		ServiceTeam serviceUnit;
   		
   		int count = 0;
   		
   		// Both passes below walk the same list of team IDs, loading each team by ID.
   		serviceTeamIDs = DataAccessFactory.getDataAccess().getAllIDs(this, eMappingType.SERVICETEAM_PSWLeitzach);
   		
   		//Enter service units in the dialog where the subscriber is not already on standby now
   		for(String serviceTeamID : serviceTeamIDs)
   		{
   			serviceUnit = DataAccessFactory.getDataAccess().getServiceTeamById(this, serviceTeamID, eServiceTeamType.PSWLeitzach);
   			// A team is offered for standby only if the user is not already its standby
   			// subscriber.
   			if(!serviceUnit.getStandby(getApplicationContext()).equals(this.subscriberID))
   			{
	   			serviceTeamNamesStandby.add(serviceUnit.get_name());
	   			count++;
   			}
   		}

		// The list is copied into an array of the exact size because the dialog builder takes a
		// String array.
		this.serviceUnitNamesSetStandbyPossible = new String[serviceTeamNamesStandby.size()];
		
   		count = 0;
   		
   		for(String serviceUnitName : serviceTeamNamesStandby)
   		{
   			this.serviceUnitNamesSetStandbyPossible[count] = serviceUnitName;
   			count++;
   		}
   		
   		
   		
   		ArrayList<String> serviceTeamNamesServiceTeam = new ArrayList<String>();
   		
   		//check on the first service team whether the subscriber is a critical subscriber; with no
   		//service team stored there is nothing to go off from
   		serviceUnit = serviceTeamIDs.isEmpty() ? null : DataAccessFactory.getDataAccess().getServiceTeamById(this, serviceTeamIDs.get(0), eServiceTeamType.PSWLeitzach);
   		
   		// Only a user who is not critical on that team may go off, and then only for teams that
   		// list the user as a member.
   		if(serviceUnit != null && !serviceUnit.isCriticalSubscriber(this.subscriberID) == true)
   		{
   			count = 0;
   			
   			for(String serviceTeamID : serviceTeamIDs)
   	   		{
   	   				serviceUnit = DataAccessFactory.getDataAccess().getServiceTeamById(this, serviceTeamID, eServiceTeamType.PSWLeitzach);
   	   				if(serviceUnit.containsSubscriber(this.subscriberID, this.getApplicationContext()) == true)
   	   				{
   	   		   			serviceTeamNamesServiceTeam.add(serviceUnit.get_name());
   	   		   			count++;   		   				
   	   				}
   	   		}
   	   		
   			this.serviceUnitNamesSetFreePossible = new String[serviceTeamNamesServiceTeam.size()];
   			
   			count = 0;
   			
   	   		for(String serviceUnitName : serviceTeamNamesServiceTeam)
   	   		{
   	   			this.serviceUnitNamesSetFreePossible[count] = serviceUnitName;
   	   			count++;
   	   		}
   		}//User of app is not allowed to go off
   		else
   		{
   			// A critical user or an empty team list leaves an empty array, which hides the off
   			// menu item.
   			this.serviceUnitNamesSetFreePossible = new String[0];
   		}
	}
	
	//column names of the cursor
	private final String[] matrix = new String[3];
	
	/**
	 * Column names read by the adapter, in the same order as the views in layouts.
	 */
	private final String[] columns = new String[] 
        {
			"ServiceTeam",
            "StandbySubscriber",
			};

	//views showing the cursor columns
	private final int[] layouts = new int[] 
	    {
			android.R.id.text1,
			android.R.id.text2,
			};

	/**
	 * 
	 * @param message The message to be logged
	 */
	private void log(String method, String message, Throwable t)
	{
        // Entries from this overload are always written at WARNING severity, together with the
        // throwable.
        ACCLogger log = ACCLogger.GetInstance(this);
        log.Log(eLogSeverity.WARNING, SERVICE_TEAM_LIST_ACTIVITY, method, message, t);
	}
	
	private void log(eLogSeverity severity, String method, String message)
	{
        // Severity is chosen by the caller; each entry is tagged with this activity's name and the
        // method.
        ACCLogger.GetInstance(this).Log(severity, SERVICE_TEAM_LIST_ACTIVITY, method, message);
	}
}
