package de.ixmeTor.ACCApp.enums;

public enum eTcpXmlMessageType {
	Job,
	Update,
	Info,
	JobAckn,
	SessionControl,
	Alive,
	Initial,
	TCPMessageAckn,
	TCPMessageFail,
	Unknown //this value always when message start tag does not match any type in this enum
}
