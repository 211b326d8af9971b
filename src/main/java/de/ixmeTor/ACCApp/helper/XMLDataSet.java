/*
 * Holds one TCP XML message as mutable fields that XMLConverter fills when parsing and reads when
 * writing: a header (timestamp, sender, destination flag, message type), the message data, and the
 * session-control data. The field defaults mean "not set": ints start at -1, which the writer
 * skips. The getters return the stored objects as they are, so changes a caller makes to the
 * returned array or list show up in this object. CreateBasicXMLDataSet builds a dataset that
 * already has its header filled.
 */
package de.ixmeTor.ACCApp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.ixmeTor.ACCApp.enums.eTcpXmlMessageType;
import de.ixmeTor.ACCApp.message.SessionControlData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class XMLDataSet {
	
	private String timestamp = "";
	private String senderID = "";
	private boolean isDestinationPrimary = false;
	private eTcpXmlMessageType tcpMessageType = eTcpXmlMessageType.Unknown;
	private String messageText = "";
	private String messageJobID = "00000000-0000-0000-0000-000000000000";
	/**
	 * -1 means "absent" for the reason, acknowledge ID and result code. When parsing, a missing or
	 * non-numeric AcknID or ResultCode comes back as -1, but a missing Reason is set to 0.
	 */
	private int messageReason = -1;
	private int messageAcknID = -1;
	private Boolean messageAcknString = false;
	private String messagePriority = "";
	private String sessionControlOperation = "";
	/**
	 * Unlike the other strings, both subscriber fields start as null. The writer treats null and
	 * empty the same way and writes no element for either.
	 */
	private String subscriber;
	private String subscriberAddress;
	/**
	 * Starts empty rather than null because the writer reads .length here, and .size() on the data
	 * list, with no null check whenever the session-control operation is non-empty.
	 */
	private String[] sessionControlParameters = new String[0];
	private int sessionControlResultCode = -1;
	private ArrayList<SessionControlData> sessionControlData = new ArrayList<>();
	
	public String getTimeStamp() {
		return this.timestamp;
	}
	
	/**
	 * Parses the timestamp with the same pattern that CreateBasicXMLDataSet writes. Any failure,
	 * including the empty default, returns the current time instead, so the result is never null.
	 */
	public Date getTimeStampAsDate() {
		Date result = null;
		try {
			DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			result = formatter.parse(getTimeStamp());
		} catch (Exception ex) {
			result = new Date(System.currentTimeMillis());
		}
		return result;
	}
	
	public boolean getIsDestinationPrimary() {
		return this.isDestinationPrimary;
	}
	
	public String getSenderID() {
		return this.senderID;
	}
	
	public String getMessageText() {
		return this.messageText;
	} 

	public String getJobID() {
		return this.messageJobID;
	} 
	
	public int getMessageReason() {
		return this.messageReason;
	} 
	
	public int getAcknID() {
		return this.messageAcknID;
	} 
	
	public Boolean getAcknString() {
		return this.messageAcknString;
	} 
	
	public String getMessagePriority() {
		return this.messagePriority;
	} 
	
	public eTcpXmlMessageType getTCPMessageType() {
		return this.tcpMessageType;
	} 
	
	public String getSubscriber(){
		return this.subscriber;
	}

	public String getSubscriberAddress(){
		return this.subscriberAddress;
	}
	
	public String getSessionControlOperation() {
		return this.sessionControlOperation;
	} 
	
	public int getSessionControlResultCode() {
		return this.sessionControlResultCode;
	}
	
	public String[] getSessionControlParameters() {
		return this.sessionControlParameters;
	}

	public ArrayList<SessionControlData> getSessionControlData() {
		return this.sessionControlData;
	}
	
	public void setIsDestinationPrimary(boolean value) {
		this.isDestinationPrimary = value;
	}
	
	public void setTimeStamp(String value) {
		this.timestamp  = value;
	}
	
	public void setSenderID(String value) {
		this.senderID = value;
	}
	
	public void setMessageText(String value) {
		this.messageText = value;
	} 

	public void setJobID(String value) {
		this.messageJobID = value;
	} 
	
	public void setMessageReason(int value) {
		this.messageReason = value;
	} 
	
	public void setAcknID(int value) {
		this.messageAcknID = value;
	} 
	
	public void setAcknString(Boolean value) {
		this.messageAcknString = value;
	} 
	
	public void setMessagePriority(String value) {
		this.messagePriority = value;
	} 
	
	public void setMessageType(eTcpXmlMessageType value) {
		this.tcpMessageType = value;
	}
	
	public void setSubscriber(String value){
		this.subscriber = value;
	}

	public void setSubscriberAddress(String value){
		this.subscriberAddress = value;
	}
	
	/**
	 * The match ignores case, so "jobackn" gives JobAckn. Any unmatched text, including the "" the
	 * parser passes when the Type tag is missing, gives Unknown. A null value throws a
	 * NullPointerException.
	 */
	public void setMessageType(String value) {
		if (value.equalsIgnoreCase(eTcpXmlMessageType.Job.name()))
			this.tcpMessageType = eTcpXmlMessageType.Job;
		else if (value.equalsIgnoreCase(eTcpXmlMessageType.JobAckn.name()))
			this.tcpMessageType = eTcpXmlMessageType.JobAckn;
        else if (value.equalsIgnoreCase(eTcpXmlMessageType.Info.name()))
            this.tcpMessageType = eTcpXmlMessageType.Info;
        else if (value.equalsIgnoreCase(eTcpXmlMessageType.Alive.name()))
            this.tcpMessageType = eTcpXmlMessageType.Alive;
        else if (value.equalsIgnoreCase(eTcpXmlMessageType.SessionControl.name()))
            this.tcpMessageType = eTcpXmlMessageType.SessionControl;
        else if (value.equalsIgnoreCase(eTcpXmlMessageType.Update.name()))
            this.tcpMessageType = eTcpXmlMessageType.Update;
		else
			this.tcpMessageType = eTcpXmlMessageType.Unknown;
	}
	
	public void setSessionControlOperation(String value) {
		this.sessionControlOperation = value;
	} 
	
	public void setSessionControlResultCode(int value) {
		this.sessionControlResultCode = value;
	}

	public void setSessionControlParameters( String[] value) {
		this.sessionControlParameters = value;
	}

	public void setSessionControlData(ArrayList<SessionControlData> value) {
		this.sessionControlData = value;
	}
	
	/**
     * Create the header information for the message from the settings and the current time
     */
	public static XMLDataSet CreateBasicXMLDataSet(Context context) {
		// The sender falls back to "" when the preference is unset. The timestamp keeps only whole
		// seconds, so getTimeStampAsDate recovers it to the second.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        XMLDataSet basicXML = new XMLDataSet();
		basicXML.setSenderID(sharedPref.getString("pref_app_number",""));
		Date now = new Date(System.currentTimeMillis());
		basicXML.setTimeStamp(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(now));
		return basicXML;
	}

	/**
	 * True only when all three hold: the sender is empty, the timestamp is non-empty, and the type
	 * is known. A new dataset returns false because its timestamp is still empty.
	 */
	public boolean isSenderMissing() {
		boolean result = true;

		result &= this.senderID.isEmpty();
		result &= !this.timestamp.isEmpty();
		result &= this.tcpMessageType != eTcpXmlMessageType.Unknown;

		return result;
	}
}
