/*
 * Mapping kinds; each constant's suffix matches an eServiceTeamType value.
 */
package de.ixmeTor.ACCApp.enums;

public enum eMappingType {
	SUBSCRIBER_PSWLeitzach,
	SERVICETEAM_PSWLeitzach,
	SERVICETEAM_Hermes,
	FUNCTION_Hermes
}
