/*
 * Tests MainActivity rules that need no particular forecast: day or night colours from the sun's
 * position, the icon name chosen for a forecast icon, wind direction sectors, and refetching once
 * the stored forecast is older than the interval. equator() picks a longitude whose local solar
 * time is now noon or midnight, so day and night come out the same whenever the test runs.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the forecast screen rests on. */
public class RulesTest extends AppTest {

    /** A place on the equator where the sun stands at noon (0) or midnight (12) hours from now. */
    static String equator(int hoursFromNoon) {
        // Converts the seconds since the last UTC midnight to hours; 9:30 UTC gives 9.5.
        double utc = (System.currentTimeMillis() / 1000 % 86400) / 3600.0;
        // Solar noon lies at longitude (12 - utc) * 15. Adding 540, taking % 360 and subtracting
        // 180 wraps the result into -180..180. At 9.5 UTC, noon gives (2.5 * 15 + 540) % 360 - 180
        // = 37.5.
        double lon = ((12 + hoursFromNoon - utc) * 15 + 540) % 360 - 180;
        return "0.0," + Math.round(lon * 100) / 100.0;
    }

    MainActivity at(String place) {
        return forecastAt("Equator", "XX", place);
    }

    @Test
    public void nightColoursOutsideSunriseToSunset() {
        MainActivity day = at(equator(0));
        assertFalse(day.nmode);
        assertEquals("<font color=#e0e0e0>", day.fgreyd);
        MainActivity night = at(equator(12));
        assertTrue(night.nmode);
        assertEquals("<font color=#6f6f6f>", night.fgreyd);
    }

    @Test
    public void iconNamesFollowTheForecastIcon() {
        MainActivity main = at(equator(0));
        assertEquals("y06d", main.getimagetds("rain", true, false));
        assertEquals("y02n", main.getimagetds("partly-cloudy-night", false, true));
        assertEquals("y01d", main.getimagetds("clear-night", false, false));
        assertEquals("y08d", main.getimagetds("thunderstorm", false, false));
        assertEquals("noweather", main.getimagetds("hail", false, false));
        main.nmode = true;
        assertEquals("y07n", main.getimagetds("snow", true, false));
        assertEquals("y07d", main.getimagetds("snow", false, false));
    }

    @Test
    public void windDirectionSectors() {
        MainActivity main = at(equator(0));
        // Sectors are 22.5 degrees wide and centred on each point, so 11.25 is still N and 11.26
        // is NNE, while 348.75 is still NNW.
        assertEquals("N", main.getwinddir(0));
        assertEquals("N", main.getwinddir(11.25));
        assertEquals("NNE", main.getwinddir(11.26));
        assertEquals("E", main.getwinddir(90));
        assertEquals("SSW", main.getwinddir(200));
        assertEquals("NNW", main.getwinddir(348.75));
        assertEquals("N", main.getwinddir(359));
    }

    @Test
    public void aStoredForecastOlderThanTheIntervalIsFetchedAgain() {
        MainActivity main = at(LONDON);
        assertEquals(1, count("table_forecast"));
        start(MainActivity.class, null);
        assertEquals(1, count("table_forecast"));
        // Backdates every stored row, in milliseconds, by one minute more than the interval, so
        // the next start treats it as stale and fetches again.
        db().execSQL("UPDATE table_forecast SET date=?", new Object[]{System.currentTimeMillis() - (main.interval + 1) * 60000L});
        start(MainActivity.class, null);
        assertEquals(2, count("table_forecast"));
    }
}
