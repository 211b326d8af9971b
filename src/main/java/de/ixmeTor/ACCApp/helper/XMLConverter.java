package de.ixmeTor.ACCApp.helper;

import android.util.Log;

import de.ixmeTor.ACCApp.message.SessionControlData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the TCPMessage XML by string concatenation and reads it back with DOM. Unset fields are
 * marked by -1, an empty string or the all-zero JobID, and such fields are left out of the output.
 */
public class XMLConverter {
	// Tag to mark a event
	private static final String XML_TAG_OUTERTAG = "TCPMessage";
	private static final String XML_TAG_SENDER_ID = "SenderID";
	private static final String XML_TAG_TIMESTAMP = "Timestamp";
	private static final String XML_TAG_MESSAGE_TYPE = "Type";
	
	private static final String XML_TAG_ADDITIONAL_DATA = "AdditionalData";
	private static final String XML_TAG_ACCMESSAGE_DATA = "ACCMessageData";
	private static final String XML_TAG_MESSAGE_TEXT = "Message";
	private static final String XML_TAG_MESSAGE_REASON = "Reason";
	private static final String XML_TAG_MESSAGE_ACKNID = "AcknID";
	private static final String XML_TAG_MESSAGE_ACKNSTRING = "AcknString";
	private static final String XML_TAG_MESSAGE_JOBID = "JobID";
	private static final String XML_TAG_MESSAGE_PRIORITY = "Priority";
	private static final String XML_TAG_MESSAGE_SUBSCRIBER = "Subscriber";
	private static final String XML_TAG_MESSAGE_SUBSCRIBER_ADDRESS = "SubscriberAddress";
	
	private static final String XML_TAG_SESSION_CONTROL = "SessionControlData";
	private static final String XML_TAG_SESSIONCONTROL_OPERATION = "Operation";
	private static final String XML_TAG_SESSIONCONTROL_DATAROW = "DataRow";
	private static final String XML_TAG_SESSIONCONTROL_PARAMETERS = "Parameters";
	private static final String XML_TAG_SESSIONCONTROL_RESULTCODE = "ResultCode";
	private static final String XML_TAG_SESSION_CONTROL_DATA = "Data";
	
