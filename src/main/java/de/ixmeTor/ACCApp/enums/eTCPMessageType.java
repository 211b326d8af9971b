package de.ixmeTor.ACCApp.enums;

public enum eTCPMessageType {
	Message, 
	Standby,
	SubscriberStatus,
	Deadman
}
