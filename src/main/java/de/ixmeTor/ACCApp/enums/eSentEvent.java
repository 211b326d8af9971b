/*
 * Send results: one success and three failure causes, in the same order as eMessageEvent's first
 * four.
 */
package de.ixmeTor.ACCApp.enums;

public enum eSentEvent {
	sent,
	sentFailedRadioOff,
	sentFailed,
	sentFailedNoService
}
