/*
 * Shows a live GPS readout: the last known GPS position, accuracy, altitude and fix time, plus a
 * table of satellites heard, refreshed as location and GPS status events arrive. onCreate reads
 * the display preferences, installs a crash handler and registers this activity for status and
 * location updates, and onDestroy removes all three. Status events run updategps and location
 * events run updateloc; both end in showtime, which writes the fix time. The fields fblue, fgrey,
 * exit and showpic are shared by these methods. Once exit is set, the next successful showtime
 * stops updates, returns RESULT_OK and closes the screen.
 */
package com.velvotia.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class ShowGps extends Activity implements LocationListener {
    /**
     * Each text block opens with one of these font tags: blue for the caption and grey for the
     * value. onLocationChanged switches the grey to a lighter shade.
     */
    String fblue = "<font color='#00639c'>";
    String fgrey = "<font color='#666666'>";
    LocationManager locationManager;
    String dlayout, tlayout, units;
    /**
     * Flips on every GPS status event, so the icon alternates between a blank image and the
     * location icon.
     */
    boolean showpic = true;
    /**
     * When true, the next showtime that finds a last known location finishes the activity.
     */
    boolean exit = false;
    GpsStatus.Listener gpsStatusListener;
    Thread.UncaughtExceptionHandler defaulthandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_gps);

        //Keep display on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dlayout = prefs.getString("dlayout", "yyyy-MMM-dd");
        tlayout = prefs.getString("tlayout", "hh:mm:ss a");
        units = prefs.getString("units", "metric");

        Intent intent = getIntent();
        // The launching intent must carry an EXIT string extra. Any value other than "1" leaves
        // exit false, so the screen stays open until the first location update.
        if (intent.getExtras().getString("EXIT").equals("1")) {
            //Close once a location is shown
            exit=true;
        }

        // This is the default handler, so an uncaught exception on any thread without its own
        // handler finishes this activity and then goes to the handler that was set before.
        defaulthandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Finish is requested before the earlier handler runs, because that handler may
                // end the process.
                finish();
                if (defaulthandler != null) defaulthandler.uncaughtException(thread, ex);
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Listeners are registered below on both branches, so a user who turns GPS on in settings
        // and comes back still gets updates.
        if ( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            //GPS enabled so show the last known location
            updateloc();
        } else {
            //GPS disabled so ask user to enable it in Location settings
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                updategps();
            }
        };
        locationManager.addGpsStatusListener(gpsStatusListener);
        // Asks for fixes no more often than every 1000 ms and only after at least 10 m of
        // movement. Fixes are delivered to this activity's LocationListener methods.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate and puts back the earlier default handler, so
        // the handler that refers to this activity is no longer installed.
        locationManager.removeGpsStatusListener(gpsStatusListener);
        locationManager.removeUpdates(this);
        Thread.setDefaultUncaughtExceptionHandler(defaulthandler);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_gps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if(id == R.id.action_about) {
            Intent intent = new Intent(this, ShowAbout.class);
            startActivity(intent);
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /* Onlocation function needed for GPS */
    @Override
    public void onLocationChanged(Location location) {
        // On the first fix, the screen may sleep again and values are drawn in the lighter grey.
        // Setting exit makes the showtime call inside updateloc close the activity, so any
        // location update ends this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fgrey = "<font color='#dddddd'>";
        exit = true;
        updateloc();
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Refreshes only the time box. If exit is already set, this can also close the screen.
        showtime();
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onProviderDisabled(String provider) {
    }

    public void updateloc() {
        // Uses the provider's last known fix, not the Location passed to onLocationChanged. If
        // there is none, the null causes a NullPointerException that the catch below swallows, and
        // the boxes keep their old text.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        try {
            //Update top boxes with location, accuracy and altitude
            int round = 100000;
            // Rounds to five decimal places. For example, 51.5073509 becomes 5150735.09, then
            // rounds to 5150735, then divides back to 51.50735.
            double dlon = location.getLongitude()*round;
            double dlat = location.getLatitude()*round;
            dlon = Math.round(dlon); dlat = Math.round(dlat);
            dlon = dlon/round;	dlat = dlat/round;
            String rtext = fblue +"<small>"+getResources().getString(R.string.position)+"</small></font><br>"+fgrey;
            rtext += Math.abs(dlat)+"\u00B0";
            // The sign sets the hemisphere letter and the absolute value is printed. A latitude of
            // -33.86882 shows as 33.86882°S.
            if (dlat < 0){
                rtext += "S / ";
            }else {
                rtext += "N / ";
            }
            rtext += Math.abs(dlon)+"\u00B0";
            if (dlon < 0){
                rtext += "W";
            }else {
                rtext += "E";
            }
            Spannable wordtoSpan = new SpannableString(Html.fromHtml(rtext));
            TextView t6 = (TextView) findViewById(R.id.textView6);
            t6.setText(wordtoSpan);

            // Both values are rounded to whole metres before any conversion. They stay doubles, so
            // metric text reads like "12.0 m".
            double dalt = location.getAltitude(); //Altitude in meters
            double dacc = location.getAccuracy(); //Accuracy in meters
            //Round the values
            dalt = Math.round(dalt); dacc = Math.round(dacc);

            //Meters if metric, otherwise feet
            rtext = fblue +"<small>"+getResources().getString(R.string.accuracy)+"</small></font><br>"+fgrey;
            // Any units value other than "metric" gives feet. For example, 12 m × 3.2808399 =
            // 39.37, which rounds to "39 ft".
            if(units.equals("metric")) {
                rtext += dacc+" m";
            } else {
                dacc = 3.2808399 * dacc;
                rtext += Math.round(dacc)+" ft";
            }
            wordtoSpan = new SpannableString(Html.fromHtml(rtext));
            TextView t7 = (TextView) findViewById(R.id.textView7);
            t7.setText(wordtoSpan);
            rtext = fblue +"<small>"+getResources().getString(R.string.altitude)+"</small></font><br>"+fgrey;
            //Meters if metric, otherwise feet
            if(units.equals("metric")) {
                rtext += dalt+" m";
            } else {
                dalt = 3.2808399 * dalt;
                rtext += Math.round(dalt)+" ft";
            }

            wordtoSpan = new SpannableString(Html.fromHtml(rtext));
            TextView t8 = (TextView) findViewById(R.id.textView8);
            t8.setText(wordtoSpan);

            // Called last so that, when exit is set, the screen closes only after all three boxes
            // are filled.
            showtime();
        } catch (NullPointerException e) {}
    }

    public void showtime() {
        try {
            // Reads the last known fix again on its own, so it also works when called from status
            // callbacks. A missing fix is caught below.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            //Show time for that location data
            long dl = location.getTime();
            // The patterns come from preferences. An invalid pattern throws, and the catch-all
            // below swallows it: the time box is left unchanged and the exit step is skipped.
            DateFormat format = new SimpleDateFormat(dlayout);
            // The long is boxed and treated as milliseconds since the epoch.
            String fdate = format.format(dl);
            format = new SimpleDateFormat(tlayout);
            String tdate = format.format(dl);
            String rtext = fblue +"<small>"+getResources().getString(R.string.time)+"</small></font><br>"+fgrey+fdate+" / "+tdate;
            Spannable wordtoSpan = new SpannableString(Html.fromHtml(rtext));
            TextView t9 = (TextView) findViewById(R.id.textView9);
            t9.setText(wordtoSpan);
            //Close when a location is found
            if (exit==true) {
                locationManager.removeUpdates(this);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } catch (Exception e) {}
    }

    public void updategps() {
        String stext = fblue+getResources().getString(R.string.sat)+"</font><br>";
        String atext = fblue+getResources().getString(R.string.azimuth)+"</font><br>";
        String etext = fblue+getResources().getString(R.string.elevation)+"</font><br>";
        String ntext = fblue+getResources().getString(R.string.snr)+"</font><br>";
        // Passing null makes the manager return a new GpsStatus filled with the current satellite
        // data.
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        //Cycle through available satellites and update display
        Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
        Iterator<GpsSatellite> sat = sats.iterator();
        int satn=0;
        while (sat.hasNext()) {
            GpsSatellite s = sat.next();
            // Only satellites with a positive SNR are listed and counted. Out of 10 reported
            // satellites, 3 with SNR 0 would leave 7 rows and a count of 7.
            if (s.getSnr()>0) {
                stext += s.getPrn()+"<br>";
                atext += s.getAzimuth()+"\u00B0<br>";
                etext += s.getElevation()+"\u00B0<br>";
                ntext += s.getSnr()+"dB<br>";
                satn++;
            }
        }
        Spannable wordtoSpan = new SpannableString(Html.fromHtml(stext));
        TextView t1 = (TextView) findViewById(R.id.textView1);
        t1.setText(wordtoSpan);
        Spannable wordtoSpan1 = new SpannableString(Html.fromHtml(ntext));
        TextView t2 = (TextView) findViewById(R.id.textView2);
        t2.setText(wordtoSpan1);
        Spannable wordtoSpan2 = new SpannableString(Html.fromHtml(atext));
        TextView t3 = (TextView) findViewById(R.id.textView3);
        t3.setText(wordtoSpan2);
        Spannable wordtoSpan3 = new SpannableString(Html.fromHtml(etext));
        TextView t4 = (TextView) findViewById(R.id.textView4);
        t4.setText(wordtoSpan3);
        // Shows the count of satellites that passed the SNR filter, not the total reported.
        Spannable wordtoSpan4 = new SpannableString(Html.fromHtml(fblue+"<small>"+getResources().getString(R.string.satellites)+"</small></font><br>"+satn));
        TextView t5 = (TextView) findViewById(R.id.textView5);
        t5.setText(wordtoSpan4);
        //Toggle the icon on each GPS status update
        ImageView i1 = (ImageView) findViewById(R.id.imageView1);
        if(showpic==true) {
            showpic = false;
            i1.setImageResource(R.drawable.i1px);
        } else {
            showpic = true;
            i1.setImageResource(R.drawable.ic_location);
        }

        // Each status event also refreshes the time, so the exit can trigger from here as well.
        showtime();
    }

    @Override
    public void onBackPressed() {
        // The back key closes the screen the same way a completed fix does, and it always returns
        // RESULT_OK.
        locationManager.removeUpdates(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
