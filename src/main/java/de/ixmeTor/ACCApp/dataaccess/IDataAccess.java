package de.ixmeTor.ACCApp.dataaccess;

import android.content.Context;

import de.ixmeTor.ACCApp.enums.eMappingType;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeam;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermes;
import de.ixmeTor.ACCApp.subscriber.Subscriber;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Storage operations for messages, service teams, standby subscribers and name/ID mappings, each
 * taking the caller's Context. Mapping lookups are scoped by eMappingType, and service-team
 * lookups by eServiceTeamType. createMessage returns the id of the inserted row.
 * getMessagesByGuidOrGuidAndAcknId is read by TCPReceiverService through isEmpty and get(0), so
 * that caller relies on a non-null list whose first element is the row to update. Service-unit
 * entries are cleared and refilled per team type through clearAllServiceUnitEntries and
 * fillServiceUnit.
 */
public interface IDataAccess {
	
	/**
	 * 
	 * @param context
	 * @param wantedServiceTeamName
	 * @param userSubscriberName
	 * @return
	 */
	public abstract ServiceTeamHermes getServiceTeamHermes(Context context, String wantedServiceTeamName, String userSubscriberName);

	/**
	 * 
	 * @param context
	 * @param userSubscriberName
	 * @return
	 */
	public abstract TreeMap<String, Boolean> getServiceTeamNamesHermes(Context context, String userSubscriberName);

	/**
	 * 
	 * @param context
	 * @return
	 */
	public abstract ArrayList<Subscriber> getStandbySubscribers(Context context);

	/**
	 * 
	 * @param context
	 * @return
	 */
	public abstract int getNumberOfMessages(Context context);

	/**
	 * Clean up messages in the database.
	 * 
	 * @param context
	 * @param maxNumber
	 * @param maxAge
	 */
	public abstract void cleanUpMessages(Context context, int maxNumber,
			long maxAge);

	/**
	 * Gets all messages
	 * 
	 * @param context
	 * @return Arraylist<Message>
	 */
	public abstract ArrayList<Message> getAllMessages(Context context);

	/**
	 * Gets all messages matching the received criteria
	 * 
	 * @param context
	 * @param showInfoMessages
	 * @param showOpenAlarmMessages
	 * @param showAcknAlarmMessages
	 * @param showGoneMessages
	 * @param messageText
	 * @param startDateTime
	 * @param endDateTime
	 * @return
	 */
	public abstract ArrayList<Message> getFilteredMessages(Context context,
			boolean showInfoMessages, boolean showOpenAlarmMessages,
			boolean showAcknAlarmMessages, boolean showGoneMessages, String messageText,
			long startDateTime, long endDateTime);

	/**
	 * Gets the message entry by an id
	 * 
	 * @param context
	 * @param id
	 * @return Message
	 */
	public abstract Message getMessage(Context context, long id);

	/**
	 * Gets all messages matching the received guid and/or acknowledge id
	 * 
	 * @param context
	 * @param guid
	 * @param acknId
	 * @return
	 */
	public abstract ArrayList<Message> getMessagesByGuidOrGuidAndAcknId(
			Context context, String guid, int acknId);

	/**
	 * Create a message in the database
	 * 
	 * @param context
	 * @param newMessage
	 * @return The id of the inserted Message
	 */
	public abstract long createMessage(Context context, Message newMessage);

	/**
	 * Delete a message
	 * 
	 * @param context
	 * @param message
	 */
	public abstract void deleteMessage(Context context, Message message);

	/**
	 * Update a message
	 * 
	 * @param context
	 * @param messageToUpdate
	 */
	public abstract void updateMessage(Context context,
			Message messageToUpdate);
	

	/**
	 * 
	 * @param context
	 * @param serviceTeamType
	 */
	public abstract void clearAllServiceUnitEntries(Context context, eServiceTeamType serviceTeamType);
	
	/**
	 * 
	 * @param context
	 * @param serviceUnits
	 * @param serviceTeamType
	 */
	public abstract void fillServiceUnit(Context context,
			ArrayList<ServiceTeam> serviceUnits, eServiceTeamType serviceTeamType);


	/**
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public abstract ServiceTeam getServiceTeamById(Context context,
			String id, eServiceTeamType serviceTeamType);
	
	/**
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public abstract ServiceTeam getServiceTeamById(Context context,
			String id, eServiceTeamType serviceTeamType, String subscriberName);
	
	/**
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public abstract String mapNameToId(Context context, String name,
			eMappingType mappingType);
	
	/**
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public abstract String mapIdToName(Context context, String id, 
			eMappingType mappingType);
	
	/**
	 * 
	 * @param context
	 * @return
	 */
	public abstract String[] getAllNames(Context context, 
			eMappingType mappingType);
	
	/**
	 * 
	 * @param context
	 * @param mappingType
	 * @return
	 */
	public abstract ArrayList<String> getAllIDs(Context context, 
			eMappingType mappingType);
	
	
	/**
	 * 
	 * @param context
	 * @param mappings
	 */
	public abstract void hermesRefillFunctionMappingTable(Context context, ArrayList<String[]> mappings);

	
}
