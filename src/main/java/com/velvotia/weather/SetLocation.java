/*
 * Lets the user pick, save, delete, back up and restore weather locations kept in table_locations
 * of the private "dbWeather" database. loadlist fills four parallel lists (ids, cities, countries,
 * coordinates) and a matching adapter of styled rows, led by a row for the last known GPS fix when
 * one exists. search swaps those lists for prefix matches from citylist in dbLocation and clears
 * showdel, so a tap then saves and returns instead of offering choices. Choosing a location stores
 * it and finishes with RESULT_OK; typed coordinates go through enterloc, enterlon and sloc, and
 * getloc maps coordinates to a nearby city. Permission request codes 1 to 4 are routed back by
 * onRequestPermissionsResult to the method that asked.
 */
package com.velvotia.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the list's item click listener, so every row tap lands in onItemClick with
 * the row index used to read the parallel lists.
 */
public class SetLocation extends Activity implements AdapterView.OnItemClickListener {

    ListView locationListView;
    EditText edit1;
    ProgressDialog pb;
    /**
     * Backing list handed to arrayAdapter; it is changed only through the adapter's add and clear
     * calls.
     */
    ArrayList<String> locationList = new ArrayList<String>();
    ArrayAdapter arrayAdapter;
    String city;
    String country;
    String search;
    /**
     * idarray, cityarray, countryarray and coordinatesarray are parallel: index i in each
     * describes adapter row i, so every method that adds a row must add to all four in the same
     * order, and every method that clears one must clear all four.
     */
    List<String> idarray = new ArrayList<>();
    List<String> cityarray = new ArrayList<>();
    List<String> countryarray = new ArrayList<>();
    List<String> coordinatesarray = new ArrayList<>();
    /**
     * True while the list shows saved locations and taps open the choose/save/delete dialog;
     * search sets it to false so taps on search results save directly.
     */
    boolean showdel = true;
    String fblue;
    String fgreen;
    String fgrey;
    String nos;
    String eow;
    /**
     * Set after the first failed GPS lookup so the prompt to start GPS appears at most once for
     * this activity instance.
     */
    boolean gpsasked = false;
    /**
     * Raw text typed into the latitude and longitude dialogs; sloc joins them as "lat,lon" without
     * reformatting the parsed numbers.
     */
    String mlat;
    String mlon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        locationListView = (ListView) findViewById(R.id.LocationList);
        // The adapter is built here but attached to the ListView only at the end of loadlist.
        arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, locationList);
        locationListView.setOnItemClickListener(this);
        // HTML font tags prepended to row text; each use closes them with "</font>" before
        // Html.fromHtml turns the text into spans.
        fblue = "<font color=#00639c>";
        fgreen = "<font color=#30b885>";
        fgrey = "<font color=#7f7f7f>";
        // check permissions
        if (ContextCompat.checkSelfPermission(SetLocation.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; onRequestPermissionsResult calls loadlist whether or not the
            // permission is granted, so the list is shown on both paths.
            ActivityCompat.requestPermissions(SetLocation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            loadlist();
        }
        edit1 = (EditText) findViewById(R.id.editText1);
        Button b1 = (Button) findViewById(R.id.button1);
        b1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    /**
     * Rebuilds the list from scratch: an optional live GPS row first, then every stored location,
     * newest id first.
     */
    public void loadlist(){
        // Opened on each call and closed at the end of this method.
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        // All four parallel lists and the adapter are emptied together so row indices stay
        // aligned.
        arrayAdapter.clear();
        idarray.clear();
        cityarray.clear();
        countryarray.clear();
        coordinatesarray.clear();
        String latlon = "";
        // getLastKnownLocation returns null when there is no fix and throws SecurityException
        // without permission; both end in the catch below, which skips the GPS row.
        try {
            LocationManager locationManager = (LocationManager) SetLocation.this.getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Rounds to two decimals: a latitude of 52.51678 becomes 5251.678, rounds to 5252,
            // then divides back to 52.52.
            double round = 100;
            double dlon = location.getLongitude() * round;
            double dlat = location.getLatitude() * round;
            dlon = Math.round(dlon);
            dlat = Math.round(dlat);
            dlon = dlon / round;
            dlat = dlat / round;
            // Coordinates are kept as a "lat,lon" string, the order getloc splits and parses.
            latlon = dlat + "," + dlon;
            // The live GPS row uses "gps" as both id and country; onItemClick, setloc and addloc
            // test the country for that marker.
            idarray.add("gps");
            cityarray.add(getResources().getString(R.string.gpsloc));
            countryarray.add("gps");
            coordinatesarray.add(latlon);
            String rtext = fgreen+ getResources().getString(R.string.usegps)+"</font>"+"<br><small>" +fgrey+latlon+"</font>";
            Spanned spanned = Html.fromHtml(rtext);
            Spannable wordtoSpan = new SpannableString(spanned);
            arrayAdapter.add(wordtoSpan);
        } catch (Exception e) {
            // Only the first failed lookup shows the dialog; later reloads silently omit the GPS
            // row.
            if (!gpsasked) {
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(SetLocation.this);
                builder2.setTitle(getResources().getString(R.string.gps_0));
                builder2.setMessage(getResources().getString(R.string.gps_1));
                builder2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens ShowGps with EXIT "1", whereas the menu path passes "0".
                        startgps("1");
                    }
                });
                builder2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder2.setIcon(R.drawable.ic_launcher);
                builder2.setCancelable(false);
                builder2.show();
            }
            gpsasked = true;
        }
        // Columns follow the schema created in the backup code: 0 id, 1 locid, 2 city, 3 country,
        // 4 coordinates.
        Cursor c=db.rawQuery("SELECT * FROM table_locations ORDER BY id DESC", null);
        if (c.moveToFirst()) {
            do {
                idarray.add(c.getString(1));
                cityarray.add(c.getString(2));
                countryarray.add(c.getString(3));
                coordinatesarray.add(c.getString(4));
                String rtext = fblue+c.getString(2)+", "+c.getString(3)+"</font>"+"<br><small>" +fgrey+c.getString(4)+"</font>";
                // Stored rows whose locid is "gps" get the green tag like the live GPS row; all
                // others are blue.
                if (c.getString(1).equals("gps")) {
                    rtext = fgreen+c.getString(2)+", "+c.getString(3)+"</font>"+"<br><small>" +fgrey+c.getString(4)+"</font>";
                }
                Spanned spanned = Html.fromHtml(rtext);
                Spannable wordtoSpan = new SpannableString(spanned );
                arrayAdapter.add(wordtoSpan );
            } while (c.moveToNext());
        } else {
            // With no stored rows but a live fix, row 0 (the GPS row) is chosen at once; setloc
            // stores it and finishes the activity.
            if (latlon.length() > 0) {
                setloc(0);
            }
        }
        c.close();
        db.close();
        locationListView.setAdapter(arrayAdapter);
    }

    /**
     * Needs fine location permission before opening ShowGps; if it is missing, request code 4 is
     * used and the grant handler retries with "0" rather than this argument.
     */
    public void startgps(String s){
        if (ContextCompat.checkSelfPermission(SetLocation.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SetLocation.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
        } else {
            final Intent showgps = new Intent(SetLocation.this, ShowGps.class);
            showgps.putExtra("EXIT", s);
            // Request code 1 lets onActivityResult reload the list when ShowGps returns RESULT_OK.
            startActivityForResult(showgps, 1);
        }
    }

    /**
     * Replaces the list contents with cities from the bundled citylist table whose name starts
     * with the typed text.
     */
    public void search(){
        search = edit1.getText().toString().trim();
        // At least three characters after trimming: "  Ro " trims to "Ro", length 2, and only
        // shows a toast.
        if(search.length() > 2){
            // dbLocation is opened by its full path inside the app's files directory, unlike
            // dbWeather which is opened by bare name.
            SQLiteDatabase db = SetLocation.this.openOrCreateDatabase(getFilesDir().toString() + "/dbLocation", Context.MODE_PRIVATE, null);
            // The prefix is bound as a parameter with a trailing %, so "Rom" matches "Rome" and
            // "Romford"; SQLite LIKE ignores ASCII case.
            Cursor c=db.rawQuery("SELECT * FROM citylist where city like ?", new String[]{search + "%"});
            // The lists are cleared only when at least one city matches.
            if (c.moveToFirst()){
                arrayAdapter.clear();
                idarray.clear();
                cityarray.clear();
                countryarray.clear();
                coordinatesarray.clear();
                // From here a tap saves the result through checkpro and returns instead of opening
                // the choice dialog.
                showdel = false;
                idarray.add(c.getString(0));
                cityarray.add(c.getString(1));
                countryarray.add(c.getString(2));
                // Column 4 comes before column 3, joined by a comma, giving the coordinate string
                // shown and stored for this city.
                String coo = c.getString(4)+","+c.getString(3);
                coordinatesarray.add(coo);
                String rtext = fblue+c.getString(1)+", "+c.getString(2)+"</font>"+"<br><small>" +fgrey+coo+"</font>";
                Spannable wordtoSpan = new SpannableString(Html.fromHtml(rtext));
                arrayAdapter.add(wordtoSpan );
                // The first row was handled above; this loop adds each remaining match in cursor
                // order.
                while(c.moveToNext()) {
                    idarray.add(c.getString(0));
                    cityarray.add(c.getString(1));
                    countryarray.add(c.getString(2));
                    String coo1 = c.getString(4)+","+c.getString(3);
                    coordinatesarray.add(coo1);
                    String rtext1 = fblue+c.getString(1)+", "+c.getString(2)+"</font>"+"<br><small>" +fgrey+coo1+"</font>";
                    Spannable wordtoSpan1 = new SpannableString(Html.fromHtml(rtext1));
                    arrayAdapter.add(wordtoSpan1);
                }
            } else {
                // No match: the adapter and the input field are cleared and a dialog explains
                // there is no result.
                arrayAdapter.clear();
                edit1.setText("");
                AlertDialog.Builder builder = new AlertDialog.Builder(SetLocation.this);
                builder.setTitle(getResources().getString(R.string.tooless));
                builder.setMessage(getResources().getString(R.string.tooless_1));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
            c.close();
            db.close();
        } else {
            Toast.makeText(SetLocation.this, getResources().getString(R.string.tooshort), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pos indexes all four parallel lists; locid is captured before the dialog so the delete
     * button uses the tapped row's id.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id){
        final String locid = idarray.get(pos);
        if (showdel) {
            String loct = cityarray.get(pos);
            final String country = countryarray.get(pos);
            // An empty country leaves the title as just the city, without a trailing comma.
            if (country.length() > 0) {
                loct = loct + ", " + country;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(SetLocation.this)
                    .setTitle(loct)
                    .setPositiveButton(getResources().getString(R.string.cloc), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing stores the row as the current location and finishes the
                            // activity.
                            setloc(pos);
                        }
                    });
            // Only the live GPS row gets a neutral button, which saves it as a named entry via
            // addloc and stays on this screen.
            if (countryarray.get(pos).equals("gps")) {
                alert.setNeutralButton(getResources().getString(R.string.sloc), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        addloc(pos);
                    }
                });
            }
            alert.setNegativeButton(getResources().getString(R.string.dloc), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removes stored rows whose locid equals the tapped row's id, then reloads the
                    // list.
                    deleteloc(locid);
                }
            })
                    .setIcon(R.drawable.ic_launcher).show();
        } else {
            // Search-result branch: the row is saved only when checkpro allows it, and the
            // activity finishes with RESULT_OK.
            SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
            if (checkpro(db)) {
                ContentValues cv = new ContentValues();
                // Rows with the same locid are removed first, so saving the same city again leaves
                // one row; for search results locid is the coordinate string.
                db.delete("table_locations", "locid=?", new String[]{coordinatesarray.get(pos)});
                cv.put("locid",coordinatesarray.get(pos));
                cv.put("city",cityarray.get(pos));
                cv.put("country", countryarray.get(pos));
                cv.put("coordinates", coordinatesarray.get(pos));
                db.insert("table_locations", null,cv);
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Saves a row as a stored location and reloads the list, keeping the activity open.
     */
    public void addloc(int aid){
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        // Removes any earlier row whose locid equals this row's coordinates before inserting the
        // fresh one.
        db.delete("table_locations", "locid=?", new String[]{coordinatesarray.get(aid)});
        cv.put("locid",coordinatesarray.get(aid));
        city = cityarray.get(aid);
        country = countryarray.get(aid);
        String coordinates = coordinatesarray.get(aid);
        // For the GPS row, getloc replaces the city and country fields with a city found near the
        // coordinates, or with its own defaults.
        if (country.equals("gps")){
            getloc(coordinates);
        }
        cv.put("city",city);
        cv.put("country", country);
        cv.put("coordinates", coordinates);
        db.insert("table_locations", null,cv);
        Toast.makeText(SetLocation.this, getResources().getString(R.string.saved)+": "+city+", "+country, Toast.LENGTH_SHORT).show();
        loadlist();
    }

    /**
     * Writes its answer into the city and country fields instead of returning it; callers read
     * those fields right after the call.
     */
    public void getloc(String coordinates){
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase(getFilesDir().toString() + "/dbLocation", Context.MODE_PRIVATE, null);
        // Expects "lat,lon" text; coo[0] is taken as latitude and coo[1] as longitude.
        String[] coo = coordinates.split(",");
        double latc = Double.valueOf(coo[0]);
        double mlatc = latc;
        double xlatc = latc;
        double lonc = Double.valueOf(coo[1]);
        double mlonc = lonc;
        double xlonc = lonc;
        int x = 0;
        // Defaults left in place when no city lies within the largest box or reading the row
        // fails.
        city = getResources().getString(R.string.gpsloc);
        country = "coo";
        Cursor c = null;
        // widen the box around the coordinates until a city is found, at most 20 steps
        do {
            if (c != null) c.close();
            // Each step widens every side by 0.01 degrees, so step n covers plus or minus 0.01n;
            // steps 1 to 20 are checked, up to 0.20 degrees.
            mlatc = mlatc - 0.01;
            xlatc = xlatc + 0.01;
            mlonc = mlonc - 0.01;
            xlonc = xlonc + 0.01;
            // The bounds are doubles concatenated straight into the SQL text.
            c = db.rawQuery("SELECT * FROM citylist WHERE lat>" + mlatc + " AND lat<" + xlatc + " AND lon>" + mlonc + " AND lon<" + xlonc, null);
            x++;
            // On the 21st pass the method returns before that query's result is read, leaving the
            // defaults.
            if (x > 20) return;
        } while (!c.moveToFirst());
        // Any failure while reading the columns is ignored and the defaults stay.
        try {
            city = c.getString(1);
            country = c.getString(2);
        } catch (Exception e) {
        }
        c.close();
        db.close();
    }

    /**
     * Deletes by locid and rebuilds the list, so the view reflects the table at once.
     */
    public void deleteloc(String locid){
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        db.delete("table_locations", "locid=?", new String[]{locid});
        loadlist();
    }

    /**
     * Stores the chosen row as the newest entry, which loadlist and its callers read as the
     * current location, then finishes.
     */
    public void setloc(int aid){
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        // Deletes by the row's id (a stored locid, or "gps" for the live row), but the new row's
        // locid is its coordinate string.
        db.delete("table_locations", "locid=?", new String[]{idarray.get(aid)});
        cv.put("locid",coordinatesarray.get(aid));
        cv.put("city",cityarray.get(aid));
        cv.put("country", countryarray.get(aid));
        cv.put("coordinates", coordinatesarray.get(aid));
        // Choosing the GPS row first removes every stored row marked country 'gps', so after the
        // insert exactly one such row remains.
        if (countryarray.get(aid).equals("gps")){
            db.delete("table_locations", "country='gps'",null);
        }
        db.insert("table_locations", null,cv);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * First step of manual entry: asks for latitude, then enterlon asks for longitude, and sloc
     * saves the pair.
     */
    public void enterloc(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enterloc));
        builder.setMessage(getResources().getString(R.string.lat));
        builder.setCancelable(false);
        final EditText input = new EditText(this);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        input.setSingleLine(true);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text is kept for sloc; only a copy is parsed for validation.
                mlat = input.getText().toString();
                double mlat0;
                try {
                    // Unparseable text shows repeatlat, whose OK reopens this dialog.
                    mlat0 = Double.valueOf(mlat);
                } catch (NumberFormatException e) {
                    repeatlat();
                    return;
                }
                // Accepts -90 to 90 inclusive; 91 or -90.5 re-prompts.
                if (mlat0 < -90 || mlat0 > 90){
                    repeatlat();
                } else {
                    enterlon();
                }
            }
        });
        // Cancelling here only closes the dialog, whereas cancelling later steps finishes the
        // activity.
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Second step of manual entry, reached only after a valid latitude.
     */
    public void enterlon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enterloc));
        builder.setMessage(getResources().getString(R.string.lon));
        builder.setCancelable(false);
        final EditText input = new EditText(this);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        input.setSingleLine(true);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mlon = input.getText().toString();
                double mlon0;
                try {
                    mlon0 = Double.valueOf(mlon);
                } catch (NumberFormatException e) {
                    repeatlon();
                    return;
                }
                // Accepts -180 to 180 inclusive; 181 re-prompts through repeatlon.
                if (mlon0 < -180 || mlon0 > 180){
                    repeatlon();
                } else {
                    sloc();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the longitude step leaves the screen entirely.
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shown after an invalid latitude; OK restarts at enterloc, cancel finishes the activity.
     */
    public void repeatlat(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enterloc));
        builder.setMessage(getResources().getString(R.string.lat0));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enterloc();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shown after an invalid longitude; OK returns to enterlon, keeping the latitude already held
     * in mlat.
     */
    public void repeatlon(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.enterloc));
        builder.setMessage(getResources().getString(R.string.lon0));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enterlon();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Saves the typed coordinates, named by getloc when a city lies nearby, and finishes with
     * RESULT_OK.
     */
    public void sloc() {
        // Joined from the raw typed strings, e.g. "48.2" and "16.37" give "48.2,16.37".
        String locid = mlat+","+mlon;
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        // Removes a row with exactly the same coordinate text; "48.20,16.37" would not match
        // "48.2,16.37".
        db.delete("table_locations", "coordinates=?", new String[]{locid});
        city = locid;
        country = "coo";
        // Parses locid, so getloc's "lat,lon" order must match how it is built above.
        getloc(locid);
        cv.put("locid",locid);
        cv.put("city",city);
        cv.put("country", country);
        cv.put("coordinates", locid);
        db.insert("table_locations", null,cv);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns true when the stored "devlic" preference matches a value derived from the device's
     * ANDROID_ID, or its MD5, or when table_locations holds at most one row; otherwise shows a
     * dialog and returns false, so onItemClick does not save.
     */
    public boolean checkpro(SQLiteDatabase db){
        SharedPreferences lprefs = getSharedPreferences(getPackageName() + "_license" , Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
        String devid = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // First ten hex characters of the MD5 of the device id, upper-cased.
        String devlic = md5sum(devid).substring(0,10).toUpperCase();
        devid = devlic;
        // The derived string is hashed again, prefixed with "weather" and repeated twice.
        devlic = md5sum("weather"+devid+devid);
        // Removing a to f leaves only the decimal digits of the hex digest; the first ten are
        // kept.
        devlic = devlic.replace("a","");
        devlic = devlic.replace("b","");
        devlic = devlic.replace("c","");
        devlic = devlic.replace("d","");
        devlic = devlic.replace("e","");
        devlic = devlic.replace("f","");
        devlic = devlic.substring(0,10);
        while (devlic.length() < 10) {
            devlic = devlic+"0";
        }
        // Both the derived value and its MD5 are accepted as a match for the stored preference.
        if (!devlic.equals(lprefs.getString("devlic", "0000000")) && !md5sum(devlic).equals(lprefs.getString("devlic", "0000000"))){
            String mtext = "SELECT * FROM table_locations ORDER BY id DESC";
            Cursor c = db.rawQuery(mtext, null);
            // Without a match, saving is refused only once more than one location is already
            // stored.
            if (c.getCount() > 1) {
                AlertDialog.Builder rdown = new AlertDialog.Builder(SetLocation.this);
                rdown.setTitle(getResources().getString(R.string.iap));
                rdown.setMessage(getResources().getString(R.string.iap7));
                rdown.setCancelable(false);
                rdown.setPositiveButton(getResources().getString(R.string.iap4), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                rdown.setIcon(R.drawable.ic_launcher);
                rdown.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Needs write permission first; request code 2 brings the grant back here.
     */
    public void locbackup(){
        if (ContextCompat.checkSelfPermission(SetLocation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SetLocation.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            // Preferred folder is named after the app name with spaces removed, at the external
            // storage root.
            String sdcarddir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name).replace(" ", "") + "/";
            File patha = new File(sdcarddir);
            patha.mkdirs();
            // Writing and deleting an empty probe file tests the folder; on failure the path falls
            // back to Android/data/<package>/appfiles/.
            File file0 = new File(patha, "sdcardwritetest_");
            try {
                OutputStream o = new FileOutputStream(file0);
                o.close();
                file0.delete();
            } catch (Exception n) {
                sdcarddir = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/appfiles/";
                File patha1 = new File(sdcarddir);
                patha1.mkdirs();
            }
            final String dbpath = sdcarddir + "locations.db";
            AlertDialog.Builder uaquestion = new AlertDialog.Builder(SetLocation.this);
            uaquestion.setTitle(getResources().getString(R.string.backup1));
            String alertmsg = getResources().getString(R.string.backup2) + "\n" + dbpath;
            uaquestion.setMessage(alertmsg);
            // The positive button merges into an existing backup (false); the neutral one drops
            // its locations table first (true).
            uaquestion.setPositiveButton(getResources().getString(R.string.restore4), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    locbackup0(dbpath, false);
                }
            });
            uaquestion.setNeutralButton(getResources().getString(R.string.restore5), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    locbackup0(dbpath, true);
                }
            });
            uaquestion.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            uaquestion.setIcon(R.drawable.ic_launcher);
            uaquestion.setCancelable(false);
            uaquestion.show();
        }
    }

    /**
     * Copies the current locations into the backup file at dbpath, together with the device
     * preference values.
     */
    public void locbackup0(String dbpath, boolean deleteall){
        SQLiteDatabase db = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        SQLiteDatabase db0 = SetLocation.this.openOrCreateDatabase(dbpath, Context.MODE_PRIVATE, null);
        // Dropped and recreated each time, so the backup holds one devlic row taken from the
        // current preferences.
        db0.execSQL("DROP TABLE IF EXISTS table_devlic");
        db0.execSQL("CREATE TABLE IF NOT EXISTS table_devlic (id INTEGER PRIMARY KEY, devid TEXT, devlic TEXT);");
        // With deleteall the backup's locations are replaced; otherwise new rows are merged into
        // the existing ones.
        if (deleteall) {
            db0.execSQL("DROP TABLE IF EXISTS table_locations");
        }
        db0.execSQL("CREATE TABLE IF NOT EXISTS table_locations (id INTEGER PRIMARY KEY, locid TEXT, city TEXT, country TEXT, coordinates TEXT);");
        SharedPreferences lprefs = getSharedPreferences(getPackageName() + "_license" , Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
        final ContentValues cv = new ContentValues();
        cv.put("devid",lprefs.getString("devid","0000000000"));
        cv.put("devlic",lprefs.getString("devlic","0000000000"));
        db0.insert("table_devlic", null,cv);
        String mtext = "SELECT * FROM table_locations ORDER BY id DESC";
        Cursor c = db.rawQuery(mtext, null);
        if (c.moveToFirst()) {
            do {
                String coo = c.getString(4);
                // Rows whose coordinates already exist in the backup are skipped, so duplicate
                // coordinates are not copied twice.
                Cursor c0 = db0.rawQuery("SELECT * FROM table_locations WHERE coordinates=?", new String[]{coo});
                if (!c0.moveToFirst()) {
                    ContentValues cv1 = new ContentValues();
                    cv1.put("locid", c.getString(1));
                    cv1.put("city", c.getString(2));
                    cv1.put("country", c.getString(3));
                    cv1.put("coordinates", coo);
                    db0.insert("table_locations", null, cv1);
                }
                c0.close();
            } while (c.moveToNext());
        }
        c.close();
        db0.close();
        db.close();
        try {
            // Removes the SQLite journal file left beside the backup after the databases are
            // closed.
            File settings = new File(dbpath+"-journal");
            settings.delete();
        } catch (Exception eq1) {
        }
        Toast.makeText(SetLocation.this, getResources().getString(R.string.backup0) + " " + dbpath, Toast.LENGTH_LONG).show();
    }

    /**
     * Same folder choice as locbackup so restore looks where backup wrote; request code 3 returns
     * here once read permission is granted.
     */
    public void locrestore(){
        if (ContextCompat.checkSelfPermission(SetLocation.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SetLocation.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            String sdcarddir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name).replace(" ", "") + "/";
            File patha = new File(sdcarddir);
            patha.mkdirs();
            File file0 = new File(patha, "sdcardwritetest_");
            try {
                OutputStream o = new FileOutputStream(file0);
                o.close();
                file0.delete();
            } catch (Exception n) {
                sdcarddir = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/appfiles/";
                File patha1 = new File(sdcarddir);
                patha1.mkdirs();
            }
            final String dbpath = sdcarddir + "locations.db";
            AlertDialog.Builder uaquestion = new AlertDialog.Builder(SetLocation.this);
            uaquestion.setTitle(getResources().getString(R.string.restore1));
            String alertmsg = getResources().getString(R.string.restore2) + "\n" + dbpath;
            uaquestion.setMessage(alertmsg);
            uaquestion.setPositiveButton(getResources().getString(R.string.restore4), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    locrestore0(dbpath, false);
                }
            });
            uaquestion.setNeutralButton(getResources().getString(R.string.restore5), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    locrestore0(dbpath, true);
                }
            });
            uaquestion.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            uaquestion.setIcon(R.drawable.ic_launcher);
            uaquestion.setCancelable(false);
            uaquestion.show();
        }
    }

    /**
     * Reverse of locbackup0: reads the backup at dbpath and merges its locations into dbWeather.
     */
    public void locrestore0(String dbpath, boolean deleteall){
        try {
            SQLiteDatabase db0 = SetLocation.this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
            SQLiteDatabase db = SetLocation.this.openOrCreateDatabase(dbpath, Context.MODE_PRIVATE, null);
            String mtext = "SELECT * FROM table_locations ORDER BY id DESC";
            Cursor c = db.rawQuery(mtext, null);
            if (c.moveToFirst()) {
                // The current table is dropped only when the backup has at least one row, so an
                // empty backup leaves the list intact.
                if (deleteall) {
                    db0.execSQL("DROP TABLE IF EXISTS table_locations");
                }
                db0.execSQL("CREATE TABLE IF NOT EXISTS table_locations (id INTEGER PRIMARY KEY, locid TEXT, city TEXT, country TEXT, coordinates TEXT);");
                do {
                    String coo = c.getString(4);
                    // As in backup, rows are matched by coordinates and only missing ones are
                    // inserted.
                    Cursor c0 = db0.rawQuery("SELECT * FROM table_locations WHERE coordinates=?", new String[]{coo});
                    if (!c0.moveToFirst()) {
                        ContentValues cv = new ContentValues();
                        cv.put("locid", c.getString(1));
                        cv.put("city", c.getString(2));
                        cv.put("country", c.getString(3));
                        cv.put("coordinates", coo);
                        db0.insert("table_locations", null, cv);
                    }
                    c0.close();
                } while (c.moveToNext());
            }
            c.close();
            db0.close();
            db.close();
            Toast.makeText(SetLocation.this, getResources().getString(R.string.restore0), Toast.LENGTH_LONG).show();
            loadlist();
        } catch (Exception e){
            // A backup file lacking table_locations makes the query throw and ends here with the
            // failure toast.
            Toast.makeText(SetLocation.this, getResources().getString(R.string.restore3), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.set_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Checked outside the else-if chain below, so for this item the chain also runs and
        // reaches its final else.
        if (id == R.id.action_enterloc) {
            enterloc();
        }
        if (id == R.id.update_location) {
            // "0" is passed as the EXIT extra, unlike the "1" from loadlist's prompt.
            startgps("0");
        } else if (id == R.id.action_backup) {
            locbackup();
        } else if (id == R.id.action_restore) {
            locrestore();
        } else if (id == android.R.id.home){
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The list loads either way; without the permission the GPS lookup fails and loadlist
            // shows its prompt.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadlist();
                } else {
                    loadlist();
                }
                break;
            }
            case 2 :{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locbackup();
                }
                break;
            }
            case 3 :{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locrestore();
                }
                break;
            }
            case 4 :{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries with "0" regardless of which argument first triggered the request.
                    startgps("0");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from startgps; a successful ShowGps run reloads so the new fix
        // appears as the GPS row.
        if (requestCode == 1 && resultCode == RESULT_OK){
            loadlist();
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or "FAILED" if MD5 or
     * UTF-8 is unavailable.
     */
    public String md5sum(String d) {
        String md5 = "FAILED";
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(d.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // toHexString drops leading zeros, so bytes below 0x10 get one added: 0x0a becomes
                // "0a", not "a".
                if ((b & 0xFF) < 0x10) hex.append('0');
                hex.append(Integer.toHexString(b & 0xFF));
            }
            md5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // do nothing
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        return md5;
    }
}
