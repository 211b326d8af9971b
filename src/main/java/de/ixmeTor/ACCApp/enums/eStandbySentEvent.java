/*
 * Standby send results, in the same success-then-failure order as eSentEvent.
 */
package de.ixmeTor.ACCApp.enums;

public enum eStandbySentEvent {
	standbySent,
	standbySentFailedRadioOff,
	standbySentFailed,
	standbySentFailedNoService
}
