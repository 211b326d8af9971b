/*
 * Screens the app can open first, with a parser that falls back to menu.
 */
package de.ixmeTor.ACCApp.enums;

public enum eStartScreen {
	menu,
	messageOverview,
	subscriberStatus,
	deadmanMonitoring,
	manAlone,
	settings;
	
	public static eStartScreen toStartScreen(String startScreenAsString) {
		eStartScreen screen;
		try {
			screen = eStartScreen.valueOf(startScreenAsString);
		} catch (Exception e) {
			screen = eStartScreen.menu;
		}
		return screen;
	}
}
