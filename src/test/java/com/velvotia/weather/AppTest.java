/*
 * Shared Robolectric base for the app's screen tests. ForecastServer starts once per class. Before
 * each test the device id is set, AsyncTask work runs on the calling thread and the default time
 * zone is UTC. Helpers create the app's two tables, insert locations, take the app past first run,
 * start activities and drain the main looper, and read views and the latest alert dialog. Tests
 * usually call installed() or forecastAt() first, then start() screens and act on dialog() and
 * click().
 */
package com.velvotia.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import forecast.ForecastServer;

/** What the host gives in every test: a device id, the forecast stand-in, background work run in line. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String LONDON = "51.51,-0.13";
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        ForecastServer.start();
    }

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With Runnable::run as executor, each AsyncTask body runs on the thread that executes it,
        // so a test sees fetched data once the main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // UTC keeps time-of-day results, such as the day and night checks in RulesTest,
        // independent of the machine's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity has made its tables and the first-run screen was accepted: frun stored, dbLocation copied. */
    void installed() {
        db();
        prefs().edit().putString("frun", "1").commit();
        // Calls readsource() directly to copy dbLocation, which accepting the terms would
        // otherwise do, without clicking through the screen.
        Robolectric.buildActivity(ShowFirstRun.class).create().get().readsource();
    }

    SQLiteDatabase db() {
        // Creates the two tables with IF NOT EXISTS, so every helper can call db() again and again
        // against the same database file.
        SQLiteDatabase db = app.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS table_locations (id INTEGER PRIMARY KEY, locid TEXT, city TEXT, country TEXT, coordinates TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_forecast (id INTEGER PRIMARY KEY, date INTEGER, locid TEXT, response TEXT, provider TEXT, unit TEXT);");
        return db;
    }

    void location(String city, String country, String coordinates) {
        // locid is set to the coordinates string, so a location is keyed by its coordinates, for
        // example "51.51,-0.13" for LONDON.
        db().execSQL("INSERT INTO table_locations (locid, city, country, coordinates) VALUES (?,?,?,?)",
                new Object[]{coordinates, city, country, coordinates});
    }

    int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), table);
    }

    /** The forecast screen after the first run, with one saved location. */
    MainActivity forecastAt(String city, String country, String coordinates) {
        installed();
        location(city, country, coordinates);
        return start(MainActivity.class, null);
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume until visible. idle() then
        // runs the posted work, such as loading the forecast, before the activity is returned.
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        // Acts only on the latest alert dialog, so a test must click before another dialog
        // appears; idle() lets the work that follows the click finish.
        dialog().getButton(button).performClick();
        idle();
    }
}
