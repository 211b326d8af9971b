/*
 * Shows a splash layout, waits about 1.5 seconds off the UI thread, then picks the first real
 * screen and opens it. The choice depends on the variant held by ACCApplication. The demoLeitzach
 * and PswLeitzach variants always open the menu. Every other variant reads the preferred start
 * screen from the default shared preferences, and first copies server addresses, ports and an app
 * identifier from ACC/ACCAppConfig.xml on external storage into those same preferences. After
 * that, the TCP communication service is started if the TCP preference is on, and the chosen
 * activity is launched.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.communication.tcp.TCPCommunicationHandlerService;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.enums.eStartScreen;
import de.ixmeTor.ACCApp.helper.ACCLogger;
import de.ixmeTor.ACCApp.helper.InputValidator;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartActivity extends Activity
{

   /**
    * Log tag used for every logger entry written during the config import.
    */
   private final String TAG_START_ACTIVITY = "startActivity";
   /**
    * Name of the config file, looked up inside the ACC folder at the root of external storage; it
    * is also appended to the not-found toast text.
    */
   private final String FILENAME = "ACCAppConfig.xml";

   /**
    * Root element of the config file; only the first element with this name is read, and only its
    * direct children are matched against the tag names below.
    */
   private final String TAG_OUTER = "ACCAppConfig";
   /**
    * Child element names recognised inside the root; each one maps to a single key in the default
    * shared preferences in LoadConfigFromFile.
    */
   private final String TAG_ACC_PRIMARY_SERVER_IPADDRESS = "ACCPrimaryServerIPAddress";
   private final String TAG_ACC_PRIMARY_SERVER_PORT = "ACCPrimaryServerPort";
   private final String TAG_ACC_SECONDARY_SERVER_IPADDRESS = "ACCSecondaryServerIPAddress";
   private final String TAG_ACC_SECONDARY_SERVER_PORT = "ACCSecondaryServerPort";
   private final String TAG_APP_IDENTIFIER = "APPIdentifier";

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.start);

   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Started on every resume, not only on creation, so coming back to this activity runs the
      // delay and the navigation again.
      StartNavigationTask startNavigationTask = new StartNavigationTask(this);
      startNavigationTask.execute();
   }

   /**
    * Only the delay runs on the background thread; navigation, preference reads and the config
    * import run in onPostExecute on the UI thread, which is why LoadConfigFromFile can show toasts
    * directly.
    */
   private class StartNavigationTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * Used only as the source context for the navigation intents.
       */
      Activity startActivity;

      public StartNavigationTask(Activity startActivity)
      {
         this.startActivity = startActivity;
      }

      @Override
      protected Void doInBackground(Void... params)
      {
         try
         {
            // Fixed splash delay of 1500 ms; no other work is done in the background.
            Thread.sleep(1500);
         }
         catch(InterruptedException e)
         {
            // An interrupt only shortens the delay; onPostExecute still runs and navigation goes
            // ahead.
            e.printStackTrace();
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
         super.onPostExecute(result);

         Context context = getApplicationContext();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

         /*
          * get ACCVariation
          */
         ACCApplication app = (ACCApplication) getApplication();
         eAccVariation accVariation = app.getAccVariation();

         Intent startMenuIntent;
         /*
          * switch to activity depending on ACC Application Variation and user
          * settings.
          */
         if (accVariation == eAccVariation.demoLeitzach || accVariation == eAccVariation.PswLeitzach)
         {
            // Both Leitzach variants skip the start-screen preference and the config file import,
            // so their server settings come only from values the preferences already hold.
            startMenuIntent = new Intent(startActivity, MenuActivity.class);
         }
         else
         {
            // If the preference is missing, the menu name is used; values that toStartScreen maps
            // to none of the listed cases end in the default branch and also open the menu.
            String startScreenString = prefs.getString("pref_start_screen", eStartScreen.menu.toString());
            eStartScreen startScreen = eStartScreen.toStartScreen(startScreenString);

            switch(startScreen)
            {
               case menu:
                  startMenuIntent = new Intent(startActivity, MenuActivity.class);
                  break;
               case messageOverview:
                  startMenuIntent = new Intent(startActivity, MessageListActivity.class);
                  break;
               case subscriberStatus:
                  startMenuIntent = new Intent(startActivity, SubscriberStatusActivity.class);
                  break;
               case deadmanMonitoring:
                  startMenuIntent = new Intent(startActivity, DeadmanActivity.class);
                  break;
               case manAlone:
                  startMenuIntent = new Intent(startActivity, ManAloneActivity.class);
                  break;
               case settings:
                  startMenuIntent = new Intent(startActivity, NewSettingsActivity.class);
                  break;
               default:
                  startMenuIntent = new Intent(startActivity, MenuActivity.class);
                  break;
            }

            // The import runs before the TCP preference is read and before the service is started;
            // apply() updates the in-memory preferences at once, so later reads of the same
            // preferences see the new values.
            LoadConfigFromFile(context, prefs);
         }

         /*
          * start TCP communication service if activated in preferences
          */
         boolean tcpConnectionOn = prefs.getBoolean("pref_communication_service_tcp", false);
         // Defaults to false, so the service is started only after the user has switched TCP on.
         if (tcpConnectionOn)
         {
            // Connect to ACC Server
            Intent tcpConnectorIntent = new Intent(context, TCPCommunicationHandlerService.class);
            startService(tcpConnectorIntent);
         }

         startActivity(startMenuIntent);
      }

      /**
       * Returns true only when the file was parsed and the root's children were walked without an
       * exception. Every exit path goes through setLoadConfigSuccessful, so
       * pref_tcp_config_loaded_from_config always reflects the latest run. onPostExecute ignores
       * the return value.
       */
      private Boolean LoadConfigFromFile(Context context, SharedPreferences prefs)
      {
         ACCLogger logger = ACCLogger.GetInstance(context);
         logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "starting");
         Boolean success = false;
         // Without mounted external storage nothing is read; the user sees a toast and the run is
         // recorded as failed.
         if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
         {
            Toast.makeText(context, StartActivity.this.getResources().getString(R.string.externalStorageNotAccessable), Toast.LENGTH_SHORT).show();
            setLoadConfigSuccessful(prefs, success);
         }
         else
         {
            logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "external Storage mounted");

            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(path + "/ACC");
            Boolean isValidDir = dir.exists() && dir.isDirectory();

            if (!isValidDir)
            {
               logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "dir does not exist: " + dir);
               // A missing ACC folder is created; the new folder cannot yet hold the config file,
               // so parse below throws for the absent file and the catch records a failed load.
               isValidDir = dir.mkdir();
            }

            // Reached only when the folder neither existed nor could be created.
            if (isValidDir == false)
            {
               // folder not available
               Toast.makeText(context, StartActivity.this.getResources().getString(R.string.folderFileNotFound) + "ACC/" + FILENAME, Toast.LENGTH_SHORT).show();
               setLoadConfigSuccessful(prefs, success);
            }
            else
            {
               // folder available
               try
               {
                  File file = new File(path + "/ACC/" + FILENAME);

                  logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "loading file: " + path + "/ACC/" + FILENAME);

                  DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                  // do not expand entity references from the config file
                  documentBuilderFactory.setExpandEntityReferences(false);

                  DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                  Document document = documentBuilder.parse(file);

                  // normalize text representation
                  document.getDocumentElement().normalize();

                  // If the file has no root element of this name, item(0) returns null, the next
                  // call throws, and the catch turns that into a failed load.
                  Node outerNode = document.getElementsByTagName(TAG_OUTER).item(0);

                  // loop to get all Elements of the NodeList
                  NodeList tagNodesList = outerNode.getChildNodes();

                  // Set before the loop because a value that fails validation does not fail the
                  // load; only an exception does.
                  success = true;

                  for (int i = 0; i < tagNodesList.getLength(); i++)
                  {
                     // Whitespace text nodes between the elements have no children, so the length
                     // check below skips them.
                     Node tagNode = tagNodesList.item(i);
                     String nodeName = tagNode.getNodeName();

                     // configuration file has values of the node encapsulated
                     // in a CDATA section - therefore take all childNodes
                     // (should only be the CDATA section)
                     NodeList tagNodeValueList = tagNode.getChildNodes();
                     logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "Looking at node: " + nodeName);
                     String key = "";
                     String valueToSet = "";

                     // only the first child holds the value
                     if (tagNodeValueList.getLength() > 0)
                     {
                        // Example: <ACCPrimaryServerPort><![CDATA[5000]]></ACCPrimaryServerPort>
                        // gives nodeValue "5000" and key pref_tcp_primary_accserver_port, and
                        // "5000" is stored if checkIfNumberInRange accepts it for the bounds 0 and
                        // DEFAULT_PORT_MAX.
                        String nodeValue = tagNodeValueList.item(0).getNodeValue();
                        if (nodeName.equals(TAG_ACC_SECONDARY_SERVER_IPADDRESS))
                        {
                           key = "pref_tcp_secondary_accserver_address";
                           // If the address fails validation, valueToSet stays empty and that
                           // empty string is still written under this key below, replacing any
                           // address stored earlier; the same holds for the other validated tags.
                           if (InputValidator.checkIfValidServerAddress(nodeValue, getApplicationContext()))
                           {
                              valueToSet = nodeValue;
                              logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "found secondary IP Address: " + valueToSet);
                           }
                        }
                        else if (nodeName.equals(TAG_ACC_SECONDARY_SERVER_PORT))
                        {
                           key = "pref_tcp_secondary_accserver_port";
                           if (InputValidator.checkIfNumberInRange(nodeValue, 0, NewSettingsActivity.DEFAULT_PORT_MAX, getApplicationContext()))
                           {
                              valueToSet = nodeValue;
                              logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "found secondary Port: " + valueToSet);
                           }
                        }
                        else if (nodeName.equals(TAG_ACC_PRIMARY_SERVER_IPADDRESS))
                        {
                           key = "pref_tcp_primary_accserver_address";
                           if (InputValidator.checkIfValidServerAddress(nodeValue, getApplicationContext()))
                           {
                              valueToSet = nodeValue;
                              logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "found primary IP Address: " + valueToSet);
                           }
                        }
                        else if (nodeName.equals(TAG_ACC_PRIMARY_SERVER_PORT))
                        {
                           key = "pref_tcp_primary_accserver_port";
                           if (InputValidator.checkIfNumberInRange(nodeValue, 0, NewSettingsActivity.DEFAULT_PORT_MAX, getApplicationContext()))
                           {
                              valueToSet = nodeValue;
                              logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "found primary Port: " + valueToSet);
                           }
                        }
                        else if (nodeName.equals(TAG_APP_IDENTIFIER))
                        {
                           key = "pref_app_number";
                           // The identifier is stored without validation.
                           valueToSet = nodeValue;
                           logger.Log(eLogSeverity.INFO, TAG_START_ACTIVITY, "LoadConfigFromFile", "found identifier: " + nodeValue);
                        }
                        // Called once for each child element that has content; it writes the key
                        // and value chosen above as a string.
                        saveValueToPreferences(prefs, key, valueToSet);
                     }
                  }
               }
               catch(Exception e)
               {
                  // Any parser, I/O or null-root error stops the loop at once; values already
                  // written for earlier elements stay in the preferences.
                  logger.Log(eLogSeverity.WARNING, TAG_START_ACTIVITY, "LoadConfigFromFile", "Could not load config.", e);
                  success = false;
               }

               setLoadConfigSuccessful(prefs, success);
            }
         }
         return success;
      }

      /**
       * key_settings_available is only ever written as true, so a later failed load leaves an
       * earlier true in place. pref_tcp_config_loaded_from_config is written on every call with
       * the actual outcome.
       */
      private void setLoadConfigSuccessful(SharedPreferences prefs, boolean isSuccessful)
      {
         SharedPreferences.Editor editor = prefs.edit();
         // only set the settings indicator if load was successful
         if (isSuccessful == true)
         {
            editor.putBoolean("key_settings_available", isSuccessful);
            editor.apply();
         }
         editor = prefs.edit();
         editor.putBoolean("pref_tcp_config_loaded_from_config", isSuccessful);
         editor.apply();
      }

      /**
       * Each value is applied on its own editor; apply() changes the in-memory preferences
       * immediately and writes to disk asynchronously.
       */
      private void saveValueToPreferences(SharedPreferences prefs, String key, String nodeValue)
      {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(key, nodeValue);
         editor.apply();
      }
   }
}
