/*
 * Filters for which Hermes service team members to include: signed in, not, or all.
 */
package de.ixmeTor.ACCApp.enums;

public enum eServiceTeamHermesSubset {
	signedIn,
	notSingedIn,
	all
}
