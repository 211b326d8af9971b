/*
 * Kinds of SMS content, with undefined first at ordinal 0.
 */
package de.ixmeTor.ACCApp.enums;

public enum eSMSType {
	undefined,
	message,
	update,
	data
}
