package de.ixmeTor.ACCApp.enums;

/**
 * <p>The class eStatusType represents all valid states of the AlarmClientContinuous.</p>
 */
public enum eStatusType {
   Standby,
   Deputy,
   Off;
}
