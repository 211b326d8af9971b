/*
 * Severities for ACCLogger, which maps NONE to Level.OFF and reads the setting as an ordinal
 * index.
 */
package de.ixmeTor.ACCApp.enums;

public enum eLogSeverity {
	INFO, 
	WARNING,
	SEVERE,
	NONE
}
