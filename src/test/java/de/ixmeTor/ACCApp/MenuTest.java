/*
 * Tests MenuActivity's navigation. After Phone.ready, each test opens the menu, clicks a button
 * and reads which activity Phone.next reports as started, or null when none was. The option menu
 * item on a list screen and on a plain screen is also checked to lead back to the menu.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import de.ixmeTor.ACCApp.activities.DeadmanActivity;
import de.ixmeTor.ACCApp.activities.ManAloneActivity;
import de.ixmeTor.ACCApp.activities.MenuActivity;
import de.ixmeTor.ACCApp.activities.MessageListActivity;
import de.ixmeTor.ACCApp.activities.NewSettingsActivity;
import de.ixmeTor.ACCApp.activities.SubscriberStatusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MenuActivity menu;

    @Before
    public void setUp() {
        Phone.ready();
        menu = Phone.open(MenuActivity.class);
    }

    /**
     * Returns the class of the activity the click started, or null when the click started none.
     */
    private Class<?> click(int buttonId) {
        menu.findViewById(buttonId).performClick();
        Activity opened = Phone.next();
        return opened == null ? null : opened.getClass();
    }

    @Test
    public void eachButtonOpensItsScreenInTheAppStoreBuild() {
        // The buttons are clicked one after another on the same menu instance.
        assertEquals(MessageListActivity.class, click(R.id.imageButtonMessage));
        assertEquals(NewSettingsActivity.class, click(R.id.imageButtonSettings));
        assertEquals(DeadmanActivity.class, click(R.id.imageButtonDeadman));
        assertEquals(SubscriberStatusActivity.class, click(R.id.imageButtonAction));
        assertEquals(ManAloneActivity.class, click(R.id.imageButtonManAlone));
    }

    @Test
    public void standbyHasNoScreenInTheAppStoreBuild() {
        // Standby starts no activity and shows a dialog with the notImplemented text instead.
        assertNull(click(R.id.imageButtonStandby));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.notImplemented), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void optionMenuLeadsBackToTheMenuFromListAndPlainScreens() {
        Activity list = Phone.open(MessageListActivity.class);
        // MessageListActivity gets this item through BaseListActivity.
        shadowOf(list).clickMenuItem(R.id.optionMenuItemMenu);
        assertEquals(MenuActivity.class, Phone.next().getClass());

        Activity deadman = Phone.open(DeadmanActivity.class);
        // DeadmanActivity is not a list screen, yet the same item id leads to the menu.
        shadowOf(deadman).clickMenuItem(R.id.optionMenuItemMenu);
        assertEquals(MenuActivity.class, Phone.next().getClass());
    }
}
