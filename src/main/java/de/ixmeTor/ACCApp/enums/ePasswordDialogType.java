/*
 * Modes a password dialog can be opened in, from first lock to removal.
 */
package de.ixmeTor.ACCApp.enums;

public enum ePasswordDialogType {
	lockFirstTime,
	lock,
	unlock,
	changePassword,
	removePassword

}
