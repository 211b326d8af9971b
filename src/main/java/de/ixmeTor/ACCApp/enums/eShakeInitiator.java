/*
 * Who started the shaker; ShakerTester reacts only to results tagged with its own initiator.
 */
package de.ixmeTor.ACCApp.enums;

public enum eShakeInitiator {
	test,
	deadmanTest, 
	message,
	deadMan,
	shaker
}
