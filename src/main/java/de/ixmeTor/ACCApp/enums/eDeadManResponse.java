/*
 * Named constants for dead man responses; no behaviour is attached to them.
 */
package de.ixmeTor.ACCApp.enums;

public enum eDeadManResponse {
	Start, 
	Stop,
	Restart,
	Fail
}
