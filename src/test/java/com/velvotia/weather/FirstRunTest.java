/*
 * Covers the first-run terms screen. On a fresh install MainActivity starts ShowFirstRun.
 * Accepting takes effect only with the checkbox ticked: it stores frun as "1", writes dbLocation
 * and returns RESULT_OK, while declining returns RESULT_CANCELED. MainActivity finishes when
 * either result arrives. After acceptance the restarted MainActivity opens SetLocation because no
 * location is saved. The link texts and the support address are checked through the intents they
 * start.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;

public class FirstRunTest extends AppTest {

    @Test
    public void freshInstallShowsTermsThenAcceptingOpensLocations() {
        MainActivity main = start(MainActivity.class, null);
        Intent eula = next(main);
        assertEquals(ShowFirstRun.class.getName(), eula.getComponent().getClassName());

        ShowFirstRun first = start(ShowFirstRun.class, eula);
        first.findViewById(R.id.checkBox1).performClick();
        first.findViewById(R.id.button1).performClick();
        assertEquals("1", prefs().getString("frun", "0"));
        assertTrue(new File(app.getFilesDir(), "dbLocation").length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        // The result is handed to main with receiveResult, because the test drives each activity
        // on its own controller.
        shadowOf(main).receiveResult(eula, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        MainActivity again = start(MainActivity.class, next(main));
        assertEquals(SetLocation.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void declineFinishesAndAcceptWithoutTickDoesNothing() {
        MainActivity main = start(MainActivity.class, null);
        Intent eula = next(main);
        ShowFirstRun first = start(ShowFirstRun.class, eula);
        // Without the checkbox ticked, button1 leaves the screen open and frun at its default "0".
        first.findViewById(R.id.button1).performClick();
        assertFalse(first.isFinishing());
        assertEquals("0", prefs().getString("frun", "0"));

        first.findViewById(R.id.button2).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
        shadowOf(main).receiveResult(eula, Activity.RESULT_CANCELED, new Intent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksAndSupportMailFireTheirIntents() {
        ShowFirstRun first = start(ShowFirstRun.class, null);
        int[] links = {R.id.textView3, R.id.textView10, R.id.textView11};
        String[] uris = {"https://darksky.net/poweredby/", "http://geonames.org/", "http://creativecommons.org/licenses/by/3.0/"};
        for (int i = 0; i < links.length; i++) {
            first.findViewById(links[i]).performClick();
            Intent view = next(first);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uris[i], view.getDataString());
        }
        // The mail link is wrapped in a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT extra.
        first.findViewById(R.id.textView5).performClick();
        Intent chooser = next(first);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@appmaker.example", mail.getData().getSchemeSpecificPart());
    }
}