	// Serialize a eventData object to xml
	public static String XmlDataSetToString(XMLDataSet xmlDataSet){
		// Variable for the created XML
		String xml = "";
		// Start tag brackets
		String startBracket = "<";
		// End tag brackets
		String endBracket = ">";
		// Start closing tag brackets
		String endTag = "</";

		// Outer tag
		xml += startBracket + XML_TAG_OUTERTAG + endBracket;
		
		// Timestamp
		xml = AddValueToString(xml, XML_TAG_TIMESTAMP, xmlDataSet.getTimeStamp());
		// Sender ID
		xml = AddValueToString(xml, XML_TAG_SENDER_ID, xmlDataSet.getSenderID());
		// Message type
		xml = AddValueToString(xml, XML_TAG_MESSAGE_TYPE, xmlDataSet.getTCPMessageType().name());
		
		// AdditionalData tag
		xml += startBracket + XML_TAG_ADDITIONAL_DATA + endBracket;
		
		// Insert ACCMessage Tag?
		if (!isNullOrEmpty(xmlDataSet.getMessageText()) ||
				xmlDataSet.getAcknID() != -1 ||
				!isNullOrEmpty(xmlDataSet.getMessagePriority()) ||
				!isNullOrEmpty(xmlDataSet.getSubscriber()) || 
				!isNullOrEmpty(xmlDataSet.getSubscriberAddress()) ||
				!xmlDataSet.getJobID().equals("00000000-0000-0000-0000-000000000000") ||
				xmlDataSet.getMessageReason() != -1) {
			
			// The block is written only if at least one field differs from its unset marker.
			// AcknString is not part of that test, so a true AcknString alone produces no
			// ACCMessageData element. Once the block is written, it always holds AcknString as
			// "true" or "false".
			xml += startBracket + XML_TAG_ACCMESSAGE_DATA + endBracket;
			
			// Message text
			xml = AddValueToString(xml, XML_TAG_MESSAGE_TEXT, xmlDataSet.getMessageText());
			// Acknowledge ID
			xml = AddValueToString(xml, XML_TAG_MESSAGE_ACKNID, xmlDataSet.getAcknID());
			// Message priority
			xml = AddValueToString(xml, XML_TAG_MESSAGE_PRIORITY, xmlDataSet.getMessagePriority());
			// Message subscriber
			xml = AddValueToString(xml, XML_TAG_MESSAGE_SUBSCRIBER, xmlDataSet.getSubscriber());
			// Subscriber address
			xml = AddValueToString(xml, XML_TAG_MESSAGE_SUBSCRIBER_ADDRESS, xmlDataSet.getSubscriberAddress());
			// Message JobID
			if (!xmlDataSet.getJobID().equals("00000000-0000-0000-0000-000000000000"))
				xml = AddValueToString(xml, XML_TAG_MESSAGE_JOBID, xmlDataSet.getJobID());
			// Message reason
			xml = AddValueToString(xml, XML_TAG_MESSAGE_REASON, xmlDataSet.getMessageReason());
			// Acknowledge String
			xml = AddValueToString(xml, XML_TAG_MESSAGE_ACKNSTRING, xmlDataSet.getAcknString().toString());
			
			xml += endTag + XML_TAG_ACCMESSAGE_DATA + endBracket;
		}
		
		// Insert SessionControlData tag?
		if (xmlDataSet.getSessionControlOperation() != null && !xmlDataSet.getSessionControlOperation().isEmpty()) {
			xml += startBracket + XML_TAG_SESSION_CONTROL + endBracket;
			xml = AddValueToString(xml, XML_TAG_SESSIONCONTROL_OPERATION, xmlDataSet.getSessionControlOperation());
			
			String[] sessionControlParameters = xmlDataSet.getSessionControlParameters();
			
			// Each parameter becomes its own Parameters element, in array order; null or empty
			// entries are dropped.
			if (sessionControlParameters.length > 0) {
				for (int i =0; i < sessionControlParameters.length; i++ ){
					xml = AddValueToString(xml, XML_TAG_SESSIONCONTROL_PARAMETERS, sessionControlParameters[i]);
				}
			}
			
			ArrayList<SessionControlData> sessionControlDataRows = xmlDataSet.getSessionControlData();

			
			if (sessionControlDataRows.size() > 0) {
				xml += startBracket + XML_TAG_SESSION_CONTROL_DATA + endBracket;

				for (int i =0; i < sessionControlDataRows.size(); i++ ){
					// A row is written as a DataRow element with its sequence and name attributes.
					xml = AddValueToString(xml, XML_TAG_SESSIONCONTROL_DATAROW, sessionControlDataRows.get(i));
				}

				xml += endTag + XML_TAG_SESSION_CONTROL_DATA + endBracket;
			}
			
			xml += endTag + XML_TAG_SESSION_CONTROL + endBracket;
		}
		
		// Close AdditionalData tag
		xml += endTag + XML_TAG_ADDITIONAL_DATA + endBracket;
		
		// Close outer tag
		xml += endTag + XML_TAG_OUTERTAG + endBracket;
		
		return xml;
		
	}
	
