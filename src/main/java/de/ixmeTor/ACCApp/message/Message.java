/*
 * Holds one received message and its acknowledgement lifecycle: when it came and went, its
 * acknowledgement state and times, and who works on it. Acknowledging is split in two. The try
 * methods hand the message and an acknowledge code to the communication object that
 * CommunicationFactory picks for the message type. The set methods only change local state and
 * timestamps. setGone also moves an open or unset state to escalationSuccessful, so the icon
 * chosen by MessageIconHandler follows from these transitions.
 */
package de.ixmeTor.ACCApp.message;

import android.content.Context;

import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;
import de.ixmeTor.ACCApp.enums.eMessageType;

import java.util.Date;

public class Message {

    /**
     * Key under which a message id is passed in an Intent extra.
     */
    public static final String MESSAGE_ID_INTENT_KEY = "MessageId";

    /**
     * Creates an empty-text message of a given type; the text is final and stays "" for the life
     * of this object, and state, times and id keep their defaults until set.
     */
    public Message(eMessageType messageType) {
        text = "";
        this.messageType = messageType;
    }

    /**
     * Leaves messageType null until setMessageType is called, and the try acknowledge methods pass
     * that type to CommunicationFactory.getCommunication.
     */
    public Message(String messageText, Date timeReceived, eAcknowledgeState messageState) {
        text = messageText;
        receivedTime = timeReceived;
        acknowledgeState = messageState;
        comeTime = null;
        isGone = false;
    }

    private long Id;
    private eMessageType messageType;
    /**
     * Final, so it can be given only through a constructor and has no setter.
     */
    private final String text;
    private String Guid;
    private int acknowledgeId;
    private Date receivedTime;
    private Date goneTime;
    private Date comeTime;
    private Date posAcknowledgedTime;
    private Date negAcknowledgedTime;
    private Date acknowledgeFeedbackTime;
    private eAcknowledgeState acknowledgeState;
    private boolean isGone;
    private String srcAddress;
    private Date workStartTime;
    private Date workFinishedTime;
    private String worker;
    private String workerAddress;


    public long getId() {
        return Id;
    }

    public void setId(long messageId) {
        this.Id = messageId;
    }

    public eMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(eMessageType messageType) {
        this.messageType = messageType;
    }

    public String getText() {
        return text;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }

    public Date getComeTime() {
        return comeTime;
    }

    public void setComeTime(Date comeTime) {
        this.comeTime = comeTime;
    }

    public eAcknowledgeState getState() {
        return acknowledgeState;
    }

    public void setState(eAcknowledgeState messageState) {
        this.acknowledgeState = messageState;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public int getAcknowledgeId() {
        return acknowledgeId;
    }

    public void setAcknowledgeId(int acknowledgeId) {
        this.acknowledgeId = acknowledgeId;
    }

    public boolean getIsGone() {
        return isGone;
    }

    public void setIsGone(boolean isGone) {
        this.isGone = isGone;
    }

    public Date getGoneTime() {
        return goneTime;
    }

    public void setGoneTime(Date goneTime) {
        this.goneTime = goneTime;
    }

    public Date getPosAcknowledgedTime() {
        return posAcknowledgedTime;
    }

    public void setPosAcknowledgedTime(Date posAcknowledgedTime) {
        this.posAcknowledgedTime = posAcknowledgedTime;
    }

    public Date getNegAcknowledgedTime() {
        return negAcknowledgedTime;
    }

    public void setNegAcknowledgedTime(Date negAcknowledgedTime) {
        this.negAcknowledgedTime = negAcknowledgedTime;
    }

    public Date getAcknowledgeFeedbackTime() {
        return acknowledgeFeedbackTime;
    }

    public void setAcknowledgeFeedbackTime(Date acknowledgeFeedbackTime) {
        this.acknowledgeFeedbackTime = acknowledgeFeedbackTime;
    }

    /**
     * Treats an empty worker name like an unset one, so callers only need a null check; the setter
     * still stores "" as given.
     */
    public String getWorker() {
        if (worker == null || worker.equals("")) {
            return null;
        }
        return worker;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    /**
     * Same empty-to-null rule as getWorker.
     */
    public String getWorkerAddress() {
        if (workerAddress == null || workerAddress.equals("")) {
            return null;
        }
        return workerAddress;
    }

    public void setWorkerAddress(String workerAddress) {
        this.workerAddress = workerAddress;
    }

    public Date getWorkStartTime() {
        return workStartTime;
    }

    public void setWorkStartTime(Date workStartTime) {
        this.workStartTime = workStartTime;
    }

    public Date getWorkFinishedTime() {
        return workFinishedTime;
    }

    public void setWorkFinishedTime(Date workFinishedTime) {
        this.workFinishedTime = workFinishedTime;
    }

    public String getSrcAddress() {
        return srcAddress;
    }

    public void setSrcAddress(String srcAddress) {
        this.srcAddress = srcAddress;
    }

    /**
     * Codes passed to acknowledgeMessage: 1 for a positive acknowledgement and 0 for a negative
     * one.
     */
    public static final int POS_ACKNOWLDGE_CODE = 1;
    public static final int NEG_ACKNOWLDGE_CODE = 0;

    /**
     * Only sends the request through the communication chosen by messageType; the local state and
     * time are not changed here.
     */
    public void tryAcknowledgePositiv(Context context) {
        CommunicationFactory.getCommunication(messageType).acknowledgeMessage(context, this, POS_ACKNOWLDGE_CODE);
    }

    /**
     * Stamps the current device time and marks the message as positively acknowledged with no
     * feedback yet, whatever the previous state was.
     */
    public void setAcknowledgedPositiv(Context context) {
        setPosAcknowledgedTime(new Date(System.currentTimeMillis()));
        acknowledgeState = eAcknowledgeState.posAcknowledgedWithoutFeedback;
    }

    /**
     * Resets only the state; timestamps already recorded are kept.
     */
    public void setNotAcknowledged(Context context) {
        acknowledgeState = eAcknowledgeState.notAcknowledged;
    }

    public void tryAcknowledgeNegativ(Context context) {
        CommunicationFactory.getCommunication(messageType).acknowledgeMessage(context, this, NEG_ACKNOWLDGE_CODE);
    }

    /**
     * Stamps the current device time and marks the state negAcknowledged.
     */
    public void setAcknowledgedNegativ(Context context) {
        setNegAcknowledgedTime(new Date(System.currentTimeMillis()));
        acknowledgeState = eAcknowledgeState.negAcknowledged;
    }

    /**
     * Marks the message as gone at the given date, which may be null.
     */
    public void setGone(Date goneDate) {
        isGone = true;
        goneTime = goneDate;

        // Only a missing or open state becomes escalationSuccessful. For example, a
        // notAcknowledged message turns green, while a negAcknowledged or
        // posAcknowledgedWithoutFeedback one keeps its state.
        if (acknowledgeState == null || acknowledgeState == eAcknowledgeState.notAcknowledged)
            acknowledgeState = eAcknowledgeState.escalationSuccessful;
    }

}
