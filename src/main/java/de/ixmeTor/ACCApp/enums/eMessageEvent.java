/*
 * Outcomes of sending a message: one success constant and eight failure causes, from radio and
 * service state to TCP and XML problems.
 */
package de.ixmeTor.ACCApp.enums;

public enum eMessageEvent {
	messageSent,
	messageSentFailedRadioOff,
	messageSentFailed,
	messageSentFailedNoService,
	messageSentFailedInvalidXmlSenderMissing,
	messageSentFailedTcpConnectionDeactivated,
	messageSentFailedTcpConnectionAndSmsDeactivated,
	messageSentFailedUnknownHost,
	messageSentFailedIOError
}
