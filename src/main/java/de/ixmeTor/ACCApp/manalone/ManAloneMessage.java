/*
 * Plain holder for one man-alone message: the text to show, the text to send and its alarm group.
 * All three fields are set together in the constructor and can each be replaced later through
 * setters. No checks are made, so null or empty values are stored as given.
 */
package de.ixmeTor.ACCApp.manalone;

public class ManAloneMessage {

    private String displayText;
    private String messageText;
    private String alarmgroup;

    /**
     * Arguments are stored unchanged, in display text, message text, alarm group order.
     */
    public ManAloneMessage(String _displayText, String _messageText, String _alarmgroup) {
        this.displayText = _displayText;
        this.messageText = _messageText;
        this.alarmgroup = _alarmgroup;
    }

    public String getAlarmgroup() {
        return alarmgroup;
    }

    public void setAlarmgroup(String alarmgroup) {
        this.alarmgroup = alarmgroup;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
