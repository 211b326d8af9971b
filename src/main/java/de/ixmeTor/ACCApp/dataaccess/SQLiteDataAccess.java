/*
 * Stores alarm messages, service-team rosters and id-to-name mapping tables in one SQLite database
 * on Android, and implements IDataAccess over it. Methods that touch the database create their own
 * ACCOpenHelper, open it, and close cursor and database at the end, so no connection is held
 * between calls. Message rows are turned into Message objects by createMessages and written from
 * them by createContentValues. Rosters of type PSWLeitzach live in the Standby table and Hermes
 * rosters in ServiceTeamHermes, and names are resolved through map against the mapping tables that
 * onCreate seeds for the two Leitzach variations. Results and several failure cases are logged
 * through ACCLogger by the three log overloads.
 */
package de.ixmeTor.ACCApp.dataaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMappingType;
import de.ixmeTor.ACCApp.enums.eMessageType;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.message.Message;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeam;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermes;
import de.ixmeTor.ACCApp.subscriber.Subscriber;
import de.ixmeTor.ACCApp.subscriber.SubscriberHermes;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Holds no database or cursor in a field, only constant tables, so any number of instances can
 * exist side by side; the schema and its upgrade live in the inner ACCOpenHelper.
 */
public class SQLiteDataAccess implements IDataAccess {


	/**
	 * Source tag handed to ACCLogger by every log overload below.
	 */
	private static final String SQLITE_DATA_ACCESS = "ACCSQLiteDataAccess";
	private static final String MESSAGE_TABLE_NAME = "Messages";
	private static final String STANDBY_TABLE_NAME = "Standby";	
	/**
	 * Column names of the Standby table; the first two also form its composite primary key in
	 * CREATE_STANDBY_TABLE.
	 */
	private static final String SERVICETEAM_COLUMN_NAME_SERVICE_UNIT_ID = "serviceUnit";
	private static final String SERVICETEAM_COLUMN_NAME_SUBSCRIBER_ID = "subscriber";
	private static final String SERVICETEAM_COLUMN_NAME_SUBSCRIBER_POSITION = "position";

	private static final String SUBSCRIBER_MAPPING_NAME = "SubscriberMapping";
	/**
	 * This literal is the real column name in databases already created, so renaming it here
	 * without a matching step in onUpgrade would make inserts and creates disagree with existing
	 * tables.
	 */
	private static final String SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_ID = "subsciberID";
	private static final String SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_NAME = "subscriberName";
	/**
	 * Cursor positions for a query with a null projection, which returns columns in creation
	 * order: id first, then name.
	 */
	private static final int SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_ID = 0;
	private static final int SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_NAME = 1;

	private static final String SERVICETEAM_MAPPING_NAME = "ServiceTeamMapping";
	private static final String SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_ID = "serviceTeamID";
	private static final String SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_NAME = "serviceTeamName";
	private static final int SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_ID = 0;
	private static final int SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_NAME = 1;

	private static final String LOCATION_MAPPING_NAME = "LocationMapping";
	private static final String LOCATION_MAPPING_COLUMN_NAME_LOCATION_ID = "locationID";
	private static final String LOCATION_MAPPING_COLUMN_NAME_LOCATION_NAME = "locationName";
	
	/**
	 * Column names of the Messages table; their order in CREATE_MESSAGE_TABLE fixes the COLUMN_ID_
	 * positions below.
	 */
	private static final String COLUMN_NAME_GUID = "Guid";
	private static final String COLUMN_NAME_MESSAGE = "Text";
	private static final String COLUMN_NAME_STATE = "state";
	private static final String COLUMN_NAME_IS_GONE = "isGone";
	private static final String COLUMN_NAME_RECEIVE_TIME = "receiveTime";
	private static final String COLUMN_NAME_COME_TIME = "comeTime";
	private static final String COLUMN_NAME_GONE_TIME = "goneTime";	
	private static final String COLUMN_NAME_NEG_ACKNOWLEDGED_TIME = "negAcknowledgedTime";
	private static final String COLUMN_NAME_POS_ACKNOWLEDGED_TIME = "posAcknowledgedTime";
	private static final String COLUMN_NAME_WORKER = "worker";
	private static final String COLUMN_NAME_WORKER_ADDRESS = "workerAddress";
	private static final String COLUMN_NAME_WORK_START_TIME = "workStartTime";
	private static final String COLUMN_NAME_WORK_FINISH_TIME = "workFinishTime";
	private static final String COLUMN_NAME_ACKNOWLEDGE_ID ="acknowledgeId";
	private static final String COLUMN_NAME_MESSAGE_TYPE ="messageType";
	private static final String COLUMN_NAME_ACKNOWLEDGED_FEEDBACK_TIME ="acknowledgedFeedbackTime";
	private static final String COLUMN_NAME_SCR_ADDRESS = "srcAddress";
	
	/**
	 * Positions in a cursor that selects {"ROWID", "*"}: ROWID is at 0 and the table columns
	 * follow from 1 in creation order, so Guid is 1 and acknowledgedFeedbackTime, the last created
	 * column, is 17. ALTER TABLE ADD COLUMN appends, so tables upgraded by onUpgrade also end with
	 * messageType and acknowledgedFeedbackTime.
	 */
	private static final int COLUMN_ID_ROWID = 0;
	private static final int COLUMN_ID_GUID = 1;
	private static final int COLUMN_ID_MESSAGE = 2;
	private static final int COLUMN_ID_STATE = 3;
	private static final int COLUMN_ID_IS_GONE = 4;
	private static final int COLUMN_ID_RECEIVE_TIME = 5;
	private static final int COLUMN_ID_COME_TIME = 6;
	private static final int COLUMN_ID_GONE_TIME = 7;	
	private static final int COLUMN_ID_NEG_ACKNOWLEDGED_TIME = 8;
	private static final int COLUMN_ID_POS_ACKNOWLEDGED_TIME = 9;
	private static final int COLUMN_ID_WORKER = 10;
	private static final int COLUMN_ID_WORKER_ADDRESS = 11;
	private static final int COLUMN_ID_WORK_START_TIME = 12;
	private static final int COLUMN_ID_WORK_FINISH_TIME = 13;
	private static final int COLUMN_ID_ACKNOWLEDGE_ID = 14;
	private static final int COLUMN_ID_SCR_ADDRESS = 15;
	private static final int COLUMN_ID_MESSAGE_TYPE = 16;
	private static final int COLUMN_ID_ACKNOWLEDGED_FEEDBACK_TIME = 17;
	
	/**
	 * Standby positions for a null projection: unit at 0, subscriber at 1, position at 2.
	 */
	private static final int SERVICETEAM_COLUMN_SERVICE_UNIT_ID = 0;
	private static final int SERVICETEAM_COLUMN_SUBSCRIBER_ID = 1;
	private static final int SERVICETEAM_COLUMN_SUBSCRIBER_POSITION = 2;	
	
