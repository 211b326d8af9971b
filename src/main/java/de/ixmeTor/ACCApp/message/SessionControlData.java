/*
 * Read-only record of one named control value and the message sequence number it belongs to; it
 * has no setters.
 */
package de.ixmeTor.ACCApp.message;

public class SessionControlData {
    public SessionControlData(int messageSequence, String controlDataName, String controlDataValue){
        sequence = messageSequence;
        name = controlDataName;
        value = controlDataValue;
    }

    private int sequence;
    private String name;
    private String value;

    public int getSequence() {
        return sequence;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
