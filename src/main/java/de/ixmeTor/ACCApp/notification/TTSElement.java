/*
 * Holds one entry of the text to speech queue: the text, a wait in milliseconds, the repetitions
 * left, an endless flag and, for entries built from a message, its id.
 */
package de.ixmeTor.ACCApp.notification;

public class TTSElement
{
	private String textToRead;
	private int timeToWait;
	private int repeatTimes;
	private boolean endlessRepeat;
	private boolean isMessage;
	private long msgId;
	
	public TTSElement(String textToRead, int timeToWait, int repeatTimes, boolean endlessRepeat )
	{
		this.textToRead = textToRead;
		this.timeToWait = timeToWait;
		this.repeatTimes = repeatTimes;
		this.endlessRepeat = endlessRepeat;
		this.isMessage = false;
	}

	/**
	 * Only this constructor marks the entry as a message, so only such entries can be matched by
	 * isMessageWithId().
	 */
	public TTSElement(long msgId, String textToRead, int timeToWait, int repeatTimes, boolean endlessRepeat )
	{
		this.textToRead = textToRead;
		this.timeToWait = timeToWait;
		this.repeatTimes = repeatTimes;
		this.endlessRepeat = endlessRepeat;
		this.msgId = msgId;
		this.isMessage = true;
	}
	
	public String getTextToRead()
	{
		return textToRead;
	}
	public int getTimeToWait()
	{
		return timeToWait;
	}
	public int getRepeatTimes()
	{
		return repeatTimes;
	}
	public boolean isEndlessRepeat()
	{
		return endlessRepeat;
	}
	public boolean isMessage()
	{
		return isMessage;
	}
	/**
	 * Stops at zero, so an endless entry keeps a count of zero.
	 */
	public void decreaseTimesToRepeat()
	{
		if(repeatTimes>0)
			repeatTimes --;
	}
	public boolean isMessageWithId(long messageId) {
		return (isMessage && (msgId == messageId));
	}
}