	private static final String SERVICE_TEAM_HERMES_TABLE = "ServiceTeamHermes";
	private static final String SERVICE_TEAM_HERMES_COLUMN_NAME = "hermesServiceTeamName";
	private static final String SERVICE_TEAM_HERMES_SUBSCRIBER_NAME = "hermesSubscriberName";
	private static final String SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION_NAME = "hermesSubscriberPosition";
	private static final String SERVICE_TEAM_HERMES_ESCALATIONSTEP_NAME = "hermesEscalationStep";	
	/**
	 * ServiceTeamHermes positions in creation order: team 0, subscriber 1, position 2, escalation
	 * step 3. The first three coincide with the SERVICETEAM_ indices, which getServiceTeamById
	 * relies on when reading Hermes rows.
	 */
	private static final int SERCICE_TEAM_HERMES_COLUMN = 0;
	private static final int SERVICE_TEAM_HERMES_SUBSCRIBER = 1;
	private static final int SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION = 2;
	private static final int SERVICE_TEAM_HERMES_ESCALATIONSTEP = 3;
	
	private static final String HERMES_FUNCTION_MAPPING_TABLE = "HermesFunctionMapping";
	private static final String FUNCTION_MAPPING_HERMES_FUNCTION_NAME_NAME = "hermesFunctionMappingName";
	private static final String FUNCTION_MAPPING_HERMES_FUNCTION_ID_NAME = "hermesFunctionMappingIDName";
	/**
	 * Unlike the other mapping tables, the name sits at position 0 and the id at position 1 here,
	 * matching the column order of CREATE_FUNCTION_MAPPING_TABLE_HERMES.
	 */
	private static final int FUNCTION_MAPPING_HERMES_FUNCTION_NAME = 0;
	private static final int FUNCTION_MAPPING_HERMES_FUNCTION_ID = 1;
	
	/**
	 * Flat pairs for fillMapping: even index is the id, the following odd index its name, so the
	 * array length must be even. With this table, mapIdToName for id "2" returns "Isar Elektrik".
	 */
	private String[] SERVICE_TEAMS_LEITZACH = { "0", "Leitzach Elektrik", "1", "Leitzach Mechanik", "2", "Isar Elektrik", "3",
			"Isar Mechanik" };

	/**
	 * Ids are strings stored as TEXT, and map compares them as text, so "a" and "10" are simply
	 * different keys.
	 */
	private String[] SUBSCRIBERS_LEITZACH = { "0", "Adler", "1", "Eckert", "2", "Hahn", "3", "Hirsch", "4", "Horn",
			"5", "Kraus", "6", "Walter", "7", "Gruber", "8", "Haas", "9", "Lang", "a", "Ott", "b", "Seidel", "c", "Sommer",
			"d", "Franke", "e", "Voigt", "f", "Winter", "g", "Ziegler" };
	
	
	/**
	 * Counterparts of the two arrays above, seeded instead of them when the variation is
	 * demoLeitzach.
	 */
	private String[] SERVICE_TEAMS_LEITZACH_DEMO = { "0", "Werk 1 Elektrik", "1", "Werk 1 Mechanik", "2", "Werk 2 Elektrik", "3",
		"Werk 2 Mechanik" };

	private String[] SUBSCRIBERS_LEITZACH_DEMO = { "0", "Müller", "1", "Schmidt", "2", "Schneider", "3", "Fischer", "4", "Weber",
			"5", "Meyer", "6", "Wagner", "7", "Becker", "8", "Schulz", "9", "Hoffmann", "a", "Schäfer", "b", "Koch", "c", "Bauer",
			"d", "Richter", "e", "Wolf", "f", "Schwarz", "g", "Braun" };

