/*
 * Drives MainActivity against ForecastServer with London saved. It checks the stored JSON response
 * against what the screen shows, and the showf choice between the hourly strip ("1") and the
 * detail lines ("0"). It also checks refresh by tapping the last-refresh text, and the alert
 * dialogs shown when walerts is on. stored() reads the newest table_forecast row, so assertions
 * compare against the exact response the app received.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import forecast.ForecastServer;

/** The forecast screen fed by the stand-in, manual refresh and weather alerts. */
public class ForecastTest extends AppTest {

    JSONObject stored() throws Exception {
        // ORDER BY id DESC picks the newest fetch once a refresh has added rows.
        Cursor c = db().rawQuery("SELECT response FROM table_forecast ORDER BY id DESC", null);
        c.moveToFirst();
        return new JSONObject(c.getString(0));
    }

    MainActivity forecast(String showf) {
        // showf is written before forecastAt starts MainActivity, so the first rendering already
        // uses it.
        prefs().edit().putString("showf", showf).commit();
        return forecastAt("London", "GB", LONDON);
    }

    @Test
    public void fetchesStoresAndShowsTheForecastWithTheHourlyStrip() throws Exception {
        MainActivity main = forecast("1");
        assertEquals(1, count("table_forecast"));
        JSONObject f = stored();
        // The screen shows the rounded temperature with a degree sign; for example 11.6 becomes
        // "12°".
        assertEquals(Math.round(f.getJSONObject("currently").getDouble("temperature")) + "°", text(main, R.id.textView2));
        assertEquals(f.getJSONObject("hourly").getString("summary"), text(main, R.id.textView6));
        assertTrue(text(main, R.id.textView1), text(main, R.id.textView1).startsWith("London, GB"));
        assertTrue(text(main, R.id.textView1b).contains(Math.round(f.getJSONObject("daily").getJSONArray("data").getJSONObject(0).getDouble("temperatureMax")) + "°"));
        assertNotEquals("", text(main, R.id.textView7c));
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView0).getVisibility());
        assertTrue(text(main, R.id.textView11b).contains("°"));
        // The fetch has only just happened, so the age shown is 0 minutes.
        assertTrue(text(main, R.id.textView4).startsWith("Last refresh: 0 min ago"));
        main.findViewById(R.id.imageView2).performClick();
        Intent logo = next(main);
        assertEquals("https://darksky.net/poweredby/", logo.getDataString());
    }

    @Test
    public void detailsReplaceTheHourlyStrip() throws Exception {
        MainActivity main = forecast("0");
        assertEquals(View.GONE, main.findViewById(R.id.scrollView0).getVisibility());
        assertTrue(text(main, R.id.textView3).startsWith("Feels like"));
        String wind = stored().getJSONObject("currently").getString("windSpeed") + " m/s";
        assertTrue(text(main, R.id.textView3), text(main, R.id.textView3).contains(wind));
        assertTrue(text(main, R.id.textView8).contains("hPa"));
    }

    @Test
    public void tapOnLastRefreshFetchesAgainAndAFailureKeepsTheStoredForecast() throws Exception {
        MainActivity main = forecast("1");
        main.findViewById(R.id.textView4).performClick();
        idle();
        assertEquals(2, count("table_forecast"));
        String shown = text(main, R.id.textView2);
        // Stopping the server makes the second refresh fail. The restart in finally keeps later
        // tests supplied with forecasts even if the click throws.
        ForecastServer.stop();
        try {
            main.findViewById(R.id.textView4).performClick();
            idle();
        } finally {
            ForecastServer.start();
        }
        assertEquals("The forecast could not be refreshed", ShadowToast.getTextOfLatestToast());
        // A failed fetch adds no row and leaves the shown temperature unchanged.
        assertEquals(2, count("table_forecast"));
        assertEquals(shown, text(main, R.id.textView2));
    }

    /** A place where the stand-in has an alert today. */
    static String alertPlace() {
        // Scans latitudes upward from -50 at longitude 10, asking ForecastServer.forecast directly
        // for the current time, and keeps looping until a response contains an alerts key.
        long now = System.currentTimeMillis() / 1000;
        for (int lat = -50; ; lat++) {
            if (ForecastServer.forecast(lat, 10, true, now).contains("\"alerts\"")) return lat + ".0,10.0";
        }
    }

    @Test
    public void anAlertOpensADialogWhoseSecondButtonShowsTheDescription() throws Exception {
        String place = alertPlace();
        // walerts must be on before MainActivity starts for the alert dialog to appear.
        prefs().edit().putBoolean("walerts", true).commit();
        forecastAt("Somewhere", "XX", place);
        JSONObject alert = stored().getJSONArray("alerts").getJSONObject(0);
        assertEquals("Weather alert", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(alert.getString("title")));
        // The negative button replaces the dialog with one whose message starts with the alert
        // description.
        click(AlertDialog.BUTTON_NEGATIVE);
        String details = shadowOf(dialog()).getMessage().toString();
        assertTrue(details, details.startsWith(alert.getString("description")));
    }
}
