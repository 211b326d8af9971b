/*
 * Message transports, each carrying a fixed int code (SMS 0, TCP 1) that getValue returns.
 */
package de.ixmeTor.ACCApp.enums;

public enum eMessageType {
	smsMessage(0),
	tcpMessage(1);
	
	private int value;
	
	private eMessageType(int val){
		this.value = val;
	}
	
	public int getValue(){
		return value;
	}
}
