/*
 * Acts as the app's main menu: six image buttons each open a screen, and some targets depend on
 * the app variation returned by ACCApplication. If no target fits the variation, a "not
 * implemented" dialog is shown instead. On creation, if settings have never been saved, the
 * settings screen opens straight away.
 */
package de.ixmeTor.ACCApp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import de.ixmeTor.ACCApp.ACCApplication;
import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class MenuActivity extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnClickListener {

    // ---CONSTANTS ---

    private static final String MENU_ACTIVITY = "MenuActivity";
    
    /**
     * Dialog id handled by onCreateDialog; onClick shows it whenever no intent was chosen.
     */
    public static final int NOT_IMPLEMENTED_DIALOG_ID = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log(eLogSeverity.INFO, "onCreate()", "");
        setContentView(R.layout.menu);

        ImageButton messageButton = (ImageButton) findViewById(R.id.imageButtonMessage);
        ImageButton standbyButton = (ImageButton) findViewById(R.id.imageButtonStandby);
        ImageButton settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);
        ImageButton deadmanButton = (ImageButton) findViewById(R.id.imageButtonDeadman);
        ImageButton actionButton = (ImageButton) findViewById(R.id.imageButtonAction);
        ImageButton manAloneButton = (ImageButton) findViewById(R.id.imageButtonManAlone);

        // All six buttons share this activity as their listener; onClick tells them apart by view
        // id.
        messageButton.setOnClickListener(this);
        standbyButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        deadmanButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        manAloneButton.setOnClickListener(this);

        // Prüfen, ob Einstellungen schon einmal gespeichert wurden,
        // wenn nicht, starte direkt die NewSettingsActivity
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            
            // The flag defaults to false, so a first start with no saved preference opens
            // NewSettingsActivity on top of the menu.
            boolean settingsAvailable = settings.getBoolean("key_settings_available", false);
            if(!settingsAvailable){
                Intent startSettingsIntent = new Intent(this,
                        NewSettingsActivity.class);
                log(
                        eLogSeverity.INFO,
                        "onCreate()",
                        "Shared Settings not available --> go directly to Settings Activity");
                startActivity(startSettingsIntent);
            }
        } catch (NullPointerException e) {
            Intent startSettingsIntent = new Intent(this,
                    NewSettingsActivity.class);
            log(
                    eLogSeverity.INFO,
                    "onCreate()",
                    "Error occured: Shared Settings not available --> go directly to Settings Activity"
                            + e);
            startActivity(startSettingsIntent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        log(eLogSeverity.INFO, "onCreateDialog", "");
        Dialog dialog = null;

        switch (id) {

        // Builds a cancellable dialog whose OK button only dismisses it; other ids go to the base
        // class.
        case NOT_IMPLEMENTED_DIALOG_ID:
            log(eLogSeverity.INFO, "onCreateDialog",
                    "NOT_IMPLEMENTED_DIALOG_ID");
            AlertDialog.Builder notImplementDialogBuild = new AlertDialog.Builder(
                    this);

            notImplementDialogBuild.setMessage(R.string.notImplemented)
                    .setCancelable(true);
            notImplementDialogBuild.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog = notImplementDialogBuild.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        Intent startActivityIntent = null;
        // The variation decides which activity the standby and action buttons open.
        ACCApplication app = (ACCApplication) this.getApplication();
        eAccVariation accVariation = app.getAccVariation();
        int errorDialogId = MenuActivity.NOT_IMPLEMENTED_DIALOG_ID;

        switch (v.getId()) {
        case R.id.imageButtonMessage:
            log(eLogSeverity.INFO, "onClick()", "imageButtonMessage");
            startActivityIntent = new Intent(this, MessageListActivity.class);
            break;
        case R.id.imageButtonStandby:
            log(eLogSeverity.INFO, "onClick()", "imageButtonStandby");
            // Only the Leitzach variants and Hermes have a standby screen. For example, with
            // appStore the intent stays null and the not-implemented dialog appears.
            if ((accVariation == eAccVariation.PswLeitzach)
                    || (accVariation == eAccVariation.demoLeitzach)) {
                startActivityIntent = new Intent(this,
                        ServiceTeamListActivity.class);
            } else if (accVariation == eAccVariation.Hermes) {
                startActivityIntent = new Intent(this,
                        ServiceTeamListHermesActivity.class);
            }
            break;
        case R.id.imageButtonSettings:
            log(eLogSeverity.INFO, "onClick()", "imageButtonSettings");
            startActivityIntent = new Intent(this, NewSettingsActivity.class);
            break;
        case R.id.imageButtonDeadman:
            log(eLogSeverity.INFO, "onClick()", "imageButtonDeadman");
            startActivityIntent = new Intent(this, DeadmanActivity.class);
            break;
        case R.id.imageButtonAction:
            log(eLogSeverity.INFO, "onClick()", "imageButtonAction");
            // Only appStore, demoLeitzach and KKL get the subscriber status screen; any other
            // variation falls through to the dialog.
            if (accVariation.equals(eAccVariation.appStore)
                    || (accVariation == eAccVariation.demoLeitzach)
                    || (accVariation == eAccVariation.KKL)) {
                startActivityIntent = new Intent(this,
                        SubscriberStatusActivity.class);
            }
            break;

        case R.id.imageButtonManAlone:
            log(eLogSeverity.INFO, "onClick()", "imageButtonLog");
            startActivityIntent = new Intent(this, ManAloneActivity.class);
            break;

        default:

            log(eLogSeverity.INFO, "onClick()", "default");

        }

        // A null intent covers both an unknown view id and a variation with no matching screen.
        if (startActivityIntent != null) {
            this.startActivity(startActivityIntent);
        } else {
            showDialog(errorDialogId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Always logs at WARNING and passes the throwable through; the logger is fetched on each call.
     */
    private void log(String methodName, String message, Throwable e) {
        ACCLogger logger = ACCLogger.GetInstance(this);
        logger.Log(eLogSeverity.WARNING, MENU_ACTIVITY, methodName, message, e);
    }

    /**
     * Logs at the given severity, tagged with the fixed class label instead of the full class
     * name.
     */
    private void log(eLogSeverity severity, String methodName, String message) {
        ACCLogger logger = ACCLogger.GetInstance(this);
        logger.Log(severity, MENU_ACTIVITY, methodName, message);
    }
}