	/**
	 * Parses a TCPMessage string into a data set whose destination flag is isPrimary. Returns null
	 * on malformed XML, no AdditionalData element, a non-numeric Reason, or a DataRow lacking a
	 * sequence or name attribute, a numeric sequence or a text child. A missing ACCMessageData or
	 * SessionControlData element is tolerated and leaves those fields at "", -1 or false.
	 */
	public static XMLDataSet StringToXmlDataSet(String xml, boolean isPrimary) {
		XMLDataSet xmlDataObject = new XMLDataSet();
		
		try {
			Log.i("XML Converter", "StringToXmlDataSet");
	        InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Refuse DOCTYPE declarations and entity expansion where the parser supports it
	        try {
	        	// If the parser rejects this feature, parsing still goes ahead with only entity
	        	// expansion turned off.
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	        	// Feature not supported by this parser
	        }
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document document = db.parse(is); 

	        Element tagNode = document.getDocumentElement();

			// Set Addresses dependently on Primary/Secondary
			xmlDataObject.setIsDestinationPrimary(isPrimary);
			
			// getElementsByTagName searches all descendants, so each lookup takes the first
			// matching element anywhere below, not only a direct child.
			xmlDataObject.setTimeStamp(extractValue(tagNode, XML_TAG_TIMESTAMP));

			xmlDataObject.setSenderID(extractValue(tagNode, XML_TAG_SENDER_ID));
			
			xmlDataObject.setMessageType(extractValue(tagNode, XML_TAG_MESSAGE_TYPE));
			
			Node addDataNode  = tagNode.getElementsByTagName(XML_TAG_ADDITIONAL_DATA).item(0);

			Node accMessageDataNode  = ((Element)addDataNode).getElementsByTagName(XML_TAG_ACCMESSAGE_DATA).item(0);

			String reason = extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_REASON);
			// An absent or empty Reason becomes 0, not the -1 used as the unset marker. A
			// non-numeric one throws, so the whole result is null.
			if (reason != null && !reason.equals(""))
				xmlDataObject.setMessageReason(Integer.parseInt(reason));
			else
				xmlDataObject.setMessageReason(0);


			// Move XML data to the input dataset
			xmlDataObject.setAcknID(extractValueAsInt((Element)accMessageDataNode, XML_TAG_MESSAGE_ACKNID));
			
			xmlDataObject.setAcknString(extractValueAsBoolean((Element)accMessageDataNode, XML_TAG_MESSAGE_ACKNSTRING));

			// An absent JobID reads back as an empty string, not as the all-zero ID.
			xmlDataObject.setJobID(extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_JOBID));
			
