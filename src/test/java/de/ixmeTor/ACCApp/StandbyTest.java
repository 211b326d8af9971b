/*
 * Tests the standby screens of two builds, chosen per test through the application class in
 * @Config: the Leitzach list and details screens and the Hermes list and details screens. Each
 * test connects the Acc rule and drives the screens through Phone and Robolectric shadows. It then
 * waits with Phone.await until a request text reaches acc or the screen shows the answer. The
 * helpers read list rows from the list's cursor, dialog choices from the latest AlertDialog, and
 * menu item visibility from a freshly created and prepared menu.
 */
package de.ixmeTor.ACCApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.ixmeTor.ACCApp.activities.MenuActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamDetailsActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamDetailsHermesActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamListActivity;
import de.ixmeTor.ACCApp.activities.ServiceTeamListHermesActivity;
import de.ixmeTor.ACCApp.communication.common.CommunicationFactory;
import de.ixmeTor.ACCApp.dataaccess.DataAccessFactory;
import de.ixmeTor.ACCApp.enums.eServiceTeamType;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeam;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermes;
import de.ixmeTor.ACCApp.serviceteam.ServiceTeamHermesMini;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Standby duty in the Leitzach and Hermes builds, with the stand-in as the server. */
@RunWith(RobolectricTestRunner.class)
public class StandbyTest {

    /**
     * Created per test instance, so no acc state carries over between tests; setUp connects it
     * before each test body.
     */
    @Rule
    public final Acc acc = new Acc();

    @Before
    public void setUp() throws Exception {
        acc.connect();
    }

    /** The Leitzach list's rows as "team: standby subscriber". */
    private static List<String> rows(ListView list) {
        // The adapter's item 0 is its cursor, so the loop rewinds it with moveToFirst and reads
        // every row, with column 1 as the team and column 2 as the standby subscriber.
        Cursor cursor = (Cursor) list.getAdapter().getItem(0);
        List<String> rows = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            rows.add(cursor.getString(1) + ": " + cursor.getString(2));
        }
        return rows;
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each item into its toString text, and a null item into "null".
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private static AlertDialog dialog() {
        // The cast throws ClassCastException when the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen's option menu as the phone prepares it when the user opens it. */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Create comes before prepare, in the phone's order, so the visibility set while preparing
        // is what the menu shows; the return value of prepare is not used here.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static boolean visible(Activity activity, int item) {
        // findItem returns null for an id the screen's menu lacks, which would throw here.
        return menu(activity).findItem(item).isVisible();
    }

    private ServiceTeamListActivity leitzachListAfterUpdate() {
        // Goes from the main menu to the standby list, asks for an update and waits until the
        // first row shows Adler for Leitzach Elektrik.
        Phone.open(MenuActivity.class).findViewById(R.id.imageButtonStandby).performClick();
        ServiceTeamListActivity list = Phone.next();
        shadowOf(list).clickMenuItem(R.id.optionMenueItemUpdateServiceTeams);
        assertTrue(Phone.await(() -> rows(list.getListView()).get(0).equals("Leitzach Elektrik: Adler")));
        return list;
    }

