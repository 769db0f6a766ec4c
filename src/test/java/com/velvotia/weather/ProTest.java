/*
 * Checks the free and pro behaviour. Without a licence, MainActivity has lic false, a 360-minute
 * refresh interval and a "Pro version" dialog, and PlayIap stores nothing when PlayBilling reports
 * no purchase. After PlayBilling.setPurchased(true), PlayIap returns RESULT_OK, and the next
 * MainActivity start has lic true, a 60-minute interval and no dialog. The @After reset keeps a
 * purchase from carrying over into other tests.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.PlayBilling;

public class ProTest extends AppTest {

    @After
    public void unpaid() {
        PlayBilling.setPurchased(false);
    }

    SharedPreferences license() {
        // Reads the same _license preferences file that PlayIap writes the devlic key into.
        return app.getSharedPreferences(app.getPackageName() + "_license", Context.MODE_PRIVATE);
    }

    @Test
    public void unlicensedStartAsksToBuyAndAnUnpaidPurchaseStoresNoLicence() {
        MainActivity main = forecastAt("London", "GB", LONDON);
        assertFalse(main.lic);
        assertEquals(360, main.interval);
        assertEquals("Pro version", shadowOf(dialog()).getTitle().toString());

        // Each click acts on the latest dialog. Neutral shows help text containing the device id,
        // negative then starts a mail chooser, and positive starts PlayIap.
        click(AlertDialog.BUTTON_NEUTRAL);
        String help = shadowOf(dialog()).getMessage().toString();
        assertTrue(help, help.contains(main.devid));
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent mail = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@appmaker.example", mail.getData().getSchemeSpecificPart());

        click(AlertDialog.BUTTON_POSITIVE);
        Intent buy = next(main);
        assertEquals(PlayIap.class.getName(), buy.getComponent().getClassName());
        PlayIap iap = start(PlayIap.class, buy);
        assertTrue(iap.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iap).getResultCode());
        assertEquals("The pro version has not been purchased", ShadowToast.getTextOfLatestToast());
        assertNull(license().getString("devlic", null));

        start(MainActivity.class, null);
        // On a later unlicensed start, the negative button closes the Pro dialog.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aPaidPurchaseLicensesTheNextStart() {
        forecastAt("London", "GB", LONDON);
        PlayBilling.setPurchased(true);
        PlayIap iap = start(PlayIap.class, null);
        assertEquals(Activity.RESULT_OK, shadowOf(iap).getResultCode());

        // Resetting the dialog shadows lets getLatestDialog show that the licensed start opened
        // none.
        ShadowDialog.reset();
        MainActivity main = start(MainActivity.class, null);
        assertTrue(main.lic);
        assertEquals(60, main.interval);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
