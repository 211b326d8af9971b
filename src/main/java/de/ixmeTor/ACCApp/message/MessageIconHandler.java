/*
 * Maps message status to drawable resource ids for the list rows. One method chooses an icon for
 * each acknowledgement state. The other picks between the came and gone icons.
 */
package de.ixmeTor.ACCApp.message;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eAcknowledgeState;

public class MessageIconHandler {
    /**
     * The state must not be null, because a Java switch on a null enum throws
     * NullPointerException.
     */
    public static int getIconFromMessageState(eAcknowledgeState messageState){
        int imageResourceId;

        switch (messageState){
            case posAcknowledgedWithoutFeedback:
                imageResourceId = R.drawable.positiv_quittiert_arbeitsbeginn_gemeldet_gelb;
                break;
            case posAcknowledgedWithFeedback:
                imageResourceId = R.drawable.schraubenschluessel_blau;
                break;
            case escalationSuccessful:
                imageResourceId = R.drawable.eskalation_erfolgreich_gruen;
                break;
            case notAcknowledged:
                imageResourceId = R.drawable.offen_rot;
                break;
            case negAcknowledged:
                imageResourceId = R.drawable.negativ_quittiert_grau;
                break;
            // noAcknowledgeRequired, undefined and any other value all share the grey information
            // icon.
            case noAcknowledgeRequired:
                imageResourceId = R.drawable.information_grau;
                break;
            case undefined:
                imageResourceId = R.drawable.information_grau;
                break;
            default:
                imageResourceId = R.drawable.information_grau;
        }

        return imageResourceId;
    }

    /**
     * True gives the gone icon and false the came icon.
     */
    public static int getMessageComeGoneIcon(boolean isGone){
        int imageResourceId;

        if(isGone){
            imageResourceId = R.drawable.gegangen_grau;
        }else {
            imageResourceId = R.drawable.gekommen_grau;
        }

        return imageResourceId;
    }



}