    @Test
    @Config(application = Phone.PswLeitzach.class)
    public void theLeitzachListUpdatesAndSetsStandby() {
        Phone.prefs().putString("pref_subscriber", "Eckert").commit();
        Phone.open(MenuActivity.class).findViewById(R.id.imageButtonStandby).performClick();
        ServiceTeamListActivity list = Phone.next();
        // Before any update the fourth row shows the no-data text in place of a subscriber.
        assertEquals("Isar Mechanik: No standby data: please update", rows(list.getListView()).get(3));

        list = leitzachListAfterUpdate();
        assertEquals(List.of("Leitzach Elektrik: Adler", "Leitzach Mechanik: Hirsch", "Isar Elektrik: Kraus", "Isar Mechanik: Haas"),
                rows(list.getListView()));
        assertNotNull(Phone.notification(1003));

        list.onOptionsItemSelected(menu(list).findItem(R.id.optionMenueItemSetStandby));
        // Eckert is on no team yet, so all four teams are offered.
        assertEquals(List.of("Leitzach Elektrik", "Leitzach Mechanik", "Isar Elektrik", "Isar Mechanik"), items(dialog().getListView().getAdapter()));
        shadowOf(dialog()).clickOnItem(0);
        Phone.confirm();
        // After Phone.confirm the progress bar stays visible until the answer arrives, and it is
        // hidden again once the row is updated.
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBarMessageWait).getVisibility());
        assertTrue(Phone.await(() -> acc.got("<Operation>12</Operation><Parameters>1</Parameters><Parameters>0</Parameters><Parameters>0</Parameters>")));
        // list was reassigned above, so the lambda needs an effectively final copy.
        ServiceTeamListActivity shown = list;
        assertTrue(Phone.await(() -> rows(shown.getListView()).get(0).equals("Leitzach Elektrik: Eckert")));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.progressBarMessageWait).getVisibility());
    }

    @Test
    @Config(application = Phone.PswLeitzach.class)
    public void theLeitzachDetailsListTheTeamInOrderAndOfferStatusByRule() {
        Phone.prefs().putString("pref_subscriber", "Eckert").commit();
        ServiceTeamListActivity list = leitzachListAfterUpdate();
        shadowOf(list.getListView()).performItemClick(0);
        ServiceTeamDetailsActivity details = Phone.next();
        assertEquals("Leitzach Elektrik", ((TextView) details.findViewById(R.id.textHeader)).getText().toString());
        ListView members = details.getListView();
        shadowOf(members).populateItems();
        assertEquals("Adler", ((TextView) members.getChildAt(0).findViewById(R.id.textServiceTeamName)).getText().toString());
        assertEquals("Eckert", ((TextView) members.getChildAt(1).findViewById(R.id.textServiceTeamName)).getText().toString());
        // The first member gets the Gray1 background and the second gets none.
        assertEquals(Phone.app().getColor(R.color.Gray1), ((ColorDrawable) members.getChildAt(0).getBackground()).getColor());
        assertNull(members.getChildAt(1).getBackground());
        // Reusing the first row's highlighted view for row 1 clears its background, so a recycled
        // view does not keep the Gray1.
        assertNull(details.getListAdapter().getView(1, members.getChildAt(0), members).getBackground());

        // Eckert is not on standby and is offered both deputy and off for this team.
        assertTrue(visible(details, R.id.optionMenueItemSetDeputy) && visible(details, R.id.optionMenueItemSetOff));
        shadowOf(details).clickMenuItem(R.id.optionMenueItemSetDeputy);
        assertTrue(Phone.await(() -> acc.got("<Operation>12</Operation><Parameters>1</Parameters><Parameters>1</Parameters><Parameters>0</Parameters>")));
    }

    @Test
    @Config(application = Phone.PswLeitzach.class)
    public void aStandbySubscriberMayOnlyTakeStandbyElsewhere() {
        Phone.prefs().putString("pref_subscriber", "Adler").commit();
        ServiceTeamListActivity list = leitzachListAfterUpdate();
        // Adler is on standby for Leitzach Elektrik, so Set off is hidden and that team drops out
        // of the standby choices.
        assertFalse(visible(list, R.id.optionMenueItemSetOff));
        list.onOptionsItemSelected(menu(list).findItem(R.id.optionMenueItemSetStandby));
        assertEquals(List.of("Leitzach Mechanik", "Isar Elektrik", "Isar Mechanik"), items(dialog().getListView().getAdapter()));

        shadowOf(list.getListView()).performItemClick(0);
        ServiceTeamDetailsActivity details = Phone.next();
        // On the team Adler already stands by for, Set standby is hidden in the details.
        assertFalse(visible(details, R.id.optionMenueItemSetStandby));
        shadowOf(list.getListView()).performItemClick(1);
        ServiceTeamDetailsActivity other = Phone.next();
        assertTrue(visible(other, R.id.optionMenueItemSetDeputy));
        shadowOf(other).clickMenuItem(R.id.optionMenueItemSetDeputy);
        assertTrue(Phone.await(() -> acc.got("<Parameters>0</Parameters><Parameters>1</Parameters><Parameters>1</Parameters>")));
        // Once the answer is in, the team lists three members and the menu switches: standby is
        // offered, deputy and off are not.
        assertTrue(Phone.await(() -> other.getListAdapter().getCount() == 3));
        assertTrue(visible(other, R.id.optionMenueItemSetStandby));
        assertFalse(visible(other, R.id.optionMenueItemSetDeputy) || visible(other, R.id.optionMenueItemSetOff));
    }

    private ServiceTeamListHermesActivity hermesListAfterUpdate() {
        Phone.open(MenuActivity.class).findViewById(R.id.imageButtonStandby).performClick();
        ServiceTeamListHermesActivity list = Phone.next();
        // Before the first update the Hermes list offers no Set standby.
        assertFalse(visible(list, R.id.optionMenueItemSetStandby));
        shadowOf(list).clickMenuItem(R.id.optionMenueItemUpdateServiceTeams);
        // The update counts as done when both teams are listed.
        assertTrue(Phone.await(() -> list.getListAdapter().getCount() == 2));
        return list;
    }

    @Test
    @Config(application = Phone.Hermes.class)
    public void theHermesListShowsTheTeamsAndSignsIn() {
        ServiceTeamListHermesActivity list = hermesListAfterUpdate();
        // Updating sends operation 41 and fills in the user's name, the function and the update
        // time.
        assertTrue(acc.got("<Operation>41</Operation>"));
        assertEquals("Huber", ((TextView) list.findViewById(R.id.userName)).getText().toString());
        assertEquals("Shift leader", ((TextView) list.findViewById(R.id.userFunction)).getText().toString());
        assertFalse(((TextView) list.findViewById(R.id.hermesLastUpdateUpdateValue)).getText().toString().isEmpty());
        ListView teams = list.getListView();
        // populateItems lays the adapter's rows out as child views, which getChildAt needs under
        // Robolectric.
        shadowOf(teams).populateItems();
        assertEquals("Boiler house", ((ServiceTeamHermesMini) teams.getAdapter().getItem(0)).getServiceTeamName());
        // The image is shown for teams that include the subscriber: not Boiler house yet, but the
        // second team; signing in below turns it on for the first.
        assertEquals(View.INVISIBLE, teams.getChildAt(0).findViewById(R.id.serviceTeamListHermesImage).getVisibility());
        assertEquals(View.VISIBLE, teams.getChildAt(1).findViewById(R.id.serviceTeamListHermesImage).getVisibility());

        shadowOf(list).clickMenuItem(R.id.optionMenueItemSetStandby);
        // Only the team the subscriber is not yet in is offered for signing in.
        assertEquals(List.of("Boiler house"), items(dialog().getListView().getAdapter()));
        shadowOf(dialog()).clickOnItem(0);
        Phone.confirm();
        assertEquals(View.VISIBLE, list.findViewById(R.id.progressBarMessageWait).getVisibility());
        assertTrue(Phone.await(() -> acc.got("<Operation>42</Operation><Parameters>0</Parameters><Parameters>Boiler house</Parameters>")));
        // The rows are laid out again on each check, because children built earlier keep their old
        // state.
        assertTrue(Phone.await(() -> {
            shadowOf(teams).populateItems();
            return teams.getChildAt(0).findViewById(R.id.serviceTeamListHermesImage).getVisibility() == View.VISIBLE;
        }));

        shadowOf(list).clickMenuItem(R.id.optionMenueItemSetOff);
        // After signing in, both teams count as joined, so Set off offers both.
        assertEquals(List.of("Boiler house", "Water works"), items(dialog().getListView().getAdapter()));
    }

    @Test
    @Config(application = Phone.Hermes.class)
    public void theHermesDetailsShowTheEscalationStepsAndTheMenuWaitsWhileSending() {
        ServiceTeamListHermesActivity list = hermesListAfterUpdate();
        shadowOf(list.getListView()).performItemClick(0);
        ServiceTeamDetailsHermesActivity details = Phone.next();
        assertEquals("Boiler house", ((TextView) details.findViewById(R.id.textHeader)).getText().toString());
        // Each escalation step shows as the function, a newline and a space, and then the name.
        assertEquals(List.of("Shift leader:\n Meier", "Electrician:\n Schmidt"), items(details.getListAdapter()));
        // Water works is fetched from storage by name, type and subscriber; its flag confirms that
        // Huber belongs to it.
        ServiceTeam waterWorks = DataAccessFactory.getDataAccess().getServiceTeamById(Phone.app(), "Water works", eServiceTeamType.Hermes, "Huber");
        assertTrue(((ServiceTeamHermes) waterWorks).getContainsSubscriber());

        // The update is only started here: until Phone.runServices is called, preparing the menu
        // returns false with a please-wait toast, and afterwards the items are shown again.
        CommunicationFactory.getTcpCommunication().updateServiceTeamsHermes(Phone.app());
        assertFalse(list.onPrepareOptionsMenu(new RoboMenu(list)));
        assertEquals("A request is being sent, please wait.", ShadowToast.getTextOfLatestToast());
        Phone.runServices();
        assertTrue(visible(list, R.id.optionMenueItemSetOff));
    }
}
