/*
 * Tests the GPS-based location and the ShowGps status screen, using a shadow LocationManager that
 * adds the old GpsStatus listener calls. Before each test, fine-location permission is granted and
 * the shadow is fetched, so tests can set a last known fix, simulate location updates and push
 * satellite status to registered listeners. The cases cover offering the current location in
 * SetLocation and updating the saved GPS row when the fix moves. They also cover keeping entered
 * coordinates that lie away from the fix, offering ShowGps when there is no fix, and ShowGps
 * rendering, finishing on a fix and no longer updating once destroyed.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The GPS location and the GPS status screen. */
@Config(shadows = GpsTest.DeviceGps.class)
public class GpsTest extends AppTest {

    /** The device's GpsStatus calls, which it keeps for an app that targets SDK 23 and Robolectric refuses past SDK 30. */
    @Implements(LocationManager.class)
    public static class DeviceGps extends ShadowLocationManager {
        /**
         * Listeners registered through addGpsStatusListener; satellites() notifies each of them.
         */
        final List<GpsStatus.Listener> listeners = new ArrayList<>();
        /**
         * The GnssStatus that getGpsStatus wraps; it stays null until satellites() sets it.
         */
        GnssStatus status;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus unused) {
            // Wraps the latest GnssStatus in a GpsStatus and ignores the argument.
            return GpsStatus.create(status, 0);
        }

        void satellites(GnssStatus s) {
            status = s;
            // The status is set before listeners are notified, so a listener that calls
            // getGpsStatus inside its callback sees the new satellites.
            for (GpsStatus.Listener l : listeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    DeviceGps gps;

    @Before
    public void granted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The cast only works because the @Config shadows list installs DeviceGps for
        // LocationManager.
        gps = (DeviceGps) shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Accuracy 12 and altitude 35.4 are what the status screen is expected to show as "12.0 m"
        // and "35.0 m".
        l.setAccuracy(12);
        l.setAltitude(35.4);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void aFixOffersTheCurrentLocationAndTheForecastFollowsItsMoves() {
        installed();
        // The Paris fix must be set before SetLocation starts, so it can offer the fix as the
        // first item with two decimals: 48.8566,2.3522 becomes 48.86,2.35.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8566, 2.3522));
        SetLocation set = start(SetLocation.class, null);
        String first = ((ListView) set.findViewById(R.id.LocationList)).getAdapter().getItem(0).toString();
        assertEquals("Use current location\n48.86,2.35", first);
        // SetLocation finishes with RESULT_OK on its own once the fix is taken, and MainActivity
        // then names the place Paris, FR.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        MainActivity main = start(MainActivity.class, null);
        assertTrue(text(main, R.id.textView1).startsWith("Paris, FR"));

        // Moving the fix to Lyon and restarting MainActivity rewrites the saved GPS row. locid and
        // coordinates become the new rounded fix, country is stored as gps, and the name shown
        // becomes Lyon, FR.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.7640, 4.8357));
        main = start(MainActivity.class, null);
        assertEquals("GPS location updated", ShadowToast.getTextOfLatestToast());
        Cursor c = db().rawQuery("SELECT locid, country, coordinates FROM table_locations", null);
        c.moveToFirst();
        assertEquals("45.76,4.84 gps 45.76,4.84", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        assertTrue(text(main, R.id.textView1).startsWith("Lyon, FR"));
    }

    @Test
    public void coordinatesEnteredAwayFromTheFixKeepTheirOwnForecast() {
        installed();
        // A row with country coo at 0.0,-30.0, far from the Paris fix; MainActivity is expected to
        // keep these coordinates in latlon instead of following the fix.
        location("GPS location", "coo", "0.0,-30.0");
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8566, 2.3522));
        MainActivity main = start(MainActivity.class, null);
        assertEquals("0.0,-30.0", main.latlon);
    }

    @Test
    public void withoutAFixTheGpsScreenIsOffered() {
        installed();
        SetLocation set = start(SetLocation.class, null);
        // With no last known fix, SetLocation shows a "No GPS fix" dialog, and its positive button
        // starts ShowGps with EXIT set to "1".
        assertEquals("No GPS fix", shadowOf(dialog()).getTitle().toString());
        click(android.app.AlertDialog.BUTTON_POSITIVE);
        Intent intent = next(set);
        assertEquals(ShowGps.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("EXIT"));
    }

    @Test
    public void gpsScreenShowsTheFixAndClosesWithOk() {
        // Opens the status screen directly with EXIT set to "0".
        ShowGps screen = start(ShowGps.class, new Intent().putExtra("EXIT", "0"));
        // Of the two satellites, only 7 has the ephemeris, almanac and used-in-fix flags set. The
        // screen is therefore expected to count 1 satellite and list only 7.
        gps.satellites(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 31, 45, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 0, 10, 200, false, false, false, false, 0, false, 0).build());
        assertEquals("Satellites\n1", text(screen, R.id.textView5));
        assertEquals("Sat.\n7\n", text(screen, R.id.textView1));
        assertFalse(screen.isFinishing());
        // A simulated Sydney fix is shown with hemisphere letters instead of signs, so -33.8688
        // appears as 33.8688°S. The fix also makes the screen finish with RESULT_OK.
        gps.simulateLocation(fix(-33.8688, 151.2093));
        idle();
        String shown = "";
        for (int id : new int[]{R.id.textView6, R.id.textView7, R.id.textView8}) {
            shown += text(screen, id) + "|";
        }
        assertEquals("Position\n33.8688°S / 151.2093°E|Accuracy\n12.0 m|Altitude\n35.0 m|", shown);
        assertTrue(text(screen, R.id.textView9).startsWith("Time\n"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void gpsScreenPassesCrashesOnAndLetsGoOfTheGpsWhenDestroyed() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // A default handler collects uncaught exceptions so the test can check that ShowGps still
        // lets them reach it; finally resets the handler to null.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            ActivityController<ShowGps> c = Robolectric.buildActivity(ShowGps.class, new Intent().putExtra("EXIT", "0")).setup();
            // A crash on another thread, started after ShowGps is set up, must still reach the
            // default handler, so crashes holds its message.
            Thread t = new Thread(() -> { throw new IllegalStateException("crash"); });
            t.start();
            t.join();
            assertEquals("crash", crashes.get(0).getMessage());
            String before = text(c.get(), R.id.textView5) + text(c.get(), R.id.textView6);
            // After destroy, satellite and location updates must leave the texts captured before
            // unchanged.
            c.pause().stop().destroy();
            gps.satellites(new GnssStatus.Builder().build());
            gps.simulateLocation(fix(-33.8688, 151.2093));
            idle();
            assertEquals(before, text(c.get(), R.id.textView5) + text(c.get(), R.id.textView6));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