	/**
	 * Looks a message up by its rowid and returns the first result, or null when no row has that
	 * id.
	 */
	@Override
	public Message getMessage(Context context, long messageId) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase messageDatabase = messageOpenHelper.getReadableDatabase();
		Cursor messageCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] {"ROWID", "*" }, "ROWID = '" + messageId + "'", null,
				null, null, null);
		ArrayList<Message> messages = createMessages(messageCursor);
		messageCursor.close();
		messageDatabase.close();
		return messages.size() > 0 ? messages.get(0) : null;
	}

	/**
	 * Guid is not a key, so several rows may match and all are returned. The value is bound as a
	 * parameter; String.valueOf turns a null guid into the text "null".
	 */
	private ArrayList<Message> getMessagesByGuid(Context context, String guid) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase messageDatabase = messageOpenHelper.getReadableDatabase();
		Cursor messageCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" }, COLUMN_NAME_GUID + " = ?",
				new String[] { String.valueOf(guid) }, null, null, null);
		ArrayList<Message> messages = createMessages(messageCursor);
		messageCursor.close();
		messageDatabase.close();
		return messages;
	}

	/**
	 * Narrows the Guid lookup to one acknowledge id; both values are bound as parameters.
	 */
	private ArrayList<Message> getMessagesByGuidAndAcknId(Context context, String guid, int acknId) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase messageDatabase = messageOpenHelper.getReadableDatabase();
		Cursor messageCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" },  COLUMN_NAME_GUID
				+ " = ? AND " + COLUMN_NAME_ACKNOWLEDGE_ID + " = ?", new String[] { String.valueOf(guid), String.valueOf(acknId) },
				null, null, null);
		ArrayList<Message> messages = createMessages(messageCursor);
		messageCursor.close();
		messageDatabase.close();
		return messages;
	}

	/**
	 * An acknowledge id of -1 works as a wildcard and selects every message with the guid.
	 */
	@Override
	public ArrayList<Message> getMessagesByGuidOrGuidAndAcknId(Context context, String guid, int acknId) {
		ArrayList<Message> messages;
		if (acknId == -1) {
			messages = getMessagesByGuid(context, guid);
		} else {
			messages = getMessagesByGuidAndAcknId(context, guid, acknId);
		}
		return messages;
	}

	/**
	 * Newest first, by receive time.
	 */
	@Override
	public ArrayList<Message> getAllMessages(Context context) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase messageDatabase = messageOpenHelper.getReadableDatabase();
		Cursor messageCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" },
				null, null, null, null, COLUMN_NAME_RECEIVE_TIME + " DESC");
		ArrayList<Message> messages = createMessages(messageCursor);
		messageCursor.close();
		messageDatabase.close();
		return messages;
	}
	
	/**
	 * Consumes the cursor from its current position to the end and leaves closing it to the
	 * caller. The cursor must come from a {"ROWID", "*"} projection, or every COLUMN_ID_ index is
	 * shifted by one.
	 */
	private ArrayList<Message> createMessages(Cursor messageCursor) {
		ArrayList<Message> allMessages = new ArrayList<Message>();
		while (messageCursor.moveToNext()) {
			// The stored integer is used as an index into eAcknowledgeState.values(), the inverse
			// of the ordinal written in createContentValues; a value outside the enum's range
			// throws.
			Message message = new Message(messageCursor.getString(COLUMN_ID_MESSAGE), new Date(messageCursor.getLong(COLUMN_ID_RECEIVE_TIME)), eAcknowledgeState.values()[messageCursor.getInt(COLUMN_ID_STATE)]);
			message.setId(messageCursor.getLong(COLUMN_ID_ROWID));
			message.setGuid(messageCursor.getString(COLUMN_ID_GUID));
			// Any nonzero value counts as gone.
			if (messageCursor.getShort(COLUMN_ID_IS_GONE) == 0) {
				message.setIsGone(false);				
			} else {
				message.setIsGone(true);				
			}
			
			// 0 maps to smsMessage and 1 to tcpMessage; any other value leaves whatever message
			// type the Message constructor set.
			switch (messageCursor.getInt(COLUMN_ID_MESSAGE_TYPE)) {
				case 0:
					message.setMessageType(eMessageType.smsMessage);
					break;
				case 1:
					message.setMessageType(eMessageType.tcpMessage);
					break;					
			}
			// Optional columns are read only when not NULL, so absent times keep the Message
			// defaults; createContentValues leaves the same fields out when they are null.
			if (!messageCursor.isNull(COLUMN_ID_COME_TIME)) {
				message.setComeTime(new Date(messageCursor.getLong(COLUMN_ID_COME_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_GONE_TIME)) {
				message.setGoneTime(new Date(messageCursor.getLong(COLUMN_ID_GONE_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_NEG_ACKNOWLEDGED_TIME)) {
				message.setNegAcknowledgedTime(new Date(messageCursor.getLong(COLUMN_ID_NEG_ACKNOWLEDGED_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_POS_ACKNOWLEDGED_TIME)) {
				message.setPosAcknowledgedTime(new Date(messageCursor.getLong(COLUMN_ID_POS_ACKNOWLEDGED_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_ACKNOWLEDGED_FEEDBACK_TIME)) {
				message.setAcknowledgeFeedbackTime(new Date(messageCursor.getLong(COLUMN_ID_ACKNOWLEDGED_FEEDBACK_TIME)));
			}			
			
			if (!messageCursor.isNull(COLUMN_ID_WORKER)) {
				message.setWorker(messageCursor.getString(COLUMN_ID_WORKER));
			}
			if (!messageCursor.isNull(COLUMN_ID_WORKER_ADDRESS)) {
				message.setWorkerAddress(messageCursor.getString(COLUMN_ID_WORKER_ADDRESS));
			}
			if (!messageCursor.isNull(COLUMN_ID_WORK_START_TIME)) {
				message.setWorkStartTime(new Date(messageCursor.getLong(COLUMN_ID_WORK_START_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_WORK_FINISH_TIME)) {
				message.setWorkFinishedTime(new Date(messageCursor.getLong(COLUMN_ID_WORK_FINISH_TIME)));
			}
			if (!messageCursor.isNull(COLUMN_ID_ACKNOWLEDGE_ID)) {
				message.setAcknowledgeId(messageCursor.getInt(COLUMN_ID_ACKNOWLEDGE_ID));
			}
			if (!messageCursor.isNull(COLUMN_ID_SCR_ADDRESS)) {
				message.setSrcAddress(messageCursor.getString(COLUMN_ID_SCR_ADDRESS));
			}
			allMessages.add(message);
		}
		return allMessages;
	}
	
	/**
	 * The rowid returned by insert is stored back into the message, and updateMessage and
	 * deleteMessage later find the row by it. Android's insert returns -1 when the row cannot be
	 * written.
	 */
	@Override
	public long createMessage(Context context, Message message) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase messageDatabase = messageOpenHelper.getWritableDatabase();
		long messageId = messageDatabase.insert(MESSAGE_TABLE_NAME, null, createContentValues(message));
		message.setId(messageId);
		messageDatabase.close();

		return messageId;
	}

	/**
	 * Dates are stored as epoch milliseconds and the state as its enum ordinal, so reordering
	 * eAcknowledgeState would change the meaning of rows already stored. Null fields are left out,
	 * which on update means the column keeps its old value rather than being cleared. The
	 * acknowledge id is always written.
	 */
	private ContentValues createContentValues(Message message) {
		ContentValues messageValues = new ContentValues();
		messageValues.put(COLUMN_NAME_GUID, message.getGuid());
		messageValues.put(COLUMN_NAME_MESSAGE, message.getText());
		messageValues.put(COLUMN_NAME_STATE, message.getState().ordinal());
		messageValues.put(COLUMN_NAME_IS_GONE, message.getIsGone());
		messageValues.put(COLUMN_NAME_RECEIVE_TIME, message.getReceivedTime().getTime());
		// getValue gives the integer that createMessages maps back to smsMessage or tcpMessage.
		messageValues.put(COLUMN_NAME_MESSAGE_TYPE, message.getMessageType().getValue());
		if (message.getComeTime() != null) {
			messageValues.put(COLUMN_NAME_COME_TIME, message.getComeTime().getTime());
		}
		if (message.getGoneTime() != null) {
			messageValues.put(COLUMN_NAME_GONE_TIME, message.getGoneTime().getTime());
		}
		if (message.getNegAcknowledgedTime() != null) {
			messageValues.put(COLUMN_NAME_NEG_ACKNOWLEDGED_TIME, message.getNegAcknowledgedTime().getTime());
		}		
		if (message.getPosAcknowledgedTime() != null) {
			messageValues.put(COLUMN_NAME_POS_ACKNOWLEDGED_TIME, message.getPosAcknowledgedTime().getTime());
		}
		if (message.getAcknowledgeFeedbackTime() != null) {
			messageValues.put(COLUMN_NAME_ACKNOWLEDGED_FEEDBACK_TIME, message.getAcknowledgeFeedbackTime().getTime());
		}		
		if (message.getWorker() != null) {
			messageValues.put(COLUMN_NAME_WORKER, message.getWorker());
		}		
		if (message.getWorkerAddress() != null) {
			messageValues.put(COLUMN_NAME_WORKER_ADDRESS, message.getWorkerAddress());
		}
		if (message.getWorkStartTime() != null) {
			messageValues.put(COLUMN_NAME_WORK_START_TIME, message.getWorkStartTime().getTime());
		}		
		if (message.getWorkFinishedTime() != null) {
			messageValues.put(COLUMN_NAME_WORK_FINISH_TIME, message.getWorkFinishedTime().getTime());
		}
		if (message.getSrcAddress() != null) {
			messageValues.put(COLUMN_NAME_SCR_ADDRESS, message.getSrcAddress());
		}
		messageValues.put(COLUMN_NAME_ACKNOWLEDGE_ID, message.getAcknowledgeId());
		return messageValues;
	}

	@Override
	public void updateMessage(Context context, Message message) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase database = messageOpenHelper.getWritableDatabase();
		// Matches on the rowid taken from message.getId(), so the message must have been created
		// or read through this class first.
		int numberOfUpdatedRows = database.update(MESSAGE_TABLE_NAME, createContentValues(message), "rowid = " + message.getId(),
				null);
		// The INFO entry is written before the count is checked, so a failed update leaves both an
		// INFO and a WARNING entry.
		log(eLogSeverity.INFO, "updateMessage()", "Message updated:", message, context);
		// Anything other than exactly one row, such as 0 for an unknown id, is reported.
		if (numberOfUpdatedRows != 1) {
			log(eLogSeverity.WARNING, "updateMessage()", "Message could not be updated:", message, context);
		}
		database.close();
	}

	@Override
	public void deleteMessage(Context context, Message message) {
		// A null message is only logged; nothing is deleted and nothing is thrown.
		if (message == null) {
			log(eLogSeverity.WARNING, "deleteMessage()", "Message could not be deleted. Message is null.", context);
		} else {
			ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
			SQLiteDatabase database = messageOpenHelper.getWritableDatabase();
			// Deletes by rowid, so the message needs the id set by createMessage or
			// createMessages.
			int numberOfDeletetRows = database.delete(MESSAGE_TABLE_NAME, "rowid = " + message.getId(), null);
			log(eLogSeverity.INFO, "deleteMessage()", "Message deleted:" + message, context);
			if (numberOfDeletetRows == 0) {
				log(eLogSeverity.WARNING, "deleteMessage()", "Message could not be deleted:", message, context);
			}
			database.close();
		}
	}

	@Override
	public int getNumberOfMessages(Context context) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase database = messageOpenHelper.getReadableDatabase();
		// COUNT(*) always yields one row, so moveToNext succeeds and an empty table gives 0.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM Messages", null);
		cursor.moveToNext();
		int numberOfMessages = cursor.getInt(0);
		log(eLogSeverity.INFO, "getNumberOfMessages()", "Number of messages: " + numberOfMessages, context);
		cursor.close();
		database.close();
		return numberOfMessages;
	}

	@Override
	public ArrayList<Message> getFilteredMessages(Context context, boolean showInfoMessages, boolean showOpenAlarmMessages,
			boolean showAcknAlarmMessages, boolean showGoneMessages, String messageText, long startDateTime, long endDateTime) { // TODO:
		// implement
		SQLiteDatabase messageDatabase = new ACCOpenHelper(context).getReadableDatabase();

		Cursor messagesCursor;
		// The WHERE clause is built from the four flags, each adding state tests joined by OR,
		// with closeBrackets collecting the closing parentheses. Info and open together give
		// "((state == A OR state == B))". With all flags false the selection stays empty, and
		// Android adds no WHERE for an empty selection, so every message is returned.
		String selection = "";
		String closeBrackets = "";
		if (showInfoMessages) {
			selection = selection + "(" + COLUMN_NAME_STATE + " == " + eAcknowledgeState.noAcknowledgeRequired.ordinal();
			closeBrackets = ")";
		}

		if (showOpenAlarmMessages) {
			if (selection.length() != 0) {
				selection = "(" + selection + " OR ";
			} else {
				selection = selection + "(";
			}
			closeBrackets = closeBrackets + ")";
			selection = selection + COLUMN_NAME_STATE + " == " + eAcknowledgeState.notAcknowledged.ordinal();
		}

		if (showAcknAlarmMessages) {
			if (selection.length() != 0) {
				selection = selection + " OR ";
			} else {
				selection = selection + "(";
				closeBrackets = closeBrackets + ")";
			}
			selection = selection + COLUMN_NAME_STATE + " == " + eAcknowledgeState.escalationSuccessful.ordinal();
			selection = selection + " OR " + COLUMN_NAME_STATE + " == " + eAcknowledgeState.negAcknowledged.ordinal();
			selection = selection + " OR " + COLUMN_NAME_STATE + " == " + eAcknowledgeState.posAcknowledgedWithFeedback.ordinal();
			selection = selection + " OR " + COLUMN_NAME_STATE + " == " + eAcknowledgeState.posAcknowledgedWithoutFeedback.ordinal();
		}

		if (showGoneMessages) {			
			if (selection.length() != 0) {
				selection = selection + " OR ";
			} else {
				selection = selection + "(";
				closeBrackets = closeBrackets + ")";
			}
			// NOT binds more loosely than == in SQLite, so this reads as NOT (state == info): a
			// gone message counts here only if it is not an info message.
			selection = selection + "( NOT " + COLUMN_NAME_STATE + " == " + eAcknowledgeState.noAcknowledgeRequired.ordinal(); 	// No info
			selection = selection + " AND " + COLUMN_NAME_IS_GONE + " == 1)"; 								// And out of service
		}
		selection = selection + closeBrackets;
		try {
			messagesCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" }, selection, null, null, null, COLUMN_NAME_RECEIVE_TIME + " DESC");
		} catch (Exception e) {
			log(eLogSeverity.SEVERE, "getFilteredMessages()", "Could not filter messages: " + selection, context);
			messagesCursor = messageDatabase.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" }, "" , null, null, null, COLUMN_NAME_RECEIVE_TIME + " DESC");
		}
		ArrayList<Message> filteredMessages = createMessages(messagesCursor);
		messagesCursor.close();
		messageDatabase.close();
		return filteredMessages;
	}	

	
	/**
	 * Works in two passes: first deletes everything received more than maxAge milliseconds ago,
	 * then, if more than maxNumber rows remain, deletes the oldest surplus. With 120 rows left
	 * after the age pass and maxNumber 100, the 20 earliest by receive time are removed. The age
	 * pass comes first so the count reflects what it already removed.
	 */
	@Override
	public void cleanUpMessages(Context context, int maxNumber, long maxAge) {
		SQLiteDatabase database = new ACCOpenHelper(context).getWritableDatabase();
		long deleteTime = System.currentTimeMillis() - maxAge;
		int rowsDeletet = database.delete(MESSAGE_TABLE_NAME, COLUMN_NAME_RECEIVE_TIME + " < " + deleteTime, null);
		log(eLogSeverity.INFO, "cleanUpMessages()", "Number of rows delete by max age: " + rowsDeletet, context);
		int currentNumer = getNumberOfMessages(context);
		if (currentNumer > maxNumber) {
			int numberToDelete = currentNumer - maxNumber;
			// The limit argument restricts the ascending scan to exactly the surplus number of
			// oldest rows.
			Cursor deletionCursor = database.query(MESSAGE_TABLE_NAME, new String[] { "ROWID", "*" }, null, null, null, null,
					COLUMN_NAME_RECEIVE_TIME + " ASC", Integer.valueOf(numberToDelete).toString());
			for (Message messageToDelete : createMessages(deletionCursor)) {
				// Each row is removed through deleteMessage, which opens its own connection and
				// logs every deletion.
				deleteMessage(context, messageToDelete);
			}
			deletionCursor.close();
			log(eLogSeverity.INFO, "cleanUpMessages()", "Number of rows delete by max number: " + numberToDelete, context);
		}
		database.close();
	}

	/**
	 * Inserts into the existing mapping table without clearing it; an entry whose id already
	 * exists violates the primary key, and Android's insert then returns -1, so the old name
	 * stays.
	 */
	public void refillMappingTables(Context context, String[] newEntries, eMappingType type) {
		ACCOpenHelper accDBOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase db =  accDBOpenHelper.getWritableDatabase();
		accDBOpenHelper.fillMapping(db, newEntries, type, context);
		db.close();
		log(eLogSeverity.INFO, "refillMappingTables()", "", context);		
	}	
	
	@Override
	public void clearAllServiceUnitEntries(Context context, eServiceTeamType serviceTeamType) {
		// PSWLeitzach clears Standby and Hermes clears ServiceTeamHermes; any other type clears
		// nothing but is still logged.
		switch (serviceTeamType) {			
			case PSWLeitzach:
				clearDB(context, STANDBY_TABLE_NAME);				
				break;
			case Hermes:
				clearDB(context, SERVICE_TEAM_HERMES_TABLE);
				break;
			default:
				break;
		}
		log(eLogSeverity.INFO, "clearAllServiceUnitEntries()", "", context);
	}

	@Override
	public void fillServiceUnit(Context context, ArrayList<ServiceTeam> serviceTeams, eServiceTeamType serviceTeamType) {
		ACCOpenHelper serviceTeamOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase serviceTeamDatabase = serviceTeamOpenHelper.getWritableDatabase();
		// One ContentValues is reused; every put overwrites the same keys, so each insert carries
		// only the current subscriber's values.
		ContentValues values = new ContentValues();
		// Only inserts; a row repeating an existing primary key is rejected by insert, so
		// replacing a roster means clearing it first with clearAllServiceUnitEntries. Types other
		// than the two handled insert nothing.
		for (int i = 0; i < serviceTeams.size(); i++) {
			Subscriber[] subscribers = serviceTeams.get(i).getSubscribers();
			switch (serviceTeamType) {				
				case PSWLeitzach:
					for (int j = 0; j < subscribers.length; j++) {
						values.put(SERVICETEAM_COLUMN_NAME_SERVICE_UNIT_ID, subscribers[j].get_serviceUnitID());
						values.put(SERVICETEAM_COLUMN_NAME_SUBSCRIBER_ID, subscribers[j].get_subscriberID());
						values.put(SERVICETEAM_COLUMN_NAME_SUBSCRIBER_POSITION, subscribers[j].get_position());
						serviceTeamDatabase.insert(STANDBY_TABLE_NAME, null, values);
					}
					break;
				case Hermes:
					for (int j = 0; j < subscribers.length; j++) {
						values.put(SERVICE_TEAM_HERMES_COLUMN_NAME, subscribers[j].get_serviceUnitID());
						values.put(SERVICE_TEAM_HERMES_SUBSCRIBER_NAME, subscribers[j].get_subscriberID());
						values.put(SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION_NAME, subscribers[j].get_position());
						// The cast requires every subscriber of a Hermes team to be a
						// SubscriberHermes; any other subscriber class throws ClassCastException.
						values.put(SERVICE_TEAM_HERMES_ESCALATIONSTEP_NAME, ((SubscriberHermes)subscribers[j]).get_EscalationStep());
						serviceTeamDatabase.insert(SERVICE_TEAM_HERMES_TABLE, null, values);
					}
					break;				
			}
		}
		serviceTeamDatabase.close();
		log(eLogSeverity.INFO, "fillServiceUnit()", "", context);
	}

	/**
	 * Despite the parameter name, dbName is a table name; all its rows are deleted while the table
	 * itself remains. A failure is logged as a warning instead of being thrown.
	 */
	private void clearDB(Context context, String dbName) {
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase database = messageOpenHelper.getWritableDatabase();
		try {
			database.delete(dbName, null, null);
		} catch (Exception e) {
			log("clearDB()", "", e, context);
		}
		database.close();
		log(eLogSeverity.INFO, "clearDB()", "", context);
	}

	/**
	 * Reads the whole ServiceTeamHermes table and filters by team name in Java. For each matching
	 * row the escalation step is turned into a function name through map, which opens a further
	 * connection per row. A team with no rows comes back as an empty ServiceTeamHermes, never
	 * null.
	 */
	@Override
	public ServiceTeamHermes getServiceTeamHermes(Context context, String wantedServiceTeamName, String userSubscriberName) {
		ServiceTeamHermes serviceTeam = new ServiceTeamHermes(context, wantedServiceTeamName, eServiceTeamType.Hermes);
		SQLiteDatabase subscriberDatabase = new ACCOpenHelper(context).getReadableDatabase();
		Cursor cursor = subscriberDatabase.query(SERVICE_TEAM_HERMES_TABLE, null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String currentServiceTeamName = cursor.getString(SERCICE_TEAM_HERMES_COLUMN);
				String currentSubscriberName = cursor.getString(SERVICE_TEAM_HERMES_SUBSCRIBER);
				int currentPosition = cursor.getInt(SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION);
				int currentEscalationStep = cursor.getInt(SERVICE_TEAM_HERMES_ESCALATIONSTEP);
				if (currentServiceTeamName.equals(wantedServiceTeamName)) {
					SubscriberHermes subscriber = new SubscriberHermes(wantedServiceTeamName, currentSubscriberName, currentPosition, currentEscalationStep);
					String functionName = mapIdToName(context, String.valueOf(currentEscalationStep), eMappingType.FUNCTION_Hermes);
					serviceTeam.addToEscalationStep(currentEscalationStep, functionName, subscriber);
					// The team is marked as containing the user if the user appears at any
					// escalation step of it.
					if (currentSubscriberName.equals(userSubscriberName)) {
						serviceTeam.setContainsSubscriber(true);
					}					
					log(eLogSeverity.INFO, "getServiceTeamHermes()", "ServiceTeam: " + wantedServiceTeamName + "SubscriberName"
							+ currentSubscriberName + " Position: " + currentPosition + " EscalationStep: " + currentEscalationStep, context);					
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		subscriberDatabase.close();
		return serviceTeam;	
	}
	
	/**
	 * The TreeMap keeps team names sorted. A name is set to true once the user appears in any of
	 * its rows, and false is only written for names not yet present, so true is never overwritten.
	 * Rows (A, x), (A, user), (B, y) give {A=true, B=false}.
	 */
	@Override
	public TreeMap<String, Boolean> getServiceTeamNamesHermes(Context context, String userSubscriberName) {
		TreeMap<String, Boolean> serviceTeamNames = new TreeMap<String, Boolean>();
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase database = messageOpenHelper.getReadableDatabase();
		Cursor cursor = database.query(SERVICE_TEAM_HERMES_TABLE, null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0)  {
			cursor.moveToFirst();
			do {
				String currentServiceTeamName = cursor.getString(SERCICE_TEAM_HERMES_COLUMN);
				String currentSubscriberName = cursor.getString(SERVICE_TEAM_HERMES_SUBSCRIBER);
				if (currentSubscriberName.equals(userSubscriberName)) {
					serviceTeamNames.put(currentServiceTeamName, true);
				} else {
					if (!serviceTeamNames.containsKey(currentServiceTeamName)) {
						serviceTeamNames.put(currentServiceTeamName, false);
					}	
				}
			} while (cursor.moveToNext());			
		}
		cursor.close();
		database.close();
		return serviceTeamNames;
	}
	
	/**
	 * Replaces the whole function mapping: clearDB empties the table first, then each array adds
	 * one row with its element 0 as name and element 1 as id, so every array needs at least two
	 * elements.
	 */
	@Override
	public void hermesRefillFunctionMappingTable(Context context, ArrayList<String[]> functionMappingList) {
		clearDB(context, HERMES_FUNCTION_MAPPING_TABLE);
		ACCOpenHelper openHelper = new ACCOpenHelper(context);
		SQLiteDatabase writableDatabase = openHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		for (String[] functionInfos : functionMappingList) {
			values.put(FUNCTION_MAPPING_HERMES_FUNCTION_NAME_NAME, functionInfos[0]);
			values.put(FUNCTION_MAPPING_HERMES_FUNCTION_ID_NAME, functionInfos[1]);
			writableDatabase.insert(HERMES_FUNCTION_MAPPING_TABLE, null, values);
		}
		writableDatabase.close();		
	}
	
	/**
	 * Shorthand that always clears the PSWLeitzach (Standby) roster.
	 */
	public void clearAllServiceUnitEntries(Context context) {
		clearAllServiceUnitEntries(context, eServiceTeamType.PSWLeitzach);
	}

	/**
	 * Shorthand that always fills the PSWLeitzach (Standby) roster.
	 */
	public void fillServiceUnit(Context context, ArrayList<ServiceTeam> serviceTeams) {
		fillServiceUnit(context, serviceTeams, eServiceTeamType.PSWLeitzach);
	}
	
	/**
	 * The team name comes from the PSWLeitzach service team mapping; a Hermes team is built
	 * without one, as in getServiceTeamHermes.
	 */
	@Override
	public ServiceTeam getServiceTeamById(Context context, String serviceUnitID, eServiceTeamType serviceTeamType, String subscriberName) {
		log(eLogSeverity.INFO, "getServiceTeamById()", serviceUnitID, context);
		// A Hermes team is built as such, because it records whether the subscriber belongs to it.
		ServiceTeam serviceTeam = serviceTeamType == eServiceTeamType.Hermes
				? new ServiceTeamHermes(context, serviceUnitID, serviceTeamType)
				: new ServiceTeam(mapIdToName(context, serviceUnitID, eMappingType.SERVICETEAM_PSWLeitzach), serviceUnitID);
		// Subscribers of the requested unit go into serviceUnitsubscibers; criticalSubscribersID
		// collects the distinct subscribers at position 0 across every unit in Standby, not only
		// this one.
		ArrayList<Subscriber> serviceUnitsubscibers = new ArrayList<Subscriber>();
		ArrayList<String> criticalSubscribersID = new ArrayList<String>();
		SQLiteDatabase subscriberDatabase = new ACCOpenHelper(context).getReadableDatabase();
		Cursor cursor = null;
		// Hermes reads ServiceTeamHermes; every other type reads Standby.
		switch (serviceTeamType) {
			case Hermes:
				cursor = subscriberDatabase.query(SERVICE_TEAM_HERMES_TABLE, null, null, null, null, null, null);
				break;
			default:
				cursor = subscriberDatabase.query(STANDBY_TABLE_NAME, null, null, null, null, null, null);
				break;
		}		
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				switch (serviceTeamType) {
					case Hermes:
						String serviceUnitIDcurrent = cursor.getString(SERVICETEAM_COLUMN_SERVICE_UNIT_ID);
						String subscriberID = cursor.getString(SERVICETEAM_COLUMN_SUBSCRIBER_ID);
						int position = cursor.getInt(SERVICETEAM_COLUMN_SUBSCRIBER_POSITION);
						int escalationStep = cursor.getInt(SERVICE_TEAM_HERMES_ESCALATIONSTEP);
						if (serviceUnitIDcurrent.equals(serviceUnitID)) {
							SubscriberHermes subscriber = new SubscriberHermes(serviceUnitID, subscriberID, position, escalationStep);
							serviceUnitsubscibers.add(subscriber);							
						}
						// This check runs for every row, not only rows of serviceUnitID, and marks
						// the team only where the subscriber sits at escalation step 0. With the
						// empty name passed by the three-argument overload, only a row with an
						// empty subscriber id can match.
						if (subscriberID.equals((subscriberName))) {
							if (escalationStep == 0) {
								((ServiceTeamHermes)serviceTeam).setContainsSubscriber(true);
							}
						}
						break;
					default:
						serviceUnitIDcurrent = cursor.getString(SERVICETEAM_COLUMN_SERVICE_UNIT_ID);
						subscriberID = cursor.getString(SERVICETEAM_COLUMN_SUBSCRIBER_ID);
						position = cursor.getInt(SERVICETEAM_COLUMN_SUBSCRIBER_POSITION);
						if (serviceUnitIDcurrent.equals(serviceUnitID)) {
							Subscriber subscriber = new Subscriber(serviceUnitIDcurrent, subscriberID, position);
							// Each matching subscriber's name is looked up through mapIdToName,
							// which opens its own connection for every row.
							String subsciberName = mapIdToName(context, subscriberID, eMappingType.SUBSCRIBER_PSWLeitzach);
							subscriber.set_name(subsciberName);
							serviceUnitsubscibers.add(subscriber);
							log(eLogSeverity.INFO, "getServiceTeamById()", "SubsciberID: " + subscriberID + "SubscriberName"
									+ subsciberName + " Position: " + position, context);
						}
						if (position == 0 && !criticalSubscribersID.contains(subscriberID)) {
							criticalSubscribersID.add(subscriberID);
						}
						break;
				}				
			} while (cursor.moveToNext());
			// Reached only when the table has rows; with an empty table the team keeps the
			// subscriber lists its constructor set.
			serviceTeam.setSubscribers(serviceUnitsubscibers);
			serviceTeam.setCriticalSubscribers(criticalSubscribersID);
		}
		cursor.close();
		subscriberDatabase.close();
		return serviceTeam;
	}
	
	@Override
	public ServiceTeam getServiceTeamById(Context context, String serviceUnitID, eServiceTeamType serviceTeamType) {		
		return getServiceTeamById(context, serviceUnitID, serviceTeamType, "");
	}
	
	/**
	 * Returns the distinct subscriber ids at position 0 across all units, in the order they are
	 * first read.
	 */
	public ArrayList<String> getStandbySubscriberIDs(Context context) {
		ArrayList<String> criticalSubscriberList = new ArrayList<String>();
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase subscriberDatabase = messageOpenHelper.getReadableDatabase();
		Cursor cursor = subscriberDatabase.query(STANDBY_TABLE_NAME, null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String subscriberID = cursor.getString(SERVICETEAM_COLUMN_SUBSCRIBER_ID);
				int position = cursor.getInt(SERVICETEAM_COLUMN_SUBSCRIBER_POSITION);
				if (position == 0 && !criticalSubscriberList.contains(subscriberID)) {
					criticalSubscriberList.add(subscriberID);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		subscriberDatabase.close();
		log(eLogSeverity.INFO, "getStandbySubscriberIDs()", "", context);
		return criticalSubscriberList;
	}

	/**
	 * Builds one Subscriber per Standby row at position 0; duplicates are dropped through
	 * contains, so removing them depends on Subscriber.equals.
	 */
	@Override
	public ArrayList<Subscriber> getStandbySubscribers(Context context) {		
		ArrayList<Subscriber> criticalSubscriberList = new ArrayList<Subscriber>();
		ACCOpenHelper messageOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase subscriberDatabase = messageOpenHelper.getReadableDatabase();
		Cursor cursor = subscriberDatabase.query(STANDBY_TABLE_NAME, null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String subscriberID = cursor.getString(SERVICETEAM_COLUMN_SUBSCRIBER_ID);
				String serviceUnitID = cursor.getString(SERVICETEAM_COLUMN_SERVICE_UNIT_ID);
				int position = cursor.getInt(SERVICETEAM_COLUMN_SUBSCRIBER_POSITION);
				if (position == 0) {
					Subscriber standbySubscriber = new Subscriber(serviceUnitID, subscriberID, position); 
					if (!criticalSubscriberList.contains(standbySubscriber)) {
						criticalSubscriberList.add(standbySubscriber);
					}										
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		subscriberDatabase.close();
		log(eLogSeverity.INFO, "getStandbySubscribers()", "", context);
		return criticalSubscriberList;
	}

	/**
	 * Looks a name up by id; the name argument passed to map is left empty.
	 */
	@Override
	public String mapIdToName(Context context, String id, eMappingType type) {
		return map(context, id, "", type);
	}

	/**
	 * Looks an id up by name; the id argument passed to map is left empty.
	 */
	@Override
	public String mapNameToId(Context context, String name, eMappingType type) {
		return map(context, "", name, type);
	}

	/**
	 * Chooses the table and column positions from the type, then scans rows in table order. On
	 * each row the name test runs before the id test, and the first row that passes either one
	 * decides the result. An empty String is returned when no row matches or the table is empty,
	 * so callers get a non-null value either way.
	 */
	private String map(Context context, String id, String name, eMappingType type) {
		String dbName = "";
		int columnId_ID = -1;
		int columnId_Name = -1;
		switch (type) {
			case SERVICETEAM_PSWLeitzach:
				dbName = SERVICETEAM_MAPPING_NAME;
				columnId_ID = SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_ID;
				columnId_Name = SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_NAME;
				break;
			case SUBSCRIBER_PSWLeitzach:
				dbName = SUBSCRIBER_MAPPING_NAME;
				columnId_ID = SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_ID;
				columnId_Name = SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_NAME;
				break;
			case FUNCTION_Hermes:
				dbName = HERMES_FUNCTION_MAPPING_TABLE;
				columnId_ID = FUNCTION_MAPPING_HERMES_FUNCTION_ID;
				columnId_Name = FUNCTION_MAPPING_HERMES_FUNCTION_NAME;
				break;
		}
		
		ACCOpenHelper mapperOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase subscriberDatabase = mapperOpenHelper.getReadableDatabase();
		Cursor cursor = subscriberDatabase.query(dbName, null, null, null, null, null, null);
		String mappedValue = new String();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String idCurrent = cursor.getString(columnId_ID);
				String nameCurrent = cursor.getString(columnId_Name);
				if (nameCurrent.equals(name)) {
					mappedValue = idCurrent;
					break;
				} else if (idCurrent.equals(id)) {
					mappedValue = nameCurrent;
					break;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		subscriberDatabase.close();

		log(eLogSeverity.INFO, "map()", mappedValue, context);
		return mappedValue;
	}	
	
	/**
	 * Copies the names from getAll into an array, keeping table order.
	 */
	@Override
	public String[] getAllNames(Context context, eMappingType type) {
		ArrayList<String> nameList = getAll(context, type, false);
		String[] nameArray = new String[nameList.size()];
		int idx = 0;
		for (String name : nameList) {
			nameArray[idx] = name;
			idx++;
		}		
		return nameArray;
	}

	@Override
	public ArrayList<String> getAllIDs(Context context, eMappingType type) {
		return getAll(context, type, true);		
	}

	/**
	 * idWanted picks the id or the name column for the two PSWLeitzach mapping types.
	 * SERVICETEAM_Hermes always reads the team column, whatever idWanted says, and drops repeats
	 * because that table holds one row per member and step.
	 */
	private ArrayList<String> getAll(Context context, eMappingType type, Boolean idWanted) {
		ArrayList<String> mappedNames = new ArrayList<String>();
		ACCOpenHelper mapperOpenHelper = new ACCOpenHelper(context);
		SQLiteDatabase subscriberDatabase = mapperOpenHelper.getReadableDatabase();
		String dbName = "";
		int columnID = -1;
		switch (type) {
			case SERVICETEAM_PSWLeitzach:
				dbName = SERVICETEAM_MAPPING_NAME;
				columnID = idWanted ? SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_ID : SERVICE_TEAM_MAPPING_COLUMN_SERVICE_TEAM_NAME;
				break;
			case SUBSCRIBER_PSWLeitzach:
				dbName = SUBSCRIBER_MAPPING_NAME;
				columnID = idWanted ? SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_ID : SUBSCRIBER_MAPPING_COLUMN_SUBSCRIBER_NAME;
				break;
			case SERVICETEAM_Hermes:
				dbName = SERVICE_TEAM_HERMES_TABLE;
				columnID = SERCICE_TEAM_HERMES_COLUMN;
				break;
		}		

		Cursor cursor = subscriberDatabase.query(dbName, null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				String newEntry = cursor.getString(columnID);
				if (type == eMappingType.SERVICETEAM_Hermes) {
					if (!mappedNames.contains(newEntry)) {
						mappedNames.add(newEntry);	
					}					
				} else {					
					mappedNames.add(cursor.getString(columnID));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		subscriberDatabase.close();

		log(eLogSeverity.INFO, "getAll()", "", context);
		return mappedNames;
	}	
	
	/**
	 * SQLiteOpenHelper calls onCreate the first time the database is opened on a device and
	 * onUpgrade when the stored version is below DATABASE_VERSION. This is an inner class so that
	 * onCreate can reach the outer seed arrays and log methods.
	 */
	private class ACCOpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "ACCDatabase";
		/**
		 * Existing installs below this version run onUpgrade on their next open; onUpgrade handles
		 * only versions below 4.
		 */
		private static final int DATABASE_VERSION = 4;
		// NOTE: Whenever you change the database layout, you should increment the database version number.

		private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE " + MESSAGE_TABLE_NAME + " (" + COLUMN_NAME_GUID
				+ " TEXT, " + COLUMN_NAME_MESSAGE + " TEXT, " + COLUMN_NAME_STATE + " INTEGER, " + COLUMN_NAME_IS_GONE
				+ " INTEGER, " + COLUMN_NAME_RECEIVE_TIME + " INTEGER, " + COLUMN_NAME_COME_TIME	+ " INTEGER, " + COLUMN_NAME_GONE_TIME
				+ " INTEGER, " + COLUMN_NAME_NEG_ACKNOWLEDGED_TIME + " INTEGER, " + COLUMN_NAME_POS_ACKNOWLEDGED_TIME + " INTEGER, "
				+ COLUMN_NAME_WORKER + " TEXT, " + COLUMN_NAME_WORKER_ADDRESS + " TEXT, " + COLUMN_NAME_WORK_START_TIME + " INTEGER, "
				+ COLUMN_NAME_WORK_FINISH_TIME + " INTEGER, " + COLUMN_NAME_ACKNOWLEDGE_ID + " INTEGER, " + COLUMN_NAME_SCR_ADDRESS + " TEXT," 
				+ COLUMN_NAME_MESSAGE_TYPE + " INTEGER, " + COLUMN_NAME_ACKNOWLEDGED_FEEDBACK_TIME + " INTEGER)";
		
		/**
		 * The composite key allows a subscriber at most once per unit while letting the same
		 * subscriber serve several units.
		 */
		private static final String CREATE_STANDBY_TABLE = "CREATE TABLE " + STANDBY_TABLE_NAME + " ("	+ SERVICETEAM_COLUMN_NAME_SERVICE_UNIT_ID
				+ " TEXT NOT NULL, " + SERVICETEAM_COLUMN_NAME_SUBSCRIBER_ID + " TEXT NOT NULL, " + SERVICETEAM_COLUMN_NAME_SUBSCRIBER_POSITION
				+ " INTEGER NOT NULL, PRIMARY KEY (" + SERVICETEAM_COLUMN_NAME_SERVICE_UNIT_ID + ", "
				+ SERVICETEAM_COLUMN_NAME_SUBSCRIBER_ID + "))";

		private static final String CREATE_SUBSCRIBER_MAPPING_TABLE = "CREATE TABLE " + SUBSCRIBER_MAPPING_NAME + " ("
				+ SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_ID + " TEXT NOT NULL, " + SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_NAME
				+ " TEXT, PRIMARY KEY (" + SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_ID + "))";

		private static final String CREATE_SERVICETEAM_MAPPING_TABLE = "CREATE TABLE " + SERVICETEAM_MAPPING_NAME + " ("
				+ SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_ID + " TEXT NOT NULL, " + SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_NAME
				+ " TEXT, PRIMARY KEY (" + SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_ID + "))";

		private static final String CREATE_LOCATION_MAPPING_TABLE = "CREATE TABLE " + LOCATION_MAPPING_NAME + " ("
				+ LOCATION_MAPPING_COLUMN_NAME_LOCATION_ID + " TEXT NOT NULL, " + LOCATION_MAPPING_COLUMN_NAME_LOCATION_NAME
				+ " TEXT, PRIMARY KEY (" + LOCATION_MAPPING_COLUMN_NAME_LOCATION_ID + "))";

		/**
		 * Because position and escalation step are part of the key, the same subscriber may appear
		 * several times in one team at different steps or positions.
		 */
		private static final String CREATE_SERVICE_TEAM_TABLE_HERMES = "CREATE TABLE " + SERVICE_TEAM_HERMES_TABLE + " (" + SERVICE_TEAM_HERMES_COLUMN_NAME
				+ " TEXT NOT NULL, " + SERVICE_TEAM_HERMES_SUBSCRIBER_NAME + " TEXT NOT NULL, " + SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION_NAME + " INTEGER NOT NULL, " 
				+ SERVICE_TEAM_HERMES_ESCALATIONSTEP_NAME + " INTEGER NOT NULL, PRIMARY KEY (" + SERVICE_TEAM_HERMES_COLUMN_NAME + ", " 
				+ SERVICE_TEAM_HERMES_SUBSCRIBER_NAME + ", " + SERVICE_TEAM_HERMES_ESCALATIONSTEP_NAME + ", " 
				+ SERVICE_TEAM_HERMES_SUBSCRIBER_POSITION_NAME + "))";
		
		/**
		 * The key is the (name, id) pair, so one id may carry two names; map then returns
		 * whichever such row it reads first.
		 */
		private static final String CREATE_FUNCTION_MAPPING_TABLE_HERMES = "CREATE TABLE " + HERMES_FUNCTION_MAPPING_TABLE + " (" + FUNCTION_MAPPING_HERMES_FUNCTION_NAME_NAME
				+ " TEXT NOT NULL, " + FUNCTION_MAPPING_HERMES_FUNCTION_ID_NAME + " TEXT NOT NULL, PRIMARY KEY (" + FUNCTION_MAPPING_HERMES_FUNCTION_NAME_NAME + ", " + FUNCTION_MAPPING_HERMES_FUNCTION_ID_NAME + "))";
		
		/**
		 * Kept for the variation lookup in onCreate and for logging in onUpgrade and fillMapping.
		 */
		private Context context;

		public ACCOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all seven tables. The message table's column order here fixes the COLUMN_ID_
			// positions used by createMessages.
			db.execSQL(CREATE_MESSAGE_TABLE);
			db.execSQL(CREATE_STANDBY_TABLE);
			db.execSQL(CREATE_SUBSCRIBER_MAPPING_TABLE);
			db.execSQL(CREATE_SERVICETEAM_MAPPING_TABLE);
			db.execSQL(CREATE_LOCATION_MAPPING_TABLE);
			db.execSQL(CREATE_SERVICE_TEAM_TABLE_HERMES);
			db.execSQL(CREATE_FUNCTION_MAPPING_TABLE_HERMES);
			
			// The two Leitzach variations get their subscriber and team names. Other variations
			// start with empty mapping tables.
			eAccVariation accVariation = ACCApplication.getAccVariationStatic(context);

			switch(accVariation) {
			case demoLeitzach:
				fillMapping(db, SUBSCRIBERS_LEITZACH_DEMO, eMappingType.SUBSCRIBER_PSWLeitzach, context);
				fillMapping(db, SERVICE_TEAMS_LEITZACH_DEMO, eMappingType.SERVICETEAM_PSWLeitzach, context);
    			break;
			case PswLeitzach:
				fillMapping(db, SUBSCRIBERS_LEITZACH, eMappingType.SUBSCRIBER_PSWLeitzach, context);
				fillMapping(db, SERVICE_TEAMS_LEITZACH, eMappingType.SERVICETEAM_PSWLeitzach, context);
				break;
			default:
				break;
			}
    		
		}

		/**
		 * Walks newEntries two at a time as (id, name) pairs. An odd-length array makes the last
		 * newEntries[i + 1] throw ArrayIndexOutOfBoundsException, which is not caught here. Only
		 * the two PSWLeitzach mapping types set a table, and the ContentValues is reused, so each
		 * put overwrites the previous pair.
		 */
		public void fillMapping(SQLiteDatabase serviceTeamDatabase, String[] newEntries, eMappingType type, Context context) {
			ContentValues values = new ContentValues();
			String dbName = "";
			String columnName_ID = "";
			String columnName_Name = "";
			switch (type) {
				case SERVICETEAM_PSWLeitzach:
					dbName = SERVICETEAM_MAPPING_NAME;
					columnName_ID = SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_ID;
					columnName_Name = SERVICE_TEAM_MAPPING_COLUMN_NAME_SERVICE_TEAM_NAME;
					break;
				case SUBSCRIBER_PSWLeitzach:
					dbName = SUBSCRIBER_MAPPING_NAME;
					columnName_ID = SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_ID;
					columnName_Name = SUBSCRIBER_MAPPING_COLUMN_NAME_SUBSCRIBER_NAME;
					break;
			}
			
			for (int i = 0; i < newEntries.length; i = i + 2) {				
				try {
					values.put(columnName_ID, newEntries[i]);
					values.put(columnName_Name, newEntries[i + 1]);
					serviceTeamDatabase.insert(dbName, null, values);					
				} catch (NumberFormatException ex) {
					log(eLogSeverity.WARNING, "fillMapping()", "Exception occured: " + ex.toString(), context);
				}
			}
		}

		/**
		 * Any database older than version 4 gets messageType and acknowledgedFeedbackTime appended
		 * to the message table. Both statements share one try, so if the first ALTER fails the
		 * second is skipped.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 4) {
				try {
					String sql;
					log(eLogSeverity.INFO, "onUpgrade()", "Upgrading from db version " + oldVersion + " to " + newVersion, context);
					sql = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_MESSAGE_TYPE + " INTEGER";
					db.execSQL(sql);
					sql = "ALTER TABLE " + MESSAGE_TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ACKNOWLEDGED_FEEDBACK_TIME + " INTEGER";
					db.execSQL(sql);
				} catch (SQLiteException e) {
					// Column is probably already existing
				}
			}
		}
	}

	/**
	 * Logs with the affected message attached.
	 */
	private void log(eLogSeverity severity, String method, String text, Message message, Context context) {
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(severity, SQLITE_DATA_ACCESS, method, text, message);
	}
	
	/**
	 * Logs plain text at the given severity.
	 */
	private void log(eLogSeverity severity, String method, String text, Context context) {
		ACCLogger.GetInstance(context).Log(severity, SQLITE_DATA_ACCESS, method, text);
	}
	
	/**
	 * Logs a throwable, always at WARNING.
	 */
	private void log(String methodName, String message, Throwable e, Context context) {
		ACCLogger logger = ACCLogger.GetInstance(context);
		logger.Log(eLogSeverity.WARNING, SQLITE_DATA_ACCESS, methodName, message, e);
	}
}
