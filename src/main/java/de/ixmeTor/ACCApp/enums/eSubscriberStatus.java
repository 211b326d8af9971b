package de.ixmeTor.ACCApp.enums;

public enum eSubscriberStatus {
	Available, 
	Busy,
	Meeting,
	Standby,
	OutOfOffice,
	Unattainable
}
