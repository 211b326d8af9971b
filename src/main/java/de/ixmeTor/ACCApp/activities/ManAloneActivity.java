/*
 * Shows a screen for sending "man alone" messages: it loads a list of locations and messages from
 * an XML file on external storage, then adds one button per message and fills a location spinner.
 * If the file is missing, a default copy is written from a raw resource, picked by the device
 * language, before it is parsed. Each button asks for confirmation and then sends the chosen
 * message with the subscriber name and the selected location over TCP. A sent listener, registered
 * with the TCP and SMS communications while the activity is resumed, reports the result as a toast
 * and hides the progress bar.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eMessageEvent;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.manalone.IManAloneMessageSentEventListener;
import de.ixmeTor.ACCApp.manalone.ManAloneMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ManAloneActivity extends BaseActivity implements IManAloneMessageSentEventListener{
	/**
	 * File name only; it is resolved inside the "ACC" folder at the root of external storage.
	 */
	private final String MAN_ALONE_CONFIG_FILE = "ACCAppManAloneConfig.xml";

	private LinearLayout manAloneLocationLayout;
	private LinearLayout manAloneDisplayTextLayout;

	private Spinner manAloneLocationSpinner;

	private String manAloneLocation;
	private ProgressBar progressBar;

	/**
	 * Filled by parseManAloneConfig and then wrapped by the spinner adapter, so it must exist
	 * before parsing starts.
	 */
	private ArrayList<String> manAloneLocations ;
	private ArrayList<ManAloneMessage> manAloneMessages;

	private ACCLogger logger;

	private ArrayAdapter<String> manAloneLocationsAdapter;

	/**
	 * Returns true only when the parse loop reaches the end of the document without an exception.
	 * On a parse or IO error it returns false, but any locations and messages read before the
	 * error stay in the lists.
	 */
	private boolean parseManAloneConfig() {
        boolean validConfigLoaded = false;
       
		logger.Log(eLogSeverity.INFO, ManAloneActivity.class.getName(),"parseManAloneConfig", "starting");
		
		String state = Environment.getExternalStorageState();

		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			// SD Card nicht lesbar
			Toast.makeText(this, getResources().getString(R.string.externalStorageNotAccessable) , Toast.LENGTH_SHORT).show();
		}
		else{
			logger.Log(eLogSeverity.INFO, ManAloneActivity.class.getName(),"parseManAloneConfig", "external Storage mounted");
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dir = new File (path+ "/ACC");
			
			Boolean isValidDir= (dir.exists() && dir.isDirectory()) ;
			if(!isValidDir){

				logger.Log(eLogSeverity.INFO, ManAloneActivity.class.getName(),"parseManAloneConfig", "dir does not exist: "+dir);
				// If the folder is missing, it is created here; if mkdir fails, the method gives
				// up with a toast.
				isValidDir = dir.mkdir();
			}
			if(!isValidDir){
				Toast.makeText(this, getResources().getString(R.string.folderFileNotFound) + "ACC/"+MAN_ALONE_CONFIG_FILE , Toast.LENGTH_SHORT).show();
				return validConfigLoaded;
			}

				File manAloneConfigFile = new File (dir.getPath() + "/"+MAN_ALONE_CONFIG_FILE);
                // A missing or non-regular config file is replaced by a default, so a first start
                // still has messages to show.
                if (!manAloneConfigFile.exists() || !manAloneConfigFile.isFile()) {
                    // create the default config file
                    try {
                        FileOutputStream outputStream = new FileOutputStream(manAloneConfigFile,
                                false);
                        int resourceId = R.raw.man_alone_default_config_en;
                        
                        // A language code containing "de" selects the German default; any other
                        // language falls back to the English one.
                        if (Locale.getDefault().getLanguage().contains("de")) {
                            resourceId = R.raw.man_alone_default_config_de;
                        }
                        
                        InputStream defaultConfig = getResources().openRawResource(resourceId);
                        byte[] buff = new byte[1024];
                        int read;
                        try {
                            // Copies the resource in chunks of up to 1024 bytes; read returns -1
                            // at the end, which stops the loop.
                            while ((read = defaultConfig.read(buff)) > 0) {
                                outputStream.write(buff, 0, read);
                            }
                        } finally {
                            // Both streams are closed even when a write throws. The exception
                            // still reaches the outer catch, which removes the partly written file.
                            defaultConfig.close();
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        logger.Log(eLogSeverity.WARNING, ManAloneActivity.class.getName(),
                                "parseManAloneConfig", "Default config file for man alone could not be created.", e);
                        // Deleting the file makes the next start try to write the default again,
                        // rather than parse a broken file.
                        manAloneConfigFile.delete();
                        return validConfigLoaded;
                    }
                }
                
				// try-with-resources closes the stream whether parsing ends normally or throws.
				try (FileInputStream inputStream = new FileInputStream(manAloneConfigFile)) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					

					// A null encoding lets the parser detect the encoding from the document
					// itself.
					xpp.setInput(inputStream, null);

					int eventType = xpp.getEventType();

					//manAlone Configuration data 
					String text="";
					String manAloneMessageAlarmgroup ="";
					String manAloneMessageDisplayText="";
					String manAloneMessageMsgText="";
					
					while(eventType != XmlPullParser.END_DOCUMENT) {
						
						if(eventType == XmlPullParser.TEXT) {
							if(!xpp.isWhitespace()){
								text = xpp.getText();
							}
						}
						// Location is checked on its own, outside the if/else chain below, so it
						// can be matched in any event.
						if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Location")) {
							manAloneLocations.add(text);
						}		
						// The three field values carry over between messages. For example,
						// DisplayText "A", MsgText "B" and Alarmgroup "C", followed by </Message>,
						// adds ManAloneMessage("A","B","C"). A following Message without an
						// Alarmgroup would still get "C".
						if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("DisplayText")){
							manAloneMessageDisplayText = text;
						}
						else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("MsgText")){
							manAloneMessageMsgText = text;
						}
						else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Alarmgroup")){
							manAloneMessageAlarmgroup = text;
						}
						else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Message")){
							manAloneMessages.add(new ManAloneMessage(manAloneMessageDisplayText, manAloneMessageMsgText, manAloneMessageAlarmgroup));
						}
						
						eventType = xpp.next();
					}
					
					validConfigLoaded = true;

				} catch (XmlPullParserException e) {
					logger.Log(eLogSeverity.SEVERE,	ManAloneActivity.class.getName(), "parseManAloneConfig","Pull parser exception");

				} catch (IOException e) {
					logger.Log(eLogSeverity.SEVERE,	ManAloneActivity.class.getName(), "parseManAloneConfig","IO parser exception");
				}
		
		}
		return validConfigLoaded;
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_man_alone);
		logger = ACCLogger.GetInstance(this);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The feature counts as enabled when the preference has never been set; when it is off,
		// the screen still builds, but its buttons and spinner are disabled.
		final boolean isManAloneEnabled = settings.getBoolean("pref_man_alone_enabled", true);

		final TextView headerText = (TextView) findViewById(R.id.textHeader);
		
		if (isManAloneEnabled) {
		    headerText.setText(getResources().getString(R.string.headerManAlone));
		} else {
		    headerText.setText(getResources().getString(R.string.headerManAloneDisabled));
		}
		    
		manAloneLocationLayout = (LinearLayout) findViewById(R.id.man_alone_location_layout);
		manAloneDisplayTextLayout = (LinearLayout) findViewById(R.id.man_alone_display_text_layout);
		
		manAloneLocationSpinner = (Spinner) findViewById(R.id.man_alone_location_spinner);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarMessageWait);
		
		// Both lists must be created before parseManAloneConfig, which appends to them.
		manAloneLocations = new ArrayList<String>();
		manAloneMessages = new ArrayList<ManAloneMessage>();
		
		// A failed load only shows a toast; the screen is still built from whatever entries were
		// read.
		if (!parseManAloneConfig()) {
		    Toast.makeText(getApplicationContext(), getResources().getText(R.string.manAloneConfigurationNotLoaded) , Toast.LENGTH_LONG).show();
		}
		
		manAloneLocationsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,manAloneLocations);
        manAloneLocationSpinner.setAdapter(manAloneLocationsAdapter);
        
        // With no locations, a fixed "EMPTY" string is sent as the location and the spinner row is
        // hidden.
        if (manAloneLocations.isEmpty()) {
            manAloneLocation = "EMPTY";
            manAloneLocationLayout.setVisibility(View.GONE);
        }
        
        final String manAloneSubscriberName = settings.getString("pref_subscriber", "");
        
		for (final ManAloneMessage msg : manAloneMessages) {
			// Each message gets its own button inflated from a template; the message is kept in
			// the tag and read back on click.
			final Button button = (Button) getLayoutInflater().inflate(R.layout.acc_button_template, null);
			button.setTag(msg);
			button.setText(msg.getDisplayText());
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final ManAloneMessage msg = (ManAloneMessage) button.getTag();
					DialogInterface.OnClickListener yesNoDialogClickListener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							switch(whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
							    // Without a subscriber name nothing is sent. Otherwise the
							    // progress bar stays visible until onManAloneMessageSent or
							    // onResume hides it.
							    if ((manAloneSubscriberName != null) && !manAloneSubscriberName.isEmpty()) {
	                                progressBar.setVisibility(View.VISIBLE);
	                                CommunicationFactory.getTcpCommunication().sendManAloneMessage(getApplicationContext(), manAloneSubscriberName, manAloneLocation, msg);
	                            } else {
	                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.subscriberNameMissing) , Toast.LENGTH_LONG).show();
	                            }
	
								break;
	
							case DialogInterface.BUTTON_NEGATIVE:
								// Execute no-button action
	
								dialog.dismiss();
								
								break;
							}

						}
					};
					
					new AlertDialog.Builder(ManAloneActivity.this)
					.setMessage(R.string.manAloneConfirmationDialog)
					.setPositiveButton(R.string.yes, yesNoDialogClickListener)
					.setNegativeButton(R.string.no, yesNoDialogClickListener)
					.show();
				}
			});
			manAloneDisplayTextLayout.addView(button);

			// Buttons are created even when the feature is disabled, so the list stays visible but
			// cannot be used.
			button.setEnabled(isManAloneEnabled);
		}
		manAloneLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> spinner, View selectedItemView, int pos, long id) {
                // Stores the selected location string, which the send step reads later; the
                // selected row view is greyed out when the feature is off.
                manAloneLocation = manAloneLocations.get(spinner.getSelectedItemPosition());
                if (selectedItemView != null) {
                    selectedItemView.setEnabled(isManAloneEnabled);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                
            }
        });
		manAloneLocationSpinner.setEnabled(isManAloneEnabled);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any progress bar that was left visible when the activity was paused during a send.
		progressBar.setVisibility(View.INVISIBLE);
		
		// The listener is registered with both TCP and SMS communications, so results arrive from
		// either channel while the screen is in front.
		CommunicationFactory.getTcpCommunication().setOnManAloneMessageSentEventListener(this, getApplicationContext());
		CommunicationFactory.getSmsCommunication().setOnManAloneMessageSentEventListener(this, getApplicationContext());
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Unregisters from both channels, matching onResume, so no results are delivered to a
	    // paused activity.
	    CommunicationFactory.getTcpCommunication().removeOnManAloneMessageSentEventListener(this, getApplicationContext());
        CommunicationFactory.getSmsCommunication().removeOnManAloneMessageSentEventListener(this, getApplicationContext());
	}

	@Override
	public void onManAloneMessageSent(Context context, eMessageEvent sentEvent) {
	    logger.Log(eLogSeverity.INFO, "onManAloneMessageSent()", "started", "");
	    
	    // Each failure reason maps to one of three toasts; any other event shows nothing, but
	    // still hides the progress bar below.
	    switch (sentEvent) {
            case messageSent:
                Toast.makeText(this, getResources().getString(R.string.toastAnzeigeMessageSent) , Toast.LENGTH_SHORT).show();
                break;

            case messageSentFailed:
            case messageSentFailedNoService:
            case messageSentFailedRadioOff:
                Toast.makeText(this, getResources().getString(R.string.messageSendFailedShortMessage) , Toast.LENGTH_SHORT).show();
                break;

            case messageSentFailedInvalidXmlSenderMissing:
                Toast.makeText(this, getResources().getString(R.string.tcpAPPSentFailedDataMissing) , Toast.LENGTH_SHORT).show();
                break;

            case messageSentFailedTcpConnectionAndSmsDeactivated:
            case messageSentFailedTcpConnectionDeactivated:
                Toast.makeText(this, getResources().getString(R.string.communicationServiceTcpDeactivated) , Toast.LENGTH_SHORT).show();
                break;
        
            default:
                break;
        }
	    
		progressBar.setVisibility(View.INVISIBLE);
		logger.Log(eLogSeverity.INFO, "onManAloneMessageSent()", "finished", "");
	}
}
