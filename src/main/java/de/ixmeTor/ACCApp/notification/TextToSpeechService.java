/*
 * Speaks queued texts one after another through the Android text to speech engine. onStart() turns
 * the intent extras into TTSElement entries on a shared list, and speak() sends the first entry to
 * the engine. onUtteranceCompleted() then drops that entry once its repetitions are used up and
 * calls speak() again, so each completion drives the next utterance. speakerStarted tells whether
 * this chain is active, and every access to the list is synchronized on it, because engine
 * callbacks and onStart() can run on different threads.
 */
package de.ixmeTor.ACCApp.notification;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.message.Message;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This class plays the given string by using the text to speech engine.
 * 
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener 
{
	public static final String KEY_NOTIFICATION = "key_notification";
	
	private TextToSpeech textToSpeechObject;

	/**
	 * Queue of pending entries; the first one is the entry being spoken, and the list itself
	 * serves as the lock.
	 */
	LinkedList<TTSElement> ttsElements;

	private HashMap<String, String> textToSpeechParams;

	/**
	 * True while a speak() chain is under way; set before speak() is called and cleared when the
	 * list runs empty or an error clears it.
	 */
	private Boolean speakerStarted;

	@Override
	public void onCreate()
	{
		super.onCreate();
		speakerStarted = false;
		textToSpeechParams = new HashMap<String,String>();
		textToSpeechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
		// The engine reports a finished utterance to onUtteranceCompleted() only when an utterance
		// id is given, so every speak() call carries this one.
		textToSpeechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.getPackageName());
		textToSpeechObject = new TextToSpeech(this,this);
		ttsElements = new LinkedList<TTSElement>();		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (textToSpeechObject != null) {
			// Stops any current speech and releases the engine before a toast reports the end.
			textToSpeechObject.stop();
			textToSpeechObject.shutdown();
			Toast.makeText(getApplicationContext(), "TextToSpeechFinished", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		if (intent == null)
			log("onStart()", "Intent is null in class TextToSpeechService");
		else
		{
			synchronized (ttsElements)
			{
				try
				{			
					Bundle extras = intent.getExtras();
						// The engine setup here runs on every start, whatever extras the intent
						// carries.
						Locale locale = NewSettingsActivity.getLanguage(this);			        
				        int languageSupport = textToSpeechObject.isLanguageAvailable(locale);		       
				        switch(languageSupport)
				        {
					        case TextToSpeech.LANG_MISSING_DATA:
					        case TextToSpeech.LANG_NOT_SUPPORTED:
					            		log("Language missing: " + locale.getDisplayLanguage()+ " Use default language: " +  Locale.getDefault().getDisplayLanguage(), "onStart()");
					            		textToSpeechObject.setLanguage(Locale.getDefault());
					            		break;
					        default:
					            		log("Setting language to: " + locale.getDisplayLanguage(), "onStart()");
					            		textToSpeechObject.setLanguage(locale);
					            		break;
				        }
				        // A two-space entry is queued on every start; since it is not empty,
				        // speak() sends it to the engine like any other text.
				        ttsElements.addLast(new TTSElement("  ", 0, 1, false));
				        if (! speakerStarted)
				        {
				        	speakerStarted = true;
				        	speak();
				        }
		
				        //Set speech rate from preferences (stored value divided by 10)
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
						int speechRate = sharedPref.getInt("pref_texttospeech_speech_rate", 10);
						// The rate is stored in tenths: 10 gives 1.0, 15 gives 1.5, and 0 is
						// raised to 1, giving 0.1.
						if (speechRate==0)
							speechRate=1;
						textToSpeechObject.setSpeechRate((float)speechRate/10);
						
						if(extras.containsKey("key_message_id"))
						{						
							boolean endlessRepetition;
							int numberRepetitions;
							int delayTime;						
							long messageId = extras.getLong("key_message_id");
							// Endless repetition is chosen when the number of repetitions is not
							// adjustable; the count is then still stored but never ends the entry.
							if(!sharedPref.getBoolean("pref_texttospeech_number_repetitions_adjustable", true))
								endlessRepetition = true;
							else
								endlessRepetition = false;
		
							numberRepetitions =  NewSettingsActivity.getIntPref(this, "pref_texttospeech_number_repititions", NewSettingsActivity.DEFAULT_TEXTTOSPEECH_NUMBER_REPITITIONS);
							// delay is in seconds. Convert to milliseconds.
							delayTime =  1000*NewSettingsActivity.getIntPref(this, "pref_texttospeech_delay", NewSettingsActivity.DEFAULT_TEXTTOSPEECH_DELAY);
							
							// If getMessage() returns null, message.getText() below throws a
							// NullPointerException that the handler at the end only logs.
							Message message = DataAccessFactory.getDataAccess().getMessage(getApplicationContext(), messageId);
		
							// The engine keeps silent for the delay before what follows, so neither
							// this thread nor the list lock waits.
							textToSpeechObject.playSilence(delayTime, TextToSpeech.QUEUE_ADD, null);
		
							// The entry's wait is the same delay, for example a preference of 5
							// gives 5000 ms, which speak() sleeps after each time it sends this
							// text.
							ttsElements.addLast(new TTSElement(messageId, message.getText(), delayTime, numberRepetitions, endlessRepetition));
							
							if (! speakerStarted)
							{
								speakerStarted = true;
								speak();
							}
							
							log("New message received. MessageID:" + messageId
									+ "; endless Repetition " + endlessRepetition
									+ "; number Repetitions " + numberRepetitions
									+ "; delay Time: " + delayTime, "onStart()");
						}
						// If the "stop"-message is received, all text to speech messages with the id, that has to be stopped
						// will be deleted 
						else if (extras.containsKey("key_stop_message_id"))
						{
							long messageId = extras.getLong("key_stop_message_id");
							// Every queued entry of this message is removed, including the one at
							// the head of the list.
							Iterator<TTSElement> it = ttsElements.iterator();
							while (it.hasNext())
							{
								TTSElement currentElement = it.next();
								if (currentElement != null && currentElement.isMessageWithId(messageId))
								{
									it.remove();
									log("Text to Speech stopped", "onStart()");
								}
							}
						}
						
						// A notification can come alone or together with a message or stop extra,
						// and is added after those are handled.
						if(extras.containsKey(KEY_NOTIFICATION))
						{
							String textMessage = extras.getString(KEY_NOTIFICATION);
							ttsElements.addLast(new TTSElement(textMessage, 0, 1, false));					
							
							// notifications are sorted before messages
							Collections.sort(ttsElements, new Comparator<TTSElement>() {
							    // Notifications sort before messages and equal kinds compare as 0;
							    // Collections.sort is stable, so each kind keeps its order, for
							    // example [M1, N1, M2, N2] becomes [N1, N2, M1, M2].
							    @Override
							    public int compare(TTSElement a, TTSElement b) {
							    	if ((a.isMessage()) && (! b.isMessage()))
							    		return 1;
							    	else if ((! a.isMessage()) && (b.isMessage()))
							    		return -1;
							    	else
							    		return 0;
								}
							});
							
							if (! speakerStarted)
							{
								speakerStarted = true;
								speak();
							}
						}
					}
					catch (NullPointerException npe)
					{
						// Missing extras also end here, after the language, the blank entry and
						// the speech rate have already been handled.
						log("onStart", "Error during start: ", npe);
					}
				}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private void speak() 
	{
		synchronized (ttsElements)
		{
			try 
			{
				// The head entry stays in the list while it is spoken; only its count is lowered,
				// and onUtteranceCompleted() decides whether to remove it. On an empty list
				// getFirst() throws and the catch below resets the state.
				TTSElement nextToBeRead = ttsElements.getFirst();
				ttsElements.getFirst().decreaseTimesToRepeat();
				// Empty text is not sent, so no completion follows: the entry is dropped here and the
				// next one spoken.
				if (!nextToBeRead.getTextToRead().equals(""))
				{
					textToSpeechObject.speak(nextToBeRead.getTextToRead(), TextToSpeech.QUEUE_ADD, textToSpeechParams);
					// This sleep holds the list lock for the entry's wait and blocks the calling
					// thread.
					SystemClock.sleep(nextToBeRead.getTimeToWait());
					log("Spoke: " + nextToBeRead.getTextToRead(), "speak()");
				}
				else
				{
					ttsElements.removeFirst();
					if (!ttsElements.isEmpty())
						speak();
					else
						speakerStarted = false;
				}
		
			} 
			catch (Exception e) 
			{
				log("speak()", "Could not use textToSpeechEngine", e);
				// On any engine error the whole queue is dropped, and the next start speaks again.
				ttsElements.clear();
				speakerStarted = false;
			}
		}
	}

	@Override
	public void onInit(int status) 
	{
		if (textToSpeechObject==null){
			log("onInit()", "TextToSpeechObject is null.");
		}
		else
		{
			textToSpeechObject.setOnUtteranceCompletedListener(this);
			// speak() is called here whatever speakerStarted says; with an empty list it ends in
			// the catch of speak(), which resets speakerStarted.
			speak();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) 
	{
		synchronized (ttsElements)
		{
			TTSElement nextToBeRead = ttsElements.getFirst();
			// Example: an entry with two repetitions is spoken, counted down to 1 and kept, spoken
			// again, counted down to 0 and removed on this completion; endless entries are never
			// removed here.
			if(nextToBeRead.getRepeatTimes() == 0 && !nextToBeRead.isEndlessRepeat())
				ttsElements.removeFirst();
			if(!ttsElements.isEmpty())
				speak();
			else
				speakerStarted = false;
		}
	}
	
	/**
	 * The three-argument overload logs at INFO and the two-argument one at WARNING; both take the
	 * message before the method name.
	 */
	private void log(String message, String methodName, Throwable t)
	{
		ACCLogger loggerObj = ACCLogger.GetInstance(this);
		loggerObj.Log(eLogSeverity.INFO, "TextToSpeechService", methodName, message, t);
	}
	private void log(String message, String methodName)
	{
		ACCLogger loggerObj = ACCLogger.GetInstance(this);
		loggerObj.Log(eLogSeverity.WARNING, "TextToSpeechService", methodName, message);
	}
}
