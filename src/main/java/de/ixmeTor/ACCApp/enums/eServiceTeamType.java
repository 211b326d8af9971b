/*
 * The two service team types; their names reappear as suffixes in eMappingType.
 */
package de.ixmeTor.ACCApp.enums;

public enum eServiceTeamType {
	PSWLeitzach,
	Hermes
}
