/*
 * Shake directions carried by a shaker result; ShakerTester shows a different message for each.
 */
package de.ixmeTor.ACCApp.enums;

public enum eShakeDirection {
	positive_y,
	negative_x;
}
