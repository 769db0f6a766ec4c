package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.junit.Test;

/** Options menu, settings and about. */
public class ScreensTest extends AppTest {

    @Test
    public void optionsMenuOpensSettingsLocationsAndAbout() {
        MainActivity main = forecastAt("London", "GB", LONDON);
        // The two arrays pair up by index: clicking items[i] must start screens[i], compared by
        // the class name in the started intent.
        int[] items = {R.id.action_settings, R.id.action_locations, R.id.action_about};
        Class<?>[] screens = {SettingsActivity.class, SetLocation.class, ShowAbout.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsHoldTheKeysTheAppReadsAndBackReloadsTheForecast() {
        MainActivity main = forecastAt("London", "GB", LONDON);
        assertEquals("metric", main.unit);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = next(main);
        SettingsActivity settings = start(SettingsActivity.class, intent);
        for (String key : new String[]{"unit", "tformat", "showf", "walerts", "wtrans", "wdesc", "lupdate"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((CheckBoxPreference) settings.findPreference("unit")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("tformat")).setChecked(false);
        settings.onBackPressed();
        // Robolectric does not return results on its own, so the settings result code is handed to
        // main with the same intent and no data, as if the user came back.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        idle();
        assertEquals("imperial", main.unit);
        assertEquals("h:mm a", main.tformat);
        // The reload also stores a forecast row tagged imperial, and exactly one such row must
        // exist.
        assertEquals(1, db().rawQuery("SELECT * FROM table_forecast WHERE unit='imperial'", null).getCount());
    }

    @Test
    public void aboutShowsNameVersionCopyrightAndCredits() {
        ShowAbout about = start(ShowAbout.class, new Intent().putExtra("LIC", ""));
        String text = text(about, R.id.textView1);
        assertTrue(text, text.startsWith("Weather 1.0\n\u00A9 2017 appmaker.example"));
        assertTrue(text, text.contains("Dark Sky") && text.contains("GeoNames"));
    }
}
