/*
 * Tests the home-screen widget: what its provider draws from the stored forecast and settings,
 * where its pending intents lead, and alert notifications. It also covers the flag kept by enable
 * and disable, the receiver that starts RequestService, and that service's refresh. Launcher,
 * installed as the AppWidgetManager shadow, makes updates sent by component name reach placed
 * widgets.
 */
package com.velvotia.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import forecast.ForecastServer;

/** The home-screen widget and the background refresh. */
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends AppTest {

    /** The launcher's part: an update for the provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * The provider pushes views by component name; this forwards them to every widget id
         * created for it, so getViewFor sees them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Launcher launcher;
    int widget;

    @Before
    public void placed() {
        // The cast holds only because the class's @Config installs Launcher as the shadow.
        launcher = (Launcher) shadowOf(AppWidgetManager.getInstance(app));
        // Each update rebuilds the view tree from the RemoteViews instead of reapplying onto the
        // old one.
        launcher.setAlwaysRecreateViewsDuringUpdate(true);
        installed();
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    }

    /**
     * createWidget runs the provider's onUpdate for a new id, so each call places one more widget
     * drawn from the current preferences and stored forecast.
     */
    View update() {
        widget = launcher.createWidget(WidgetProvider.class, R.layout.widget_layout_2_blue);
        return launcher.getViewFor(widget);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void drawsTheStoredForecastAndItsTapsOpenTheAppAndTheCreditsPage() throws Exception {
        location("London", "GB", LONDON);
        MainActivity main = start(MainActivity.class, null);
        JSONObject f = new JSONObject(main.response);
        View v = update();
        // Math.round then a degree sign: 12.6 gives "13°", -0.6 gives "-1°".
        assertEquals(Math.round(f.getJSONObject("currently").getDouble("temperature")) + "°", text(v, R.id.textView1));
        for (int id : new int[]{R.id.textViewd0, R.id.textViewd1, R.id.textViewd2}) assertEquals(3, text(v, id).length());
        assertTrue(text(v, R.id.textViewt2).matches("-?\\d+°/-?\\d+°"));
        assertEquals("Powered by Dark Sky", text(v, R.id.textViewc));
        assertEquals("", text(v, R.id.textView2));
        assertEquals("", text(v, R.id.textViewl));

        // send() fires the pending intent and idle() delivers it, so the start shows up as the
        // next started activity.
        WidgetProvider.buildOpenPendingIntent(app).send();
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        WidgetProvider.buildCreditsPendingIntent(app).send();
        idle();
        assertEquals("https://darksky.net/poweredby/", shadowOf(app).getNextStartedActivity().getDataString());
        // With wsource set to other, sending the credits intent must start no activity.
        prefs().edit().putString("wsource", "other").commit();
        shadowOf(app).checkActivities(true);
        WidgetProvider.buildCreditsPendingIntent(app).send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layoutFollowsNightAndTransparencyAndOptionsAddTheirTexts() throws Exception {
        location("Equator", "XX", RulesTest.equator(0));
        start(MainActivity.class, null);
        // The first place must get this opaque colour; the second, held as night, gets another
        // one.
        assertEquals(0xff2847a8, background(update()));
        location("Equator", "XX", RulesTest.equator(12));
        start(MainActivity.class, null);
        View night = update();
        assertEquals(0xff161616, background(night));
        for (int id : new int[]{R.id.imageViewd0, R.id.imageViewd1, R.id.imageViewd2, R.id.textViewl}) assertTrue(night.findViewById(id).hasOnClickListeners());
        // Transparency, description and last-update text are switched on together, then a fresh
        // widget is placed to pick them up.
        prefs().edit().putBoolean("wtrans", true).putBoolean("wdesc", true).putBoolean("lupdate", true).commit();
        View v = update();
        // A background colour of 0 is fully transparent, and the layout used then has no
        // imageView0.
        assertEquals(0, background(v));
        assertNull(v.findViewById(R.id.imageView0));
        assertFalse(text(v, R.id.textView2).isEmpty());
        // The last update shows as two digits, a colon and two digits, such as 07:45.
        assertTrue(text(v, R.id.textViewl).matches("\\d\\d:\\d\\d"));
        fitsTheDeclaredSize(v, R.id.textViewt0, R.id.textViewl);
    }

    /** Lays the widget out at the width that widget_provider.xml declares, each view at the height it needs; each must lie inside the declared size. */
    void fitsTheDeclaredSize(View v, int... ids) throws Exception {
        // Skips to the first start tag, the root element whose minWidth and minHeight give the
        // declared size; a missing attribute reads as 0.
        XmlResourceParser xml = app.getResources().getXml(R.xml.widget_provider);
        while (xml.next() != XmlResourceParser.START_TAG);
        TypedArray size = app.getResources().obtainAttributes(xml, new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
        Rect declared = new Rect(0, 0, size.getDimensionPixelSize(0, 0), size.getDimensionPixelSize(1, 0));
        // Width is forced to the declared one while height is left unbounded, so content taller
        // than minHeight lays out below it and fails the check.
        v.measure(View.MeasureSpec.makeMeasureSpec(declared.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, declared.width(), v.getMeasuredHeight());
        for (int id : ids) {
            Rect r = new Rect();
            View child = v.findViewById(id);
            // The child's drawing rect is moved into the widget's coordinates. With a declared 250
            // by 110, a view from y 100 to 120 is not contained.
            child.getDrawingRect(r);
            ((ViewGroup) v).offsetDescendantRectToMyCoords(child, r);
            assertTrue(declared.contains(r));
        }
    }

    @Test
    public void alertsArePostedAsNotificationsWhenAsked() throws Exception {
        prefs().edit().putBoolean("walerts", true).commit();
        location("Somewhere", "XX", ForecastTest.alertPlace());
        MainActivity main = start(MainActivity.class, null);
        update();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // There must be one notification per alert in the stored response; a response without an
        // alerts array makes getJSONArray throw.
        assertEquals(new JSONObject(main.response).getJSONArray("alerts").length(), shadowOf(nm).size());
    }

    @Test
    public void enabledAndDisabledKeepTheWidgetFlag() {
        assertTrue(prefs().getBoolean("widget", false));
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs().getBoolean("widget", true));
    }

    @Test
    public void receiverStartsTheRefreshOnlyWhileTheWidgetFlagIsOn() {
        // With the flag on, a USER_PRESENT broadcast must start RequestService; after the flag is
        // cleared, BOOT_COMPLETED must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(RequestService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs().edit().putBoolean("widget", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceFetchesAStaleForecastAndTellsTheWidgetButLeavesAFreshOne() {
        location("London", "GB", LONDON);
        start(MainActivity.class, null);
        // Drops broadcasts sent while MainActivity started, so get(0) below is the service's.
        shadowOf(app).clearBroadcastIntents();
        // Right after MainActivity fetched, the service stops itself without adding a forecast
        // row.
        ServiceController<RequestService> fresh = Robolectric.buildService(RequestService.class).create().startCommand(0, 1);
        idle();
        assertTrue(shadowOf(fresh.get()).isStoppedBySelf());
        assertEquals(1, count("table_forecast"));

        // Stamps the last update as a string of epoch milliseconds 361 minutes back, 6 h 1 min,
        // which the service must treat as stale.
        app.getSharedPreferences(app.getPackageName() + "_lastupdate", Context.MODE_PRIVATE).edit()
                .putString("lastupdate", String.valueOf(System.currentTimeMillis() - 361 * 60000L)).commit();
        ServiceController<RequestService> stale = Robolectric.buildService(RequestService.class).create().startCommand(0, 1);
        idle();
        assertEquals(2, count("table_forecast"));
        Intent told = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, told.getAction());
        assertEquals(WidgetProvider.class.getName(), told.getComponent().getClassName());
        assertTrue(shadowOf(stale.get()).isStoppedBySelf());
    }
}