			xmlDataObject.setMessagePriority(extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_PRIORITY));
			
			xmlDataObject.setMessageText(extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_TEXT));

			xmlDataObject.setSubscriber(extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_SUBSCRIBER));

			xmlDataObject.setSubscriberAddress(extractValue((Element)accMessageDataNode, XML_TAG_MESSAGE_SUBSCRIBER_ADDRESS));
			
			Node sessionCtrDataNode  = ((Element)addDataNode).getElementsByTagName(XML_TAG_SESSION_CONTROL).item(0);
			
			// These run even when SessionControlData is absent; extractValue then yields "" and
			// the result code becomes -1.
			xmlDataObject.setSessionControlOperation(extractValue((Element)sessionCtrDataNode, XML_TAG_SESSIONCONTROL_OPERATION));
			xmlDataObject.setSessionControlResultCode(extractValueAsInt((Element)sessionCtrDataNode, XML_TAG_SESSIONCONTROL_RESULTCODE));
			
			if (sessionCtrDataNode != null) {
				// Rows are kept in document order.
				NodeList dataRowNodeList = ((Element)sessionCtrDataNode).getElementsByTagName(XML_TAG_SESSIONCONTROL_DATAROW);
				ArrayList<SessionControlData> sessionCtrData = new ArrayList<SessionControlData>();
				
				for (int i = 0; i < dataRowNodeList.getLength(); i++) {
					Node dataRow = dataRowNodeList.item(i);
					
					// Read out the parameter attributes
					int sequence = Integer.parseInt(dataRow.getAttributes().getNamedItem("sequence").getNodeValue());
					String name = dataRow.getAttributes().getNamedItem("name").getNodeValue();
					// Read out the value from the datarow element
					String value = dataRow.getChildNodes().item(0).getNodeValue();
					
					SessionControlData item = new SessionControlData(sequence, name, value);
					
					Log.i("XML Node value", "Tag: Parameter Sequence: " + sequence + " Name: " + name + " Value: " + value);			
					
					sessionCtrData.add(item);
				}
				
				xmlDataObject.setSessionControlData(sessionCtrData);
				
				// Parameters are read with getTextContent, which joins all text below the element,
				// while extractValue keeps only the first child node.
				NodeList sessionControlParameterList = ((Element)sessionCtrDataNode).getElementsByTagName(XML_TAG_SESSIONCONTROL_PARAMETERS);

				String[] sessionCtrParamArray = new String[0];
				if (sessionControlParameterList != null) {
					// create a parameter array with the size of the number of parameters
					sessionCtrParamArray = new String[sessionControlParameterList.getLength()];
					// Iterate through the parameters (in case that there were more than one)
					for(int i = 0; i < sessionControlParameterList.getLength();i++){
						// Read out the parameter value
						String paramValue = sessionControlParameterList.item(i).getTextContent(); 
						// Write the parameter value into the parameter array
						sessionCtrParamArray[i] = paramValue;
					}
				}	
				xmlDataObject.setSessionControlParameters(sessionCtrParamArray);
			}
			
			
	        
		} catch (Exception e) {
			// Any exception discards the partly filled set, so callers must check for null.
			xmlDataObject = null;
		}
		
        return xmlDataObject;		
	}
	
	
	/**
	 * Returns the value of the first child node of the first matching descendant. Returns "" when
	 * the element is absent or empty, or when item is null.
	 */
	private static String extractValue(Element item,String tagName) {
		String value = "";
		try {
			Node node = item.getElementsByTagName(tagName).item(0).getChildNodes().item(0);
			
			Log.i("XML Node value", "Tag: " + tagName + " Value: " + node.getNodeValue());			
			
			value = node.getNodeValue();
		} catch (Exception e) {
			
		}
		
		return value;
	}
	
	/**
	 * Only "true" in any letter case gives true; absent or other text gives false.
	 */
	private static Boolean extractValueAsBoolean(Element item,String tagName) {
		Boolean value = false;
		try {
			value = extractValue(item, tagName).equalsIgnoreCase("true")?true:false;
		} catch (Exception e) {
			
		}
		return value;
	}
	
	/**
	 * Absent or non-numeric text yields -1. For example, "12" gives 12 and "abc" gives -1.
	 */
	private static int extractValueAsInt(Element item,String tagName) {
		int value = -1;
		try {
			value = Integer.parseInt(extractValue(item, tagName));
		} catch (Exception e) {
			
		}
		return value;
	}
	
	/**
	 * Add an integer property to String
	 * 
	 * @param source the XML string
	 * @param tag the tag to use
	 * @param value the content to use
	 */
	private static String AddValueToString(String source,String tag,int value) {
		// -1 is the unset marker, so a real value of -1 cannot be written.
		if (value != -1){
			source = AddValueToString(source,tag,Integer.toString(value));
		}
		return source;
	}
	
	/**
	 * Add a session control data row to String
	 * 
	 * @param source the XML string
	 * @param tag the tag to use
	 * @param value the content to use
	 */
	private static String AddValueToString(String source,String tag,SessionControlData value) {
		// Null rows and rows without a value are skipped.
		if (value != null && !isNullOrEmpty(value.getValue())){
			source += "<" + tag + " sequence=\"" + value.getSequence() + "\" name=\"" + escapeXml(value.getName()) + "\">"
					+ escapeXml(value.getValue()) + "</" + tag + ">";
		}
		return source;
	}

	private static String AddValueToString(String source,String tag,String value) {
		// Start tag brackets
		String startBracket = "<";
		// End tag brackets
		String endBracket = ">";
		// Start closing tag brackets
		String endTag = "</";
		// Null or empty values produce no element at all, so they read back as "" on parsing.
		if (!isNullOrEmpty(value))
			source += startBracket + tag + endBracket + escapeXml(value) + endTag + tag + endBracket;
		return source;
	}
	
	// Escape characters that would break the XML structure
	private static String escapeXml(String input) {
		// The ampersand must be replaced first; otherwise the entities added by the later
		// replacements would be escaped again, and "<" would end up as "&amp;lt;". For example,
		// "a<b & c" becomes "a&lt;b &amp; c".
		return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private static boolean isNullOrEmpty(String input)
	{
		return input == null || input.isEmpty();
	}
}
