/*
 * Named constants for the app's variations; declaration order fixes each ordinal.
 */
package de.ixmeTor.ACCApp.enums;

public enum eAccVariation {
	appStore,
	Hermes,
	PswLeitzach,
	demoLeitzach,
	GraceSilica,
	KKL
}
