/*
 * States a message's acknowledgement can be in; ACCLogger logs a positive or negative acknowledge
 * time for the pos and neg values.
 */
package de.ixmeTor.ACCApp.enums;

public enum eAcknowledgeState {
	undefined,
	notAcknowledged,
	posAcknowledgedWithoutFeedback,
	posAcknowledgedWithFeedback,
	negAcknowledged,
	noAcknowledgeRequired,
	escalationSuccessful,
	workStartNotConfirmed,
	workStartConfirmed,
	workFinishNotConfirmed,
	workFinishConfirmed
}
