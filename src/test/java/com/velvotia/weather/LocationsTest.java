/*
 * Exercises SetLocation and the MainActivity drawer. Before each test, location and storage
 * permissions are granted and first run is completed. Helpers read the list adapter, type into the
 * current dialog's EditText and press its positive button, and run a name search through editText1
 * and button1. The cases cover city search and selection, the input rules for short names and
 * typed coordinates, and the free version's two-location limit. They also cover deleting and
 * choosing saved rows, the drawer listing, and backup and restore of the locations table through a
 * file.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searching cities, entering coordinates, the saved list, the drawer, backup and restore. */
public class LocationsTest extends AppTest {

    @Before
    public void granted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // installed() runs after the permissions are granted, so every test starts past the
        // first-run screen with dbLocation copied.
        installed();
    }

    static ListView list(SetLocation s) {
        return (ListView) s.findViewById(R.id.LocationList);
    }

    static String item(ListView l, int i) {
        return l.getAdapter().getItem(i).toString();
    }

    static void type(String s) {
        ((EditText) shadowOf(dialog()).getView()).setText(s);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    SetLocation search(String s) {
        SetLocation set = start(SetLocation.class, null);
        ((EditText) set.findViewById(R.id.editText1)).setText(s);
        set.findViewById(R.id.button1).performClick();
        return set;
    }

    String saved() {
        Cursor c = db().rawQuery("SELECT city, country, coordinates FROM table_locations ORDER BY id DESC", null);
        // Returns the newest row as "city, country coordinates", or an empty string when the table
        // has no rows.
        return c.moveToFirst() ? c.getString(0) + ", " + c.getString(1) + " " + c.getString(2) : "";
    }

    @Test
    public void searchListsMatchingCitiesAndTappingOneShowsItsForecast() {
        SetLocation set = search("Ber");
        ListView l = list(set);
        // "Ber" gives three matches; the third is Bergen, with its coordinates rounded to two
        // decimals.
        assertEquals(3, l.getAdapter().getCount());
        assertTrue(item(l, 2), item(l, 2).startsWith("Bergen, NO\n60.39,5.32"));
        l.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("Bergen, NO 60.39,5.32", saved());
        // Choosing Bergen a second time still leaves one row, so an existing location is not added
        // twice.
        list(search("Ber")).performItemClick(null, 2, 0);
        assertEquals(1, count("table_locations"));
        MainActivity main = start(MainActivity.class, null);
        assertTrue(text(main, R.id.textView1).startsWith("Bergen, NO"));
    }

    @Test
    public void shortOrUnknownNamesListNothing() {
        // Two letters are refused with a toast. An unknown name opens a "No match" dialog and
        // leaves the list empty.
        search("Be");
        assertEquals("Enter at least three letters", ShadowToast.getTextOfLatestToast());
        SetLocation set = search("Xyz");
        assertEquals("No match", shadowOf(dialog()).getTitle().toString());
        assertEquals(0, list(set).getAdapter().getCount());
    }

    @Test
    public void coordinatesAreAskedAgainUntilValidAndNamedAfterTheNearestCity() {
        SetLocation set = start(SetLocation.class, null);
        shadowOf(set).clickMenuItem(R.id.action_enterloc);
        // Each invalid entry shows an error dialog whose positive button asks again. "north" and
        // 91 fail as latitude and 51.5 is accepted; -180.5 fails as longitude and -0.12 completes
        // the pair.
        type("north");
        assertEquals("The latitude must be a number from -90 to 90.", shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        type("91");
        click(AlertDialog.BUTTON_POSITIVE);
        type("51.5");
        type("-180.5");
        assertEquals("The longitude must be a number from -180 to 180.", shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        type("-0.12");
        // The saved row is named after the nearest city, London, GB, and keeps the coordinates as
        // typed.
        assertEquals("London, GB 51.5,-0.12", saved());
        assertTrue(set.isFinishing());
    }

    @Test
    public void savedLocationsAreChosenOrDeletedAndTheFreeVersionKeepsTwo() {
        location("London", "GB", LONDON);
        location("Paris", "FR", "48.86,2.35");
        SetLocation set = search("Rom");
        list(set).performItemClick(null, 0, 0);
        // With two locations saved, picking a third shows the limit message and stores nothing.
        assertEquals("The free version keeps at most two locations. Buy the pro version to save more.", shadowOf(dialog()).getMessage().toString());
        assertEquals(2, count("table_locations"));

        set = start(SetLocation.class, null);
        // The saved list runs newest first, so position 1 is London. Its negative button deletes
        // London; the positive button on the remaining Paris row chooses it.
        list(set).performItemClick(null, 1, 0);
        assertEquals("London, GB", shadowOf(dialog()).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list(set).getAdapter().getCount());
        list(set).performItemClick(null, 0, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("Paris, FR 48.86,2.35", saved());
    }

    @Test
    public void drawerListsSavedLocationsAndPickingOneShowsItsForecast() {
        location("London", "GB", LONDON);
        location("Paris", "FR", "48.86,2.35");
        MainActivity main = start(MainActivity.class, null);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // ListView positions run one ahead of the mDrawerMenu indexes here: position 3 shows
        // London and position 1 opens SetLocation.
        assertEquals("[Location,     Paris, FR,     London, GB, Settings, About]", main.mDrawerMenu.toString());
        drawer.performItemClick(null, 3, 0);
        idle();
        assertTrue(text(main, R.id.textView1).startsWith("London, GB"));
        assertEquals(LONDON, main.latlon);
        drawer.performItemClick(null, 1, 0);
        assertEquals(SetLocation.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void backupWritesLocationsDbAndRestoreBringsADeletedLocationBack() {
        location("London", "GB", LONDON);
        SetLocation set = start(SetLocation.class, null);
        shadowOf(set).clickMenuItem(R.id.action_backup);
        click(AlertDialog.BUTTON_POSITIVE);
        String toast = ShadowToast.getTextOfLatestToast();
        // The backup path follows the 19-character prefix "Locations saved to ". The file there
        // must be non-empty and named locations.db.
        assertTrue(toast, toast.startsWith("Locations saved to ") && new File(toast.substring(19)).length() > 0);
        assertTrue(toast.endsWith("/locations.db"));

        list(set).performItemClick(null, 0, 0);
        // Deleting the only row, then restoring from the file, brings London back to both the
        // table and the list.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, count("table_locations"));
        shadowOf(set).clickMenuItem(R.id.action_restore);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Locations restored", ShadowToast.getTextOfLatestToast());
        assertEquals("London, GB " + LONDON, saved());
        assertEquals(1, list(set).getAdapter().getCount());

        db().delete("table_locations", null, null);
        location("Paris", "FR", "48.86,2.35");
        shadowOf(set).clickMenuItem(R.id.action_backup);
        // Pressing the neutral button on both the backup and the restore dialog leaves the table
        // at one row.
        click(AlertDialog.BUTTON_NEUTRAL);
        shadowOf(set).clickMenuItem(R.id.action_restore);
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, count("table_locations"));
    }
}
