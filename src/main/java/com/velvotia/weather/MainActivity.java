package com.velvotia.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Shared target of setimage and setbackgroundh; it is reassigned with findViewById before each
	 * use, so the most recent assignment decides which view gets changed.
	 */
	ImageView iconView;
	ImageView reloadView;
	/**
	 * Creation time in milliseconds of the forecast row being shown, read from column 1 of
	 * table_forecast; setlastupdate measures the age of the data from it.
	 */
	long lr;
	/**
	 * Age in minutes of the shown forecast, recomputed by setlastupdate as (now - lr) / 60000.
	 */
	long ls;
	/**
	 * locid of the active table_locations row; "gps" for a fresh GPS row, or the rounded
	 * coordinate string once gpstoloc has rewritten that row.
	 */
	String locid;
	String city = "";
	String country = "";
	/**
	 * "lat,lon" text for the active location; it is sent to the forecast request and used as the
	 * key in table_gpstoloc.
	 */
	String latlon;
	String response;
	/**
	 * "metric" or "imperial"; part of the table_forecast cache key, so switching units never
	 * reuses a forecast cached in the other unit.
	 */
	String unit;
	/**
	 * HTML for the location header in textView1, kept so switchn can set it again.
	 */
	String ltext = "";
	/**
	 * First ten hex characters, upper-cased, of the MD5 of the device's ANDROID_ID; set in reload
	 * and shown to the user in help and in the support email subject.
	 */
	String devid = "FALSE";
	/**
	 * HTML fragment prefixed to text to shrink it; nested twice for smaller text.
	 */
	String small = "<small>";
	/**
	 * SimpleDateFormat pattern for the hourly labels: "HH" in 24-hour mode, "ha" in 12-hour mode.
	 */
	String format;
	/**
	 * Suffix after each hourly label: "h" in 24-hour mode, empty in 12-hour mode.
	 */
	String hourh;
	/**
	 * Summary of the previous hourly cell; sethourtds compares against it to blank repeated
	 * summaries, and readforecast resets it to "-" before each render.
	 */
	String hourc;
	String ccond;
	/**
	 * Minutes a cached forecast or GPS fix stays fresh before a refresh starts: 360 by default, 60
	 * once the license has been accepted.
	 */
	int interval = 360;
	/**
	 * Provider override; while empty, reload falls back to the "wsource" preference.
	 */
	String wsourcem = "";
	String loctext = "";
	String locinfo = "";
	String platlon;
	/**
	 * True when the current time falls outside today's sunrise to sunset window; it selects night
	 * icons and lets setbackground adjust the night colours.
	 */
	boolean nmode = false;
	TableLayout tableLayout1;
	TableLayout tableLayout2;
	TextView hourTimeView;
	TextView hourTempView;
	/**
	 * Opening HTML font tags embedded in all rendered text; reload sets the day colours, while
	 * switchn and setbackground replace them for night mode.
	 */
	String fblue;
	String fgreen;
	String fgrey;
	String fgreyd;
	/**
	 * Set by a manual refresh so that a failed fetch shows a toast; getforecast clears it when it
	 * finishes.
	 */
	boolean mrefresh = false;
	boolean updating = false;
	/**
	 * Set when the stored license code matches the one derived from devid.
	 */
	boolean lic = false;
	/**
	 * Set when a location was picked in the drawer: reload then loads the mlocid row instead of
	 * the newest one, and getforecast skips saving the location to the _lastupdate preferences.
	 */
	boolean mloc = false;
	boolean showd = false;
	/**
	 * Records that the drawer header has been added, because setdrawer runs on every reload and
	 * the header must be added once only.
	 */
	boolean mdrawerheader = false;
	boolean gpsup = false;
	/**
	 * Night flag for the hourly cell being drawn, computed by sethourtds and passed to getimagetds
	 * as its force-night argument.
	 */
	boolean nm = false;
	boolean metric = false;
	String credits;
	String link;
	String iconset;
	/**
	 * Image name of the previous hourly cell; with hourc it decides when a cell gets the
	 * placeholder image.
	 */
	String imagec;
	/**
	 * Clock pattern for sunrise, sunset and alert times: "HH:mm" or "h:mm a", depending on the
	 * tformat preference.
	 */
	String tformat;
	String wsource;	
	/**
	 * Provider saved in preferences; getforecast compares wsource with it before updating the
	 * _lastupdate preferences.
	 */
	String wsource0;
	/**
	 * locid of each drawer location, in the same order as the location entries in mDrawerMenu;
	 * selectItem maps a list position back to a locid through it.
	 */
	List<String> idarray = new ArrayList<String>();
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	ArrayList<String> mDrawerMenu = new ArrayList<String>();
	/**
	 * Row id of each drawer location, in the same order as idarray.
	 */
	ArrayList<Integer> mDrawerLocations = new ArrayList<Integer>(); 
	/**
	 * ListView position of the Settings entry: header at 0, the "location" entry at 1, n locations
	 * at 2 to n+1, so Settings lands at n+2 and About at n+3.
	 */
	int menusettingspos = 2;
	int menuaboutpos = 3;
	String mlocid;
	/**
	 * Layout mode from preferences: 1 shows the hourly strip and up to seven days, 0 hides the
	 * strip and shows current details in textView3 and textView8.
	 */
	int showf;
	boolean showalert;
	/**
	 * Sunset and sunrise in epoch seconds used for the hourly cells; sethourtds moves both forward
	 * one day once the hours pass a day beyond sunrise.
	 */
	long sunslh;
    long sunrlh;
    long tempm;
    long tempx;
    int showt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops RequestService before the activity loads its data.
		stopService(new Intent(this, RequestService.class));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		setContentView(R.layout.activity_main_b);
		// Performs all loading and rendering; it is called again after a location change or an
		// activity result.
		reload();
	}
	public void reload(){
		getWindow().getDecorView().setBackgroundColor(0xfff8f8f8);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // showf is stored as text; Integer.valueOf throws if the preference holds something that
	    // is not a number.
	    showf = Integer.valueOf(prefs.getString("showf", "1"));
	    // MD5 produces 32 hex characters, so the first ten are taken and upper-cased to give
	    // devid.
	    devid = md5sum(Settings.Secure.getString(this.getContentResolver(), 
                Settings.Secure.ANDROID_ID)).substring(0,10).toUpperCase();
	    // The license preference file is named after the package with a "_license" suffix and
	    // keeps both devid and devlic.
	    SharedPreferences lprefs = this.getSharedPreferences(
	    		this.getPackageName()+"_license", Context.MODE_WORLD_WRITEABLE + Context.MODE_MULTI_PROCESS);
	    // Rewrites the stored devid only when it differs from the current one, keeping the file's
	    // devid matched to this device.
	    if (!devid.equals(lprefs.getString("devid", "0000000"))){
	    	SharedPreferences.Editor edit = lprefs.edit();
	    	edit.remove("devid");
	    	edit.putString("devid",devid);
	    	edit.commit();
	    }
	    try {
	    // The tformat preference defaults to true, meaning a 24-hour clock; false switches to a
	    // 12-hour clock with AM/PM markers.
	    if (prefs.getBoolean("tformat", true)) {
	    	tformat = "HH:mm";
	    	format = "HH";
	    	hourh = "h";
	    } else {
	    	tformat = "h:mm a";
	    	format = "ha";
	    	hourh = "";
	    }
	    } catch(Exception e){ }
	    // frun is a counter stored as text; 0 means the first-run screen has not completed, so
	    // ShowFirstRun starts with request code 2 and its result restarts or finishes this
	    // activity.
	    int frun = Integer.valueOf(prefs.getString("frun", "0"));
	    if (frun >= 1) {
	        // Expected license code: the MD5 hex of "weather" plus devid twice, with the letters a
	        // to f removed so only decimal digits remain, cut to ten characters.
	        String devlic = md5sum("weather"+devid+devid).replace("a","").replace("b","")
	        		.replace("c","").replace("d","").replace("e","").replace("f","").substring(0,10);
	        while (devlic.length()<10){devlic = devlic+"0";}
	        String devlic0 = lprefs.getString("devlic","0000000");
	        // Either the code itself or its MD5 is accepted as the stored devlic; otherwise the
	        // purchase dialog opens and lic stays false.
	        if (devlic0.equals(devlic) || devlic0.equals(md5sum(devlic))) {
				lic = true;
			} else {
				enterlic();
			}
	    } else {	        
			Intent myIntat = new Intent(MainActivity.this,ShowFirstRun.class);
			MainActivity.this.startActivityForResult(myIntat,2);
	    }
	    // A licensed install refreshes every 60 minutes instead of 360.
	    if (lic) {
		   	 interval = 60;
	    }
	    metric = prefs.getBoolean("unit",true);
	    if (metric) {
	    	unit = "metric";
	    } else {
	    	unit = "imperial";
	    }
	    // The provider preference defaults to "tds"; a non-empty wsourcem takes its place.
	    wsource0 = prefs.getString("wsource", "tds");
		wsource = wsourcem;
		if (wsource.length()<1) {
			wsource = wsource0; }			
	    showalert = prefs.getBoolean("walerts", false);
	    // iconset is the prefix of every drawable name built by getimagetds, so "y" with code 06
	    // and night gives "y06n".
	    iconset = prefs.getString("icons","y");
	    getWindow().getDecorView().setBackgroundColor(0xff2847a8);		
        fblue="<font color=#e3f3ff>";
        fgreen="<font color=#33ffaa>";
        fgrey="<font color=#f0f0f0>";
        fgreyd="<font color=#e0e0e0>";	
		iconView = (ImageView) findViewById(R.id.imageView1);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView1a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView2a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView3a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView4a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView5a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView6a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView7a);
		setlistener();
		iconView = (ImageView) findViewById(R.id.imageView8a);
		setlistener();
		// reloadView shows the reload drawable while a fetch runs; getforecast swaps it back to a
		// 1-pixel image.
		reloadView = (ImageView) findViewById(R.id.imageView3);
		// set up db		    
		SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS table_locations (id INTEGER PRIMARY KEY, locid TEXT, city TEXT, country TEXT, coordinates TEXT);");
	    db.execSQL("CREATE TABLE IF NOT EXISTS table_forecast (id INTEGER PRIMARY KEY, date INTEGER, locid TEXT, response TEXT, provider TEXT, unit TEXT);");
	    db.execSQL("CREATE TABLE IF NOT EXISTS table_walert (id INTEGER PRIMARY KEY, date INTEGER, walert TEXT);");
	    // Drops the reverse-geocoding cache on every reload; gpstoloc0 recreates it on demand, so
	    // lookups are cached only until the next reload.
	    db.execSQL("DROP TABLE IF EXISTS table_gpstoloc");	
	    // By default the most recently inserted location is active; a drawer selection (mloc)
	    // switches to the row whose locid is mlocid.
	    String mtext = "SELECT * FROM table_locations ORDER BY id DESC";
	    String[] margs = null;
	    if (mloc){		    	    		
		    	mtext = "SELECT * FROM table_locations WHERE locid=?";
		    	margs = new String[]{String.valueOf(mlocid)};
	    }
		Cursor c = db.rawQuery(mtext,margs);
		// Columns are 0 id, 1 locid, 2 city, 3 country and 4 coordinates; with no row at all after
		// the first run, SetLocation opens with request code 1.
		if (c.moveToFirst()){					
					locid = c.getString(1);
					latlon = c.getString(4);
					// check gps coordinates if locid = gps
					if (locid.equals("gps")){
						SharedPreferences uprefs2 = this.getSharedPreferences(
					    		this.getPackageName()+"_lastupdate", Context.MODE_PRIVATE);
						long locupdate = Long.valueOf(uprefs2.getString("locupdate", "0"));
						// Both sides are converted to seconds before subtracting, then divided by
						// 60 to get whole minutes.
						long lastup = (System.currentTimeMillis() / 1000)-(locupdate/1000);			    
						lastup = lastup/60;
						if (lastup > interval) {
							locupdate();
						}
					}
					TextView t1 = (TextView) findViewById(R.id.textView1);
					TextView t4 = (TextView) findViewById(R.id.textView4);
					// Tapping the last-update line starts a manual refresh, which reports a toast
					// if the fetch fails.
					t4.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	mrefresh();
			            }
			        });
					city = c.getString(2);
					country = c.getString(3);
					String rtext = fgreen+city;
					// Rows whose country is "gps" or "coo" show the city alone; GPS rows also
					// trigger gpstoloc to update the coordinates.
					if (!(country.equals("gps") || country.equals("coo"))){
						rtext += ", "+country;	
					} else if (country.equals("gps")) {
						gpstoloc();
					}
					ltext = rtext+"</font><br><small><small>"+fgrey+latlon;
					Spannable wordtoSpan = new SpannableString(Html.fromHtml(ltext));
					t1.setText(wordtoSpan);		       
					// Newest cached forecast for this location, provider and unit. It is shown at
					// once, and a refresh starts only when its age in minutes, computed from the
					// date column, exceeds interval.
					Cursor c1 = db.rawQuery("SELECT * FROM table_forecast where locid=? and provider=? and unit=? ORDER BY id DESC",
							new String[]{locid,wsource,unit});
					if (c1.moveToFirst()){
							readforecast();
							lr = c1.getLong(1);
						    long lastup = (System.currentTimeMillis() - lr)/1000/60;
					        if (lastup > interval) {
					        	arefresh();
					        }
					} else {		    				    	
						    Spannable wordtoSpan1 = new SpannableString(Html.fromHtml(fgrey+getResources().getString(R.string.refreshing)));
						    t4.setText(wordtoSpan1);
							arefresh();
							Cursor c2 = db.rawQuery("SELECT * FROM table_forecast where provider=? and unit=? ORDER BY id DESC",
									new String[]{wsource,unit});
						    if (c2.moveToFirst()) {
						    	gpsup = true;
						    	readforecast();
						    }
						    c2.close();
					}
					c1.close();
			} else {
				if (frun > 0) {
			        Intent intent = new Intent(this, SetLocation.class);
					startActivityForResult(intent, 1);
				}  
		    }
		c.close();
		db.close();
				// Rebuilds the drawer from table_locations; it also creates mDrawerToggle, which
				// onPostCreate needs.
				locinfo();
	}
	public void setlistener(){};
	/**
	 * Starts RequestForecast with latlon, unit, provider and the device language, in that order,
	 * and shows the reload icon while updating is set.
	 */
	public void arefresh() {
		updating = true;
		reloadView.setImageResource(R.drawable.reload);
		new RequestForecast(MainActivity.this).execute(new String[]{latlon,unit,wsource,Locale.getDefault().getLanguage()});		
	}
	/**
	 * Saves s under the "sn" key in the default preferences, then restarts the activity so reload
	 * picks it up.
	 */
	public void wlic(String s) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
    	edit.remove("sn");	    	
    	edit.putString("sn",s);
    	edit.commit();
		restart();
	}
	/**
	 * Takes the last known GPS fix, rounds it to two decimals and, if it moved, replaces the GPS
	 * location row. Example: latitude 48.13743 becomes 4813.743, rounds to 4814 and divides back
	 * to 48.14. When there is no fix the location is null, and the resulting NullPointerException
	 * is caught, leaving everything unchanged.
	 */
	public void locupdate() {
	  	 try {
			 LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);
			 Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			 double glon = location.getLongitude();			 
			 glon = glon * 100;
		     double glat = location.getLatitude();
		     glat = glat * 100;
		     glon = Math.round(glon);
		     glat = Math.round(glat);
		     glon = glon/100;
		     glat = glat/100;
		     String glatlon = glat+","+glon;
		     // Nothing is written when the rounded position equals the current one, which keeps
		     // fixes within the same 0.01-degree cell from rewriting the database.
		     if (!glatlon.equals(latlon)){		    	 
		    	 latlon = glatlon;
		    	 // update gps location
		    	 SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
				 ContentValues cv = new ContentValues();				  			 
			     // Both deletes are needed because gpstoloc changes the GPS row's locid to the
			     // coordinate text while its country stays "gps".
			     db.delete("table_locations", "locid='gps'", null);
			     db.delete("table_locations", "country='gps'", null);
		         cv.put("locid","gps");
		    	 cv.put("city",getResources().getString(R.string.gpsloc));
		    	 cv.put("country","gps");
		    	 cv.put("coordinates",glatlon);
		    	 db.insert("table_locations", null, cv);
		    	 // Stores the new position and the fix time in the _lastupdate preferences; reload
		    	 // compares locupdate against interval to decide when to take the next fix.
		    	 SharedPreferences uprefs2 = this.getSharedPreferences(
		    		this.getPackageName()+"_lastupdate", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit2 = uprefs2.edit();
					edit2.remove("latlon");
					edit2.putString("latlon",glatlon);
					edit2.remove("locupdate");	    	
					edit2.putString("locupdate",String.valueOf(System.currentTimeMillis()));    	
					edit2.commit();
		    	 // Runs gpstoloc to update the row and to trigger the city lookup and reload.
		    	 gpstoloc();
		     }
		} catch (NullPointerException e) {}
	}
	/**
	 * Replaces the background and the four font tags with the night palette, then sets textView1
	 * again from ltext.
	 */
	public void switchn() {
			// night mode colors
			getWindow().getDecorView().setBackgroundColor(0xff161616);
			fblue="<font color=#00a5ff>";
	        fgreen="<font color=#30b885>";
	        fgrey="<font color=#c0c0c0>";
	        fgreyd="<font color=#6f6f6f>";
	        TextView t1 = (TextView) findViewById(R.id.textView1);
        	Spannable wordtoSpan = new SpannableString(Html.fromHtml(ltext));
        	t1.setText(wordtoSpan);
	}
	/**
	 * Fills mDrawerMenu, mDrawerLocations and idarray in one pass over table_locations (newest
	 * first), then calls setdrawer to rebind the list.
	 */
	public void locinfo() {
		mDrawerMenu.clear();
		mDrawerLocations.clear();
		// add location
		mDrawerMenu.add(getResources().getString(R.string.location));
		String mentry;
		// The Settings and About positions are reset and then raised by one for each location, so
		// they always follow the last location entry.
		menusettingspos = 2;
		menuaboutpos = 3;
		SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
		idarray.clear();
		Cursor c = db.rawQuery("SELECT * FROM table_locations ORDER BY id DESC",null);
		if (c.moveToFirst()){
			do {
				String country0 = c.getString(3);
			    if (country0.equals("gps") || country0.equals("coo")){					
					// Location entries are indented with four spaces; GPS and coordinate rows show
					// only the city, as in the header.
					mentry = "    "+c.getString(2);
			    } else {
			    	mentry = "    "+c.getString(2)+", "+c.getString(3);
			    }
			    mDrawerMenu.add(mentry);
			    mDrawerLocations.add(c.getInt(0));
			    idarray.add(c.getString(1));
			    menusettingspos = menusettingspos+1;
			    menuaboutpos = menuaboutpos+1;
			}	while (c.moveToNext());
			//setting menu
			mDrawerMenu.add(getResources().getString(R.string.action_settings));
			//about menu
			mDrawerMenu.add(getResources().getString(R.string.title_activity_show_about));
		}		
		c.close();
		db.close();
		setdrawer();
	}
	/**
	 * Like locupdate, but it updates the GPS row in place, setting both its coordinates and its
	 * locid to the rounded "lat,lon", so forecasts for each 0.01-degree cell are cached
	 * separately. On a change it saves the fix time, looks up a city for the "tds" provider, shows
	 * a toast and calls reload again. That inner reload reads latlon equal to the new fix, so its
	 * own gpstoloc call stops at the equality check instead of looping.
	 */
	public void gpstoloc() {		
		LocationManager locationManager = (LocationManager) MainActivity.this.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        double glon;
        double glat;
        int round = 100;
        try {
        		glon = location.getLongitude();			 
        		glon = glon*round;
        		glat = location.getLatitude();
        		glat = glat*round;
        		glon = Math.round(glon);
        		glat = Math.round(glat);
        		glon = glon/round;
        		glat = glat/round;
        		String glatlon = glat+","+glon;
        		if (!glatlon.equals(latlon)) {
        			SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
        			ContentValues cv = new ContentValues();
        			cv.put("coordinates",glatlon);
        			cv.put("locid",glatlon);	    	 
        			db.update("table_locations", cv, "country='gps'", null);
        			locid = glatlon;
        			latlon = glatlon;
        			SharedPreferences uprefs2 = this.getSharedPreferences(
        					this.getPackageName()+"_lastupdate", Context.MODE_PRIVATE);
        			SharedPreferences.Editor edit2 = uprefs2.edit();
        			edit2.remove("latlon");    	
        			edit2.putString("latlon",latlon);
        			edit2.remove("locupdate");    	
        			edit2.putString("locupdate",String.valueOf(System.currentTimeMillis()));    	
        			edit2.commit();
        			if (wsource.equals("tds")){
        				gpstoloc0();
        			}
        			Toast.makeText(MainActivity.this, getResources().getString(R.string.locupdate), Toast.LENGTH_LONG).show();
        			this.reload();
        		}
        } catch (NullPointerException e) {}
	}
	/**
	 * Finds a city and country for latlon. It tries table_gpstoloc first; on a miss it searches
	 * citylist in the dbLocation file within a square around the point that widens by 0.01 degrees
	 * on every side per step. Example: 48.14,11.58 first searches latitudes strictly between 48.13
	 * and 48.15 and longitudes strictly between 11.57 and 11.59. After twenty empty squares (the
	 * widest is ±0.20) it returns and leaves city and country unchanged.
	 */
	public void gpstoloc0() {
		SQLiteDatabase db0 = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);	    
		db0.execSQL("CREATE TABLE IF NOT EXISTS table_gpstoloc (id INTEGER PRIMARY KEY, latlon TEXT, city TEXT, country TEXT)");
		Cursor c0 = db0.rawQuery("SELECT * FROM table_gpstoloc where latlon=?",new String[]{String.valueOf(latlon)});
		if (!c0.moveToFirst()){
			SQLiteDatabase db = this.openOrCreateDatabase(getFilesDir().toString()+"/dbLocation", Context.MODE_PRIVATE, null);
			String[] coo = latlon.split(",");
			double latc = Double.valueOf(coo[0]);
			double mlatc = latc;
			double xlatc = latc;
			double lonc = Double.valueOf(coo[1]);
			double mlonc = lonc;
			double xlonc = lonc;
			Cursor c = null;
			int x = 0;
			do {				
				if (c != null) c.close();
				mlatc = mlatc-0.01;
				xlatc = xlatc+0.01;
				mlonc = mlonc-0.01;
				xlonc = xlonc+0.01;
				// The bounds are concatenated into the SQL as decimal text, and a match requires a
				// strict inequality on all four sides.
				c = db.rawQuery("SELECT * FROM citylist WHERE lat>"+mlatc+" AND lat<"+xlatc+" AND lon>"+mlonc+" AND lon<"+xlonc,null);
				x = x+1;
				if (x>20) return;
			} while (!c.moveToFirst());
			try {
				// citylist column 1 holds the city and column 2 the country; the first row of the
				// square is used, with no ordering by distance.
				city = c.getString(1);
				country = c.getString(2);
				ContentValues cv = new ContentValues();
				cv.put("latlon",latlon);
				cv.put("city",city);
				cv.put("country",country);
				// Caches the match under latlon so later renders for the same cell skip the
				// citylist search until reload drops the table.
				db0.insert("table_gpstoloc", null, cv);				
			} catch(Exception e) {}
			c.close();
			db.close();
		} else {
			// Cache hit: table_gpstoloc column 2 holds the city and column 3 the country.
			city = c0.getString(2);				
			country = c0.getString(3);
		}
		c0.close();
		db0.close();
	}
	/**
	 * Marks the refresh as user-triggered so getforecast can report a failure, then starts the
	 * fetch.
	 */
	public void mrefresh() {
		mrefresh = true;
		arefresh();
	}
	/**
	 * Writes the age of the shown forecast into textView4. Under an hour it shows minutes only;
	 * otherwise hours and zero-padded minutes, e.g. ls = 125 gives 2 hours and "05" minutes.
	 */
	public void setlastupdate() {
		TextView t4 = (TextView) findViewById(R.id.textView4);
		ls = (System.currentTimeMillis() - lr)/1000/60;
	    if (ls<60){	    	
	    	Spannable wordtoSpan = new SpannableString(Html.fromHtml(fgrey+getResources().getString(R.string.lrefresh)+": "+ls+" "+ getResources().getString(R.string.lrefresh_0)));	    	
	    	t4.setText(wordtoSpan);
		} else {	    			
			long lsh = ls/60;
			long lsm = ls%60;
			String lsn = "";
			if (lsm < 10){lsn = "0";}
			Spannable wordtoSpan = new SpannableString(Html.fromHtml(fgrey+getResources().getString(R.string.lrefresh)+": "+lsh+" "+ getResources().getString(R.string.lrefresh_2)+" "+lsn+lsm+" "+ getResources().getString(R.string.lrefresh_0)));	    	
			t4.setText(wordtoSpan);	    	
	     }
	}
	/**
	 * Returns its argument unchanged; summaries pass through it before display.
	 */
	public String formats(String s) {
			return s;
	}
	/**
	 * Upper-cases the first character; an empty string throws, since substring(0, 1) needs at
	 * least one character.
	 */
	public String formato(String s) {
			return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
	public String formatsh(String s) {
			return s;
	}
	/**
	 * Clears the per-render hourly state so the first hourly cell is never taken for a repeat of
	 * the last render. Only the "tds" provider is rendered; it also shows the provider logo, which
	 * opens the link field in a browser when tapped.
	 */
	public void readforecast(){		
		imagec = "-";		
		hourc = "-";
		if (wsource.equals("tds")){
			credits = "Powered by Dark Sky";
			link = "https://darksky.net/poweredby/";	
			readforecasttds();
			iconView = (ImageView) findViewById(R.id.imageView2);
	        iconView.setImageResource(R.drawable.darkskylogo_d);
	        iconView.setOnClickListener(new View.OnClickListener() {        		 
	            public void onClick(View v) {
        				Intent oIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        				startActivity(oIntent);        					
        			}	            
	        			});
		}		
	}
	/**
	 * Renders the newest cached response for locid, provider and unit: header, current conditions,
	 * day cards, optional hourly strip and alerts, then asks the widget to update. Any exception
	 * from the outer block, such as a missing "currently", "hourly" or "daily" object, shows the
	 * errorp toast. setlastupdate still runs afterwards.
	 */
	public void readforecasttds(){
        SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
		Cursor c1 = db.rawQuery("SELECT * FROM table_forecast where locid=? and provider=? and unit=? ORDER BY id DESC",
				new String[]{locid,wsource,unit});
		// Without a cached row nothing is drawn and a fetch is started instead.
		if (!c1.moveToFirst()) {
			arefresh();
		} else {
			// Runs the city lookup for the current latlon before building the header, so city and
			// country come from the lookup when one succeeds.
			gpstoloc0();
			ltext = fgreen+city+", "+country;
			ltext = ltext+"</font><br><small><small>"+fgrey+latlon;
			TextView t1 = (TextView) findViewById(R.id.textView1);
			t1.setText(new SpannableString(Html.fromHtml(ltext)));
			try {
				// table_forecast columns used: 1 holds the insert time in milliseconds, 3 the raw
				// JSON response.
				lr = c1.getLong(1);				
			    response = c1.getString(3);			   
			    JSONObject jObj = new JSONObject(response);
			    JSONObject jcurrently = jObj.getJSONObject("currently");
			    JSONObject jhour = jObj.getJSONObject("hourly");	
			    JSONObject jdata = jObj.getJSONObject("daily");
			    long tempc;
			    long clouds;
			    long cprecip;
			    JSONArray jArr = null;
			    JSONObject jday0 = null;
			    // The headline summary comes from the hourly block, not from currently.
			    String cap = formats(jhour.getString("summary")); 
			    // Fractions become whole percentages, e.g. a cloudCover of 0.437 gives 44.
			    clouds = Math.round(jcurrently.getDouble("cloudCover")*100);
			    tempc = Math.round(jcurrently.getDouble("temperature"));
			    long templ = Math.round(jcurrently.getDouble("apparentTemperature"));			    
			    jArr = jdata.getJSONArray("data");
		        jday0 = jArr.getJSONObject(0);
			    // Each alert opens its own dialog; the times are epoch seconds multiplied by 1000,
			    // and a missing description or uri only leaves the dialog without its second
			    // button.
			    if (showalert) {
					try {					
						JSONArray jalerts = jObj.getJSONArray("alerts");
						for (int i=0; i<jalerts.length(); i++){
							JSONObject jArr0 = jalerts.getJSONObject(i);
							String s = jArr0.getString("title");
							String time = new java.text.SimpleDateFormat("yyyy-MMM-dd "+tformat)
							   	  .format(new java.util.Date (jArr0.getLong("time")*1000));
							s = s+"<br><br>"+getResources().getString(R.string.walert_1)+"<br>"+time;
							String expires = new java.text.SimpleDateFormat("yyyy-MMM-dd "+tformat)
								  	  .format(new java.util.Date (jArr0.getLong("expires")*1000));
							s = s+"<br><br>"+getResources().getString(R.string.walert_2)+"<br>"+expires;
							String d = "";
							try {
								d = jArr0.getString("description");
								d = d+"<br><br>"+jArr0.getString("uri");							  
							} catch(Exception e) {}
							walerttds(s,d);
						}
					} catch(Exception e){}
			    }
			    try {
				    JSONObject jGeo = jObj.getJSONObject("flags");
				    // The flags object is kept as text in loctext; missing flags are ignored.
				    loctext = jGeo.toString();
			    } catch(Exception e) {}
			    // Today's values come from the first entry of the daily data; sunrise and sunset
			    // are epoch seconds.
			    long tempm = Math.round(jday0.getDouble("temperatureMin"));
				long tempx = Math.round(jday0.getDouble("temperatureMax"));
				long sunrl = Math.round(jday0.getDouble("sunriseTime"));
		        java.util.Date sunrd = new java.util.Date(sunrl*1000);
		        java.text.DateFormat sdfrise = new java.text.SimpleDateFormat(tformat);
		        String sunrises0 = sdfrise.format(sunrd);
				long sunsl = Math.round(jday0.getDouble("sunsetTime"));
		        java.util.Date sunsd = new java.util.Date(sunsl*1000);
		        java.text.DateFormat sdfset = new java.text.SimpleDateFormat(tformat);
		        String sunsets0 = sdfset.format(sunsd);
				long timenow = System.currentTimeMillis() / 1000;
				// Moves the current time back one day at a time until it is at most a day past
				// sunrise, so an older cached forecast is still compared against today's clock.
				// Example: sunrise at 1000 and now at 174300 steps to 87900 and then to 1500,
				// which lies after sunrise.
				while (timenow>sunrl+86400){ timenow = timenow-86400;}				
				// Before sunrise or after sunset switches to the night palette; switchn must run
				// before the text below is built, because the font tags are read at build time.
				if ((timenow<sunrl || timenow>sunsl)){
				    nmode = true;
				    switchn();
				} else {
				   nmode = false;
				}
			    // The main icon is the hourly block's icon, replaced by "thunderstorm" when the
			    // summary mentions one, because the provider's icon set has no such key.
			    String icon = jhour.getString("icon");
			    if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
				iconView = (ImageView) findViewById(R.id.imageView1);
			    // Passing true lets nmode choose the night variant of the main image.
			    String fimage = getimagetds(icon,true, false);
			    setimage(fimage);
			    // Runs before the current-conditions text is built, because in night mode it may
			    // change fblue and other tags used below.
			    setbackground(fimage);			    			  
			    Spannable wordtoSpan = new SpannableString(Html.fromHtml(fblue+tempc+"°"));
			    TextView t2 = (TextView) findViewById(R.id.textView2);
			    t2.setText(wordtoSpan);
			    TextView t5 = (TextView) findViewById(R.id.textView5);
			    t5.setText("");		    			   
			    String wind = getResources().getString(R.string.wind);			    
			    String windspeed = jcurrently.getString("windSpeed");
			    String winddir = "";
			    try {			    			    	
			    	// windBearing is optional; without it the direction stays empty.
			    	winddir = getwinddir(jcurrently.getDouble("windBearing"));
			    } catch(Exception e) { }			    
			    // Wind speed is shown as sent; only the unit label follows the metric preference.
			    String windunit = "mph";
			    if (metric) {
			    	windunit = "m/s";
			    }
			    wind = wind+" "+windspeed+" "+windunit;
			    long humidity = Math.round(jcurrently.getDouble("humidity")*100);
			    cprecip = Math.round(jcurrently.getDouble("precipProbability")*100);			    
			    Spannable wordtoSpan1 = new SpannableString(Html.fromHtml(fblue+cap+"</font>"));
			    TextView t6 = (TextView) findViewById(R.id.textView6);
			    t6.setText(wordtoSpan1);			   	
			    TextView t3 = (TextView) findViewById(R.id.textView3);
			    TextView t8 = (TextView) findViewById(R.id.textView8);			    
			   	HorizontalScrollView h0 = (HorizontalScrollView) findViewById(R.id.scrollView0);
			    // showf 0 hides the hourly strip and puts feels-like, clouds, wind, precipitation,
			    // pressure and humidity into the two text views; showf 1 shows the strip, clears
			    // its cells and leaves those views nearly empty.
			    if (showf == 0) {
				    h0.setVisibility(View.GONE);
					Spannable wordtoSpan2 = new SpannableString(Html.fromHtml(fblue+"<small>"+getResources().getString(R.string.feelslike)+" "+templ+" °</font><br>"+fgrey+getResources().getString(R.string.clouds)+" "+clouds+" %<br>" +
							" "+wind+" "+winddir));
					t3.setText(wordtoSpan2);
					long pressure = Math.round(jcurrently.getDouble("pressure"));
					Spannable wordtoSpan3 = new SpannableString(Html.fromHtml("<small>"+fblue+getResources().getString(R.string.cprecip)+" "+cprecip+" %&nbsp;</font><br>"+fgrey+
							getResources().getString(R.string.pressure)+" "+pressure+" hPa<br>"+getResources().getString(R.string.humidity)+" "+humidity+" %"));
					t8.setText(wordtoSpan3);	
			    } else {
				    h0.setVisibility(View.VISIBLE);
				   
				    clearscrollview();
				    t3.setText("\n\n");
				    t8.setText("");
			    }
			    Spannable wordtoSpan5 = new SpannableString(Html.fromHtml(""));
			    // Current time in epoch seconds, compared against day and hour timestamps below.
			    long timed = System.currentTimeMillis() / 1000;
			    int hourIndex = 0;
		        long dtimed;
		        // timeOffset stays 0 here, so adding it leaves the timestamps unchanged.
		        int timeOffset = 0;
				// Day cards use the short weekday pattern "E"; this local hides the format field
				// until the hourly part sets its own pattern.
				String format = "E";
		    	TextView t1a;
			    TextView t2a;
			    TextView t3a;
			    TextView t4a;
			    TextView t5a;
			    TextView t6a;
			    TextView t7a;
			    TextView t8a;
			    TextView t1b;
			    TextView t2b;
			    TextView t3b;
			    TextView t4b;
			    TextView t5b;
			    TextView t6b;
			    TextView t7b;
			    TextView t8b;
			    TextView t1c;
			    TextView t2c;
			    TextView t3c;
			    TextView t4c;
			    TextView t5c;
			    TextView t6c;
			    TextView t7c;
			    TextView t8c;
			    TextView t1d;
			    TextView t2d;
			    TextView t3d;
			    TextView t4d;
			    TextView t5d;
			    TextView t6d;
			    TextView t7d;
			    TextView t8d;
			    t1a = (TextView) findViewById(R.id.textView1a);
			    t1b = (TextView) findViewById(R.id.textView1b);
			    t1c = (TextView) findViewById(R.id.textView1c);
			    t1d = (TextView) findViewById(R.id.textView1d);
			    t2a = (TextView) findViewById(R.id.textView2a);
			    t3a = (TextView) findViewById(R.id.textView3a);
			    t4a = (TextView) findViewById(R.id.textView4a);
			    t5a = (TextView) findViewById(R.id.textView5a);
			    t6a = (TextView) findViewById(R.id.textView6a);
			    t7a = (TextView) findViewById(R.id.textView7a);
			    t8a = (TextView) findViewById(R.id.textView8a);
			    t2b = (TextView) findViewById(R.id.textView2b);
			    t3b = (TextView) findViewById(R.id.textView3b);
			    t4b = (TextView) findViewById(R.id.textView4b);
			    t5b = (TextView) findViewById(R.id.textView5b);
			    t6b = (TextView) findViewById(R.id.textView6b);
			    t7b = (TextView) findViewById(R.id.textView7b);
			    t8b = (TextView) findViewById(R.id.textView8b);
			    t2c = (TextView) findViewById(R.id.textView2c);
			    t3c = (TextView) findViewById(R.id.textView3c);
			    t4c = (TextView) findViewById(R.id.textView4c);
			    t5c = (TextView) findViewById(R.id.textView5c);
			    t6c = (TextView) findViewById(R.id.textView6c);
			    t7c = (TextView) findViewById(R.id.textView7c);
			    t8c = (TextView) findViewById(R.id.textView8c);
			    t2d = (TextView) findViewById(R.id.textView2d);
			    t3d = (TextView) findViewById(R.id.textView3d);
			    t4d = (TextView) findViewById(R.id.textView4d);
			    t5d = (TextView) findViewById(R.id.textView5d);
			    t6d = (TextView) findViewById(R.id.textView6d);
			    t7d = (TextView) findViewById(R.id.textView7d);
			    t8d = (TextView) findViewById(R.id.textView8d);			    
				// Every day slot is cleared first and the first one shows the no-data text, so
				// slots that get no data below stay empty.
				t1a.setText(new SpannableString(Html.fromHtml(fgrey+getResources().getString(R.string.nodata_h))));
				t1b.setText("");
				t1c.setText("");
				t1d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView1a);
			    iconView.setImageResource(R.drawable.i1px);
				t2a.setText("");			    
				t2b.setText("");
				t2c.setText("");
				t2d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView2a);
			    iconView.setImageResource(R.drawable.i1px);
				t3a.setText("");				
				t3b.setText("");
				t3c.setText("");
				t3d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView3a);
			    iconView.setImageResource(R.drawable.i1px);
				t4a.setText("");				    
				t4b.setText("");
				t4c.setText("");
				t4d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView4a);
			    iconView.setImageResource(R.drawable.i1px);
				t5a.setText("");				
				t5b.setText("");
				t5c.setText("");
				t5d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView5a);
			    iconView.setImageResource(R.drawable.i1px);
				t6a.setText("");			    
				t6b.setText("");
				t6c.setText("");
				t6d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView6a);
			    iconView.setImageResource(R.drawable.i1px);
				t7a.setText("");				    
				t7b.setText("");
				t7c.setText("");
				t7d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView7a);
			    iconView.setImageResource(R.drawable.i1px);
				t8a.setText("");				    
				t8b.setText("");
				t8c.setText("");
				t8d.setText("");
				iconView = (ImageView) findViewById(R.id.imageView8a);
			    iconView.setImageResource(R.drawable.i1px);	
			    // Formats the day's timestamp as yyyyMMdd and parses it back, which yields local
			    // midnight of that day in epoch seconds.
			    DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			    String ldate0 = formatter.format(Double.valueOf(jday0.getDouble("time")*1000));
		        long ldate = formatter.parse(ldate0).getTime() / 1000;
		        int i = 0;
		        // skip days that are already over
				while (ldate+86400<timed && i < 7) {		       
		        i++;
		        jday0 = jArr.getJSONObject(i);
		        ldate0 = formatter.format(Double.valueOf(jday0.getDouble("time")*1000));
		        ldate = formatter.parse(ldate0).getTime() / 1000;
				}
				try {
					// The first card is drawn only if that day is still running and fewer than
					// four days were skipped, or fewer than seven when showf is 1.
					if (ldate+86400>timed && (i<4 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan1a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t1a.setText(wordtoSpan1a);
				        cap = formats(jday0.getString("summary")); 
					    cprecip = Math.round(jday0.getDouble("precipProbability")*100);
					    icon = jday0.getString("icon");
					    if (cap.toLowerCase().contains("thunderstorm")) {
					    	icon = "thunderstorm";
					    }
					    tempm = Math.round(jday0.getDouble("temperatureMin"));
						tempx = Math.round(jday0.getDouble("temperatureMax"));
						Spannable wordtoSpan1b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
					    t1b.setText(wordtoSpan1b);
						Spannable wordtoSpan1c = new SpannableString(Html.fromHtml(small+fgrey+cap));
					    t1c.setText(wordtoSpan1c);
						clouds = Math.round(jday0.getDouble("cloudCover")*100);
					    Spannable wordtoSpan1d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
					    t1d.setText(wordtoSpan1d);
					    iconView = (ImageView) findViewById(R.id.imageView1a);
					    // ldate is local midnight, which normally lies outside today's sunrise to
					    // sunset, so the first card's icon usually follows nmode.
					    if ((ldate-timeOffset)<=sunsl && (ldate-timeOffset)>=sunrl) {
					    	setimage(getimagetds(icon,false, false));
					    } else {
					    	setimage(getimagetds(icon,true, false));
					    }			        
					}
		        } catch(Exception e) {}
				try {
			        // Cards 2 to 7 take daily entries i+1 to i+6 in their raw form; each has its
			        // own try, so a missing entry leaves its card blank without stopping the rest.
			        // They always use day icons.
			        jday0 = jArr.getJSONObject(i+1);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
 				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
 				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan2a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t2a.setText(wordtoSpan2a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan2b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t2b.setText(wordtoSpan2b);
					Spannable wordtoSpan2c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t2c.setText(wordtoSpan2c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan2d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t2d.setText(wordtoSpan2d);
				    iconView = (ImageView) findViewById(R.id.imageView2a);
				    setimage(getimagetds(icon,false, false));
				    }
		      } catch(Exception e) {}
				try {
			        jday0 = jArr.getJSONObject(i+2);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
 				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
 				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan3a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t3a.setText(wordtoSpan3a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan3b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t3b.setText(wordtoSpan3b);
					Spannable wordtoSpan3c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t3c.setText(wordtoSpan3c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan3d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t3d.setText(wordtoSpan3d);
				    iconView = (ImageView) findViewById(R.id.imageView3a);
				    setimage(getimagetds(icon,false, false));
			        }
		      } catch(Exception e) {}
				try {
			        jday0 = jArr.getJSONObject(i+3);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
 				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
 				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan4a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t4a.setText(wordtoSpan4a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan4b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t4b.setText(wordtoSpan4b);
					Spannable wordtoSpan4c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t4c.setText(wordtoSpan4c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan4d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t4d.setText(wordtoSpan4d);
				    iconView = (ImageView) findViewById(R.id.imageView4a);
				    setimage(getimagetds(icon,false, false));
			        }
		      } catch(Exception e) {}
				try {
			        jday0 = jArr.getJSONObject(i+4);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
  				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
  				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan5a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t5a.setText(wordtoSpan5a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan5b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t5b.setText(wordtoSpan5b);
					Spannable wordtoSpan5c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t5c.setText(wordtoSpan5c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan5d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t5d.setText(wordtoSpan5d);
				    iconView = (ImageView) findViewById(R.id.imageView5a);
				    setimage(getimagetds(icon,false, false));
			        }
		      } catch(Exception e) {}
				try {
			        jday0 = jArr.getJSONObject(i+5);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
 				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
 				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan6a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t6a.setText(wordtoSpan6a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan6b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t6b.setText(wordtoSpan6b);
					Spannable wordtoSpan6c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t6c.setText(wordtoSpan6c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan6d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t6d.setText(wordtoSpan6d);
				    iconView = (ImageView) findViewById(R.id.imageView6a);
				    setimage(getimagetds(icon,false, false));			        
			        }
		      } catch(Exception e) {}
				try {
			        jday0 = jArr.getJSONObject(i+6);
			        ldate = Math.round(jday0.getDouble("time")+timeOffset);
			        if (ldate+86400>timed && (i<5 || (showf == 1 && i<7))) {
				        java.util.Date datei = new java.util.Date(ldate*1000);
 				        java.text.DateFormat sdfi = new java.text.SimpleDateFormat(format);
 				        String fechai = sdfi.format(datei);
						Spannable wordtoSpan7a = new SpannableString(Html.fromHtml(fgrey+small+fechai));
					    t7a.setText(wordtoSpan7a);
		        cap = formats(jday0.getString("summary")); 
	  			cprecip = Math.round(jday0.getDouble("precipProbability")*100);
	  			icon = jday0.getString("icon");
	  			if (cap.toLowerCase().contains("thunderstorm")) {
			    	icon = "thunderstorm";
			    }
	  				tempm = Math.round(jday0.getDouble("temperatureMin"));
					tempx = Math.round(jday0.getDouble("temperatureMax"));
					Spannable wordtoSpan7b = new SpannableString(Html.fromHtml(fblue+tempx+"°<br>"+tempm+"°</font>"));
				    t7b.setText(wordtoSpan7b);
					Spannable wordtoSpan7c = new SpannableString(Html.fromHtml(small+fgrey+cap));
				    t7c.setText(wordtoSpan7c);
					clouds = Math.round(jday0.getDouble("cloudCover")*100);
				    Spannable wordtoSpan7d = new SpannableString(Html.fromHtml(small+small+fblue+getResources().getString(R.string.clouds)+" "+clouds+" %<br>"+getResources().getString(R.string.cprecipw)+" "+cprecip+" %"));
				    t7d.setText(wordtoSpan7d);
				    iconView = (ImageView) findViewById(R.id.imageView7a);
				    setimage(getimagetds(icon,false, false));
					}
	      } catch(Exception e) {}
				// Labelled so the hourly block can be left with break when its setup fails.
				hourly:
				if (showf == 1) {	
		    	hourIndex = 0;		
				jdata = jObj.getJSONObject("hourly");
			    jArr = jdata.getJSONArray("data");
		        jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    // skip hours that are already over
			    while (dtimed < timed && hourIndex < 24){		    	
			    	hourIndex++;
				    try {
				    	jday0 = jArr.getJSONObject(hourIndex);
				    	dtimed = Math.round(jday0.getDouble("time")+timeOffset);
				    	} catch(Exception e) {}
			    }
			    try {
			    timeOffset = 0;			    
			    // Picks the hour label pattern and suffix from tformat again, because the day
			    // cards used the "E" pattern.
			    if (tformat.contains("a")) {format = "ha";hourh="";} else {format = "HH";hourh="h";}
			    // The hourly day/night window starts at today's sunrise and sunset; sethourtds
			    // moves it as the hours pass into the next day.
			    sunslh = sunsl;
	            sunrlh = sunrl;
	            } catch(Exception e) { break hourly; }
				// Each of the 24 cells, textView11 to textView34, follows the same steps: the
				// three shared view fields are pointed at the cell first, because sethourtds
				// writes only through them.
				try {					    
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView11a);
			    hourTempView = (TextView) findViewById(R.id.textView11b);
			    iconView = (ImageView) findViewById(R.id.imageView11a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
				} catch(Exception e) {}
				// The index advances outside each try, so a failed cell still moves the next one
				// to the following hour.
				hourIndex++;
				try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView12a);
			    hourTempView = (TextView) findViewById(R.id.textView12b);
			    iconView = (ImageView) findViewById(R.id.imageView12a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView13a);
			    hourTempView = (TextView) findViewById(R.id.textView13b);
			    iconView = (ImageView) findViewById(R.id.imageView13a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView14a);
			    hourTempView = (TextView) findViewById(R.id.textView14b);
			    iconView = (ImageView) findViewById(R.id.imageView14a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView15a);
			    hourTempView = (TextView) findViewById(R.id.textView15b);
			    iconView = (ImageView) findViewById(R.id.imageView15a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView16a);
			    hourTempView = (TextView) findViewById(R.id.textView16b);
			    iconView = (ImageView) findViewById(R.id.imageView16a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView17a);
			    hourTempView = (TextView) findViewById(R.id.textView17b);
			    iconView = (ImageView) findViewById(R.id.imageView17a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView18a);
			    hourTempView = (TextView) findViewById(R.id.textView18b);
			    iconView = (ImageView) findViewById(R.id.imageView18a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView19a);
			    hourTempView = (TextView) findViewById(R.id.textView19b);
			    iconView = (ImageView) findViewById(R.id.imageView19a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView20a);
			    hourTempView = (TextView) findViewById(R.id.textView20b);
			    iconView = (ImageView) findViewById(R.id.imageView20a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView21a);
			    hourTempView = (TextView) findViewById(R.id.textView21b);
			    iconView = (ImageView) findViewById(R.id.imageView21a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView22a);
			    hourTempView = (TextView) findViewById(R.id.textView22b);
			    iconView = (ImageView) findViewById(R.id.imageView22a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView23a);
			    hourTempView = (TextView) findViewById(R.id.textView23b);
			    iconView = (ImageView) findViewById(R.id.imageView23a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView24a);
			    hourTempView = (TextView) findViewById(R.id.textView24b);
			    iconView = (ImageView) findViewById(R.id.imageView24a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView25a);
			    hourTempView = (TextView) findViewById(R.id.textView25b);
			    iconView = (ImageView) findViewById(R.id.imageView25a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView26a);
			    hourTempView = (TextView) findViewById(R.id.textView26b);
			    iconView = (ImageView) findViewById(R.id.imageView26a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView27a);
			    hourTempView = (TextView) findViewById(R.id.textView27b);
			    iconView = (ImageView) findViewById(R.id.imageView27a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView28a);
			    hourTempView = (TextView) findViewById(R.id.textView28b);
			    iconView = (ImageView) findViewById(R.id.imageView28a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView29a);
			    hourTempView = (TextView) findViewById(R.id.textView29b);
			    iconView = (ImageView) findViewById(R.id.imageView29a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView30a);
			    hourTempView = (TextView) findViewById(R.id.textView30b);
			    iconView = (ImageView) findViewById(R.id.imageView30a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView31a);
			    hourTempView = (TextView) findViewById(R.id.textView31b);
			    iconView = (ImageView) findViewById(R.id.imageView31a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView32a);
			    hourTempView = (TextView) findViewById(R.id.textView32b);
			    iconView = (ImageView) findViewById(R.id.imageView32a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView33a);
			    hourTempView = (TextView) findViewById(R.id.textView33b);
			    iconView = (ImageView) findViewById(R.id.imageView33a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			    hourIndex++;
			    try {
			    jday0 = jArr.getJSONObject(hourIndex);
			    dtimed = Math.round(jday0.getDouble("time")+timeOffset);
			    hourTimeView = (TextView) findViewById(R.id.textView34a);
			    hourTempView = (TextView) findViewById(R.id.textView34b);
			    iconView = (ImageView) findViewById(R.id.imageView34a);
			    sethourtds(dtimed,format,jday0.getString("summary"),jday0.getString("icon"),Math.round(jday0.getDouble("temperature")),timeOffset);
			    } catch(Exception e) {}			    			    			
			}
			// widget
			this.refreshWidget();
		    } catch(Exception e) {
		    	Toast.makeText(MainActivity.this, getResources().getString(R.string.errorp), Toast.LENGTH_LONG).show();
		    }
			// Runs after both success and a parse error, so the age line always reflects lr.
			setlastupdate();			  
		}
		c1.close();
		db.close();
	}
	/**
	 * Draws one hourly cell into hourTimeView, hourTempView and iconView. The label is the hour
	 * plus hourh, e.g. "14h" in 24-hour mode or "2PM" with the "ha" pattern. The icon is night
	 * when the hour lies outside the current sunrise to sunset window.
	 */
	public void sethourtds(long dtimed,String format,String summary, String icon,long temp,int timeOffset) {		
		java.util.Date datehour = new java.util.Date(dtimed*1000);
        java.text.DateFormat sdfh = new java.text.SimpleDateFormat(format);
        String fechah = sdfh.format(datehour);
        hourTimeView.setText(new SpannableString(Html.fromHtml(fgrey+"<small><small>"+fechah+hourh)));        
        String cap = formats(summary); 
		
        if (cap.toLowerCase().contains("thunderstorm")) {
	    	icon = "thunderstorm";
	    }
        // Once the hours run more than a day past sunrise, both window ends move forward 24 hours;
        // hours arrive in ascending order one apart, so one shift per call keeps up.
        if (dtimed > sunrlh+86400) {
        	sunslh = sunslh+86400;
        	sunrlh = sunrlh+86400;
        }
        // nm is passed as the force-night argument, so this check, not nmode, decides day or night
        // for the hourly icons.
        if ((dtimed-timeOffset)<=sunslh && (dtimed-timeOffset)>=sunrlh) {
        	nm = false;
        } else {
        	nm = true;
        }
		String image = getimagetds(icon,false,nm);
		// The background follows the real image before the placeholder swap below, so a repeated
		// cell keeps its colour band.
		setbackgroundh(image);
		// repeated hour with same icon and summary gets a placeholder image
		if (image.equals(imagec) && cap.equals(hourc)){
			image = "i304px";
		} else {
			imagec = image;
			hourc = "-";
		}
		setimage(image);
		// A summary equal to the previous cell's is shown as empty text, so only changes in the
		// summary are captioned.
		if (cap.equals(hourc)) {
			cap = "";
		} else {
			hourc = cap;
		}
		hourTempView.setText(new SpannableString(Html.fromHtml("<small>"+fblue+temp+"°<br><small>"+cap)));
	}
	/**
	 * Sets a translucent colour band behind the hourly icon from the code in the image name; "01"
	 * has separate day and night colours, and names without a known code get 0, which is fully
	 * transparent.
	 */
	public void setbackgroundh(String icon) {
		int background = 0;		
		if (icon.contains("01d")) {background = 0x6fffc23e;}
		else if (icon.contains("01n")) {background = 0x6fb5b5b5;}
		else if (icon.contains("02")) {background = 0x6f9c9c9c;}
		else if (icon.contains("03")) {background = 0x6f8c8c8c;}
		else if (icon.contains("04")) {background = 0x6f838383;}
		else if (icon.contains("05")) {background = 0x6f4697d4;}
		else if (icon.contains("06")) {background = 0x6f4697d4;}
		else if (icon.contains("07")) {background = 0x6f757575;}
		else if (icon.contains("08")) {background = 0x6f8fb9ff;}
		else if (icon.contains("09")) {background = 0x6f80b0ff;}
		else if (icon.contains("10")) {background = 0xe09c9c9c;}
    	iconView.setBackgroundColor(background);
	}
	/**
	 * Shows one alert in a dialog. When d is non-empty, a second button opens a new dialog with d
	 * as its text and an empty d, so that dialog has no further button.
	 */
	public void walerttds(String s, final String d) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setTitle(getResources().getString(R.string.walert));  
	    builder.setMessage(Html.fromHtml(s));
	    builder.setIcon(R.drawable.noweathera);
	    builder.setPositiveButton(getResources().getString(R.string.walert_3), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
	    if (d.length()>0){
	    final String d0 = d;
	    builder.setNegativeButton(getResources().getString(R.string.walert_4), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	walerttds(d0,"");
            }
        });
	    }
	    builder.show();
	}
	/**
	 * Handles a fetch result. Strings of 128 characters or fewer count as a failure and only
	 * update the age line. Otherwise old rows are purged, the response is stored with the current
	 * time, and readforecast renders it.
	 */
	public void getforecast(String s) {
		reloadView.setImageResource(R.drawable.i1px);
		if (s.length()>128){
			try {		
				SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);	    
				// Forecasts older than one day are deleted, and weather alerts older than three
				// days (the cutoff moved back two more days), e.g. with now = T the cutoffs are
				// T-86400000 and T-259200000 milliseconds.
				long ldate = System.currentTimeMillis()-86400000;
				ContentValues cv = new ContentValues();
				db.delete("table_forecast", "date<"+ldate, null);
				ldate = ldate-(86400000*2);
				db.delete("table_walert", "date<"+ldate, null);
				cv.put("locid",locid);
				cv.put("date",String.valueOf(System.currentTimeMillis()));
				cv.put("response",s);
				cv.put("provider",wsource);
				cv.put("unit",unit);
				db.insert("table_forecast", null, cv);
				// The location is saved to the _lastupdate preferences only for the provider set
				// in preferences and when the location was not picked from the drawer.
				if (wsource.equals(wsource0) && !mloc){
					// update config
					SharedPreferences uprefs = this.getSharedPreferences(
				    		this.getPackageName()+"_lastupdate", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = uprefs.edit();
						edit.remove("city");
						edit.remove("country");
				    	edit.remove("latlon");    	
				    	edit.putString("latlon",latlon);
				    	edit.remove("locid");    	
				    	edit.putString("locid",locid);
				    	edit.remove("unit");    	
				    	edit.putString("unit",unit);
				    	edit.remove("lastupdate");	    	
				    	edit.putString("lastupdate",String.valueOf(System.currentTimeMillis()));    	
				    	edit.commit();
				} 
		    // This uses the previous lr; readforecast reads the new row and calls setlastupdate
		    // again with the new time.
		    setlastupdate();
		    readforecast();
		} catch(Exception e){
			// fall back to the cached forecast
			SQLiteDatabase db = this.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
			Cursor c1 = db.rawQuery("SELECT * FROM table_forecast where locid=? and provider=? and unit=? ORDER BY id DESC",
					new String[]{locid,wsource,unit});
			if (!c1.moveToFirst()) {
				// No data
				return;
			} 
			lr = c1.getLong(1);
			setlastupdate();
			if (mrefresh) {
				Toast.makeText(this, getResources().getString(R.string.erefresh), Toast.LENGTH_SHORT).show();
			}						
		}
		} else { 
			setlastupdate();
			if (mrefresh) {
				Toast.makeText(this, getResources().getString(R.string.erefresh), Toast.LENGTH_SHORT).show();
			}
		};
		// The manual-refresh flag applies to a single fetch and is cleared once the result has
		// been handled.
		mrefresh = false;
	}
	/**
	 * Maps a bearing in degrees to a 16-point compass name; each check overrides the last, so the
	 * highest threshold passed wins. Example: 200 passes 191.25 but not 213.75 and gives "SSW";
	 * 350 passes 348.75 and gives "N" again; a negative bearing gives an empty string.
	 */
	public String getwinddir(double wd) {
		//winddir
		String winddir = "";
		if (wd>=0){winddir = "N";    	
	    	} 
	    	if (wd>11.25){winddir = "NNE";    	
	    	} 
	    	if (wd>33.75){winddir = "NE";    	
	    	} 
	    	if (wd>56.25){winddir = "ENE";    	
	    	} 
	    	if (wd>78.75){winddir = "E";    	
	    	} 
	    	if (wd>101.25){winddir = "ESE";    	
	    	} 
	    	if (wd>123.75){winddir = "SE";    	
	    	} 
	    	if (wd>146.25){winddir = "SSE";    	
	    	} 
	    	if (wd>168.75){winddir = "S";    	
	    	} 
	    	if (wd>191.25){winddir = "SSW";    	
	    	} 
	    	if (wd>213.75){winddir = "SW";    	
	    	} 
	    	if (wd>236.25){winddir = "WSW";    	
	    	} 
	    	if (wd>258.75){winddir = "W";    	
	    	} 
	    	if (wd>281.25){winddir = "WNW";    	
	    	} 
	    	if (wd>303.75){winddir = "NW";    	
	    	} 
	    	if (wd>326.25){winddir = "NNW";    	
	    	}
	    	if (wd>348.75){winddir = "N"; }
		    return winddir;
	}
	/**
	 * Picks the full-screen background from the code in the image name; the checks have no else,
	 * so the last match wins, and "01d" or "na" keep the 1-pixel image. In night mode, backgrounds
	 * x02 and x03 also replace font tags, which affects only text built after this call.
	 */
	public void setbackground(String icon) {
		int background = R.drawable.i1px;
			if (icon.contains("01n")) {background = R.drawable.x01;}
			if (icon.contains("02")) {background = R.drawable.x02;}
	    	if (icon.contains("03")) {background = R.drawable.x03;}
	    	if (icon.contains("04")) {background = R.drawable.x03;}
	    	if (icon.contains("05")) {background = R.drawable.x05;}
	    	if (icon.contains("06")) {background = R.drawable.x05;}
	    	if (icon.contains("07")) {background = R.drawable.x07;}
	    	if (icon.contains("08")) {background = R.drawable.x08;}	
	    	if (icon.contains("09")) {background = R.drawable.x09;}
	    	if (icon.contains("10")) {background = R.drawable.x10;}	
	    	if (nmode) {
	    		if (background == R.drawable.x02) {fblue="<font color=#66baff>";}
	    		if (background == R.drawable.x03) {
	    			fblue="<font color=#005280>";
	    			fgreen="<font color=#30b885>";
	    	        fgrey="<font color=#dfdfdf>";
	    	        fgreyd="<font color=#6f6f6f>";
	    		}
	    	}
	    	ImageView backgroundView = (ImageView) findViewById(R.id.imageView0);
	    	backgroundView.setImageResource(background);
	}
	/**
	 * Resolves a drawable name such as "y06d" to its resource id in this package and sets it on
	 * iconView; getIdentifier returns 0 for an unknown name.
	 */
	public void setimage(String k) {
				iconView.setImageResource(getResources().getIdentifier(k, "drawable", getPackageName()));
	}

	/**
	 * Builds a drawable name from iconset, a two-digit condition code and "d" or "n". Night
	 * applies when nmode and nm are both true, or whenever nmo is true. Example: iconset "y", key
	 * "rain", nmode and nm true gives "y06n". Unknown keys return "noweather" without a prefix or
	 * suffix.
	 */
	public String getimagetds(String k, boolean nm, boolean nmo) {
		String daynight = "d";
		if ((nmode && nm) || nmo) {
			daynight = "n";
		}
		String icon = "na";
			// Clear day and clear night both map to 01, so the d/n suffix rather than the key
			// decides which image is used.
			if(k.equals("clear-day") || k.equals("clear-night")) { icon = "01";} 
			else if(k.equals("rain")) { icon = "06";} 
			else if(k.equals("snow")) { icon = "07";} 
			else if(k.equals("sleet")) { icon = "09";} 
			else if(k.equals("wind")) { icon = "03";} 
			else if(k.equals("fog")) { icon = "10";} 
			else if(k.equals("cloudy")) { icon = "04";} 
			else if(k.equals("partly-cloudy-day")) { icon = "02";}
			else if(k.equals("partly-cloudy-night")) { icon = "02";} 
			else if(k.equals("thunderstorm")) { icon = "08";} 
			else return "noweather";
			return iconset+icon+daynight;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Relaunches the activity with its original intent, so onCreate and reload run from scratch
	 * with any new preferences or license data.
	 */
	public void restart(){		
    	Intent intent = getIntent();
        finish();
        startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request codes 3 and 2 restart on success and close the app otherwise, so the first-run
	    // screen must return RESULT_OK to continue.
	    if(requestCode == 3) {	        
	        if (resultCode == RESULT_OK){
	        	restart();
	        } else {
	        	finish();
	        }
	    }
	    if(requestCode == 2) {	        
	        if (resultCode == RESULT_OK){
	        	restart();
	        } else {
	        	finish();
	        }
	    }
	    // Location and settings screens use request code 1: RESULT_OK restarts the activity,
	    // anything else just reloads.
	    if(requestCode == 1) {
	        if(resultCode == RESULT_OK){      
	        	restart();
	        } else {
	        	reload();
	        }
	    }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the click first, so the app icon opens and closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) { return true; }
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, 1);
			return true;
		} 
		if (id == R.id.action_locations) {
			Intent intent = new Intent(this, SetLocation.class);
			startActivityForResult(intent, 1);
			return true;
		} 
		if (id == R.id.action_about) {
			Intent intent = new Intent(this, ShowAbout.class);
			intent.putExtra("LIC","");
	        startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);	
	}
	/**
	 * Great-circle distance from latlon to the given point by the spherical law of cosines, with
	 * degrees converted to radians by dividing by pk. The angle is scaled by 6366 for kilometres
	 * or 3955.649 for miles and rounded, so the same point gives "0 km". A missing or badly formed
	 * latlon returns the localized "unknown" text.
	 */
	public String gps2m(double lat_b, double lng_b) {
	  try{
		  double pk = 57.295779507424825;
		  String[] ll = latlon.split(",");
		  // Float.valueOf parses the stored coordinates at float precision before they are widened
		  // to double.
		  double a1 = Float.valueOf(ll[0]) / pk;
		  double a2 = Float.valueOf(ll[1]) / pk;
		  double b1 = lat_b / pk;
		  double b2 = lng_b / pk;
		  double t1 = Math.cos(a1)*Math.cos(a2)*Math.cos(b1)*Math.cos(b2);
		  double t2 = Math.cos(a1)*Math.sin(a2)*Math.cos(b1)*Math.sin(b2);
		  double t3 = Math.sin(a1)*Math.sin(b1);
		  double tt = Math.acos(t1 + t2 + t3);
		  long distance;
		  String dunit;
		  if (metric) {
			  distance = Math.round(6366*tt);
			  dunit = " km";
		  } else {
			  distance = Math.round(3955.649009782868*tt);
			  dunit = " mi.";
		  }
		  return distance+dunit;
	  } catch(Exception e) {
		  return getResources().getString(R.string.unknown);
	  }
	}
	/**
	 * Sends ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets, so
	 * each instance redraws.
	 */
	public void refreshWidget(){
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
		ComponentName widgetName = new ComponentName(getApplication(), WidgetProvider.class);
		int[] ids = widgetManager.getAppWidgetIds(widgetName);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}
	/**
	 * Blanks all 24 hourly cells (textView11a/b to textView34a/b) and sets their icons to the
	 * 1-pixel image; the locals are reused for each group of cells.
	 */
	public void clearscrollview(){
			TextView t2a;
		    TextView t3a;
		    TextView t4a;
		    TextView t5a;
		    TextView t6a;
		    TextView t7a;
		    TextView t8a;
		    TextView t9a;		    
		    TextView t10a;
		    TextView t11a;
		    TextView t12a;
		    TextView t13a;
		    TextView t14a;
		    TextView t15a;
		    TextView t16a;
		    TextView t17a;
		    TextView t18a;
		    TextView t19a;
		    TextView t20a;
		    TextView t21a;
		    t2a = (TextView) findViewById(R.id.textView11a);
			t2a.setText("");
			t3a = (TextView) findViewById(R.id.textView11b);
			t3a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView11a);
		    iconView.setImageResource(R.drawable.i1px);
			t4a = (TextView) findViewById(R.id.textView12a);
			t4a.setText("");
			t5a = (TextView) findViewById(R.id.textView12b);
			t5a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView12a);
		    iconView.setImageResource(R.drawable.i1px);
			t6a = (TextView) findViewById(R.id.textView13a);
			t6a.setText("");
			t7a = (TextView) findViewById(R.id.textView13b);
			t7a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView13a);
		    iconView.setImageResource(R.drawable.i1px);
			t8a = (TextView) findViewById(R.id.textView14a);
			t8a.setText("");
			t9a = (TextView) findViewById(R.id.textView14b);
			t9a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView14a);
		    iconView.setImageResource(R.drawable.i1px);			
			t10a = (TextView) findViewById(R.id.textView15a);
			t10a.setText("");
			t11a = (TextView) findViewById(R.id.textView15b);
			t11a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView15a);
		    iconView.setImageResource(R.drawable.i1px);
			t12a = (TextView) findViewById(R.id.textView16a);
			t12a.setText("");
			t13a = (TextView) findViewById(R.id.textView16b);
			t13a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView16a);
		    iconView.setImageResource(R.drawable.i1px);
			t14a = (TextView) findViewById(R.id.textView17a);
			t14a.setText("");
			t15a = (TextView) findViewById(R.id.textView17b);
			t15a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView17a);
		    iconView.setImageResource(R.drawable.i1px);
			t16a = (TextView) findViewById(R.id.textView18a);
			t16a.setText("");
			t17a = (TextView) findViewById(R.id.textView18b);
			t17a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView18a);
		    iconView.setImageResource(R.drawable.i1px);
			t18a = (TextView) findViewById(R.id.textView19a);
			t18a.setText("");
			t19a = (TextView) findViewById(R.id.textView19b);
			t19a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView19a);
		    iconView.setImageResource(R.drawable.i1px);
			t20a = (TextView) findViewById(R.id.textView20a);
			t20a.setText("");
			t21a = (TextView) findViewById(R.id.textView20b);
			t21a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView20a);
		    iconView.setImageResource(R.drawable.i1px);
		    t2a = (TextView) findViewById(R.id.textView21a);
			t2a.setText("");
			t3a = (TextView) findViewById(R.id.textView21b);
			t3a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView21a);
		    iconView.setImageResource(R.drawable.i1px);
			t4a = (TextView) findViewById(R.id.textView22a);
			t4a.setText("");
			t5a = (TextView) findViewById(R.id.textView22b);
			t5a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView22a);
		    iconView.setImageResource(R.drawable.i1px);
			t6a = (TextView) findViewById(R.id.textView23a);
			t6a.setText("");
			t7a = (TextView) findViewById(R.id.textView23b);
			t7a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView23a);
		    iconView.setImageResource(R.drawable.i1px);
			t8a = (TextView) findViewById(R.id.textView24a);
			t8a.setText("");
			t9a = (TextView) findViewById(R.id.textView24b);
			t9a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView24a);
		    iconView.setImageResource(R.drawable.i1px);			
			t10a = (TextView) findViewById(R.id.textView25a);
			t10a.setText("");
			t11a = (TextView) findViewById(R.id.textView25b);
			t11a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView25a);
		    iconView.setImageResource(R.drawable.i1px);
			t12a = (TextView) findViewById(R.id.textView26a);
			t12a.setText("");
			t13a = (TextView) findViewById(R.id.textView26b);
			t13a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView26a);
		    iconView.setImageResource(R.drawable.i1px);
			t14a = (TextView) findViewById(R.id.textView27a);
			t14a.setText("");
			t15a = (TextView) findViewById(R.id.textView27b);
			t15a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView27a);
		    iconView.setImageResource(R.drawable.i1px);
			t16a = (TextView) findViewById(R.id.textView28a);
			t16a.setText("");
			t17a = (TextView) findViewById(R.id.textView28b);
			t17a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView28a);
		    iconView.setImageResource(R.drawable.i1px);
			t18a = (TextView) findViewById(R.id.textView29a);
			t18a.setText("");
			t19a = (TextView) findViewById(R.id.textView29b);
			t19a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView29a);
		    iconView.setImageResource(R.drawable.i1px);
			t20a = (TextView) findViewById(R.id.textView30a);
			t20a.setText("");
			t21a = (TextView) findViewById(R.id.textView30b);
			t21a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView30a);
		    iconView.setImageResource(R.drawable.i1px);
		    t2a = (TextView) findViewById(R.id.textView31a);
			t2a.setText("");
			t3a = (TextView) findViewById(R.id.textView31b);
			t3a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView31a);
		    iconView.setImageResource(R.drawable.i1px);
			t4a = (TextView) findViewById(R.id.textView32a);
			t4a.setText("");
			t5a = (TextView) findViewById(R.id.textView32b);
			t5a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView32a);
		    iconView.setImageResource(R.drawable.i1px);
			t6a = (TextView) findViewById(R.id.textView33a);
			t6a.setText("");
			t7a = (TextView) findViewById(R.id.textView33b);
			t7a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView33a);
		    iconView.setImageResource(R.drawable.i1px);
			t8a = (TextView) findViewById(R.id.textView34a);
			t8a.setText("");
			t9a = (TextView) findViewById(R.id.textView34b);
			t9a.setText("");
			iconView = (ImageView) findViewById(R.id.imageView34a);
		    iconView.setImageResource(R.drawable.i1px);			
		}
	
		/**
		 * Binds mDrawerMenu to the drawer list and creates a new ActionBarDrawerToggle on each
		 * call; the header view is added only on the first call, since adding it again would put
		 * another header above the list.
		 */
		public void setdrawer() {
			mTitle = mDrawerTitle = getTitle();
	        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        mDrawerList = (ListView) findViewById(R.id.left_drawer);
	        if (!mdrawerheader) {
	        	mDrawerList.addHeaderView(getLayoutInflater().inflate(R.layout.drawer_list_header, null));
	        }
	        mdrawerheader = true;
	        // Set the adapter for the list view
	        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
	                R.layout.drawer_list_item, mDrawerMenu));
	        // Set the list's click listener
	        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	        // Enable ActionBar app icon to behave as action to toggle nav drawer
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setHomeButtonEnabled(true);
	        // ActionBarDrawerToggle ties together the the proper interactions
	        // between the sliding drawer and the action bar app icon
	        mDrawerToggle = new ActionBarDrawerToggle(
	                this,                  /* host Activity */
	                mDrawerLayout,         /* DrawerLayout object */
	                R.drawable.ab_menu,  /* nav drawer image to replace 'Up' caret */
	                R.string.ok,  /* "open drawer" description for accessibility */
	                R.string.cancel  /* "close drawer" description for accessibility */
	                ) {
	            public void onDrawerClosed(View view) {
	                getActionBar().setTitle(mTitle);
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }
	            public void onDrawerOpened(View drawerView) {
	                getActionBar().setTitle(mDrawerTitle);
	                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
	            }
	        };
	        mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
		private class DrawerItemClickListener implements ListView.OnItemClickListener {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            selectItem(position);
	        }
	    }
		/**
		 * Position 0 is the header and does nothing; 1 opens SetLocation; the Settings and About
		 * positions come from locinfo; any other position is a location at index position-2 of
		 * idarray. Example: with three locations, positions 2, 3 and 4 are locations, 5 is
		 * Settings and 6 is About.
		 */
		private void selectItem(int position) {
			mDrawerLayout.closeDrawer(mDrawerList);
			if (position != 0) {
		        if (position == 1) {
		        	Intent intent = new Intent(this, SetLocation.class);
		        	startActivityForResult(intent, 1);
		        } else if (position == menusettingspos) {
		        	Intent intent = new Intent(this, SettingsActivity.class);
		        	startActivityForResult(intent, 1);
		        } else if (position == menuaboutpos) {
		        	Intent intent = new Intent(this, ShowAbout.class);
		        	intent.putExtra("LIC","");
			        startActivity(intent);
		        } else {
		        	// Choosing a location sets mloc, so reload loads that row, and getforecast
		        	// then leaves the _lastupdate preferences unchanged.
		        	mlocid = idarray.get(position-2);
		        	mloc = true;
				    setdrawer();
				    reload();
		        }
			}
		}
		@Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        // Sync the toggle state after onRestoreInstanceState has occurred.
	        mDrawerToggle.syncState();
	    }
    public void showhint(){}
    /**
     * Called by md5sum when hashing fails; it shows the license error and closes the activity.
     */
    public void lcheckfailed(){
		Toast.makeText(MainActivity.this, getResources().getString(R.string.ilic), Toast.LENGTH_LONG).show();
		finish();
	}
    /**
     * Non-cancellable license dialog: one button opens the in-app purchase, one only dismisses,
     * and one opens help, which returns to this dialog.
     */
    public void enterlic() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.iap))
		.setMessage(getResources().getString(R.string.iap0))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.iap1), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	startiap();
		    }
		}).setNegativeButton(getResources().getString(R.string.iap2), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).setNeutralButton(getResources().getString(R.string.iap15), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	help();
		    }
		}).setIcon(R.drawable.ic_launcher).show(); 		
    }
    /**
     * Opens PlayIap with request code 7; onActivityResult has no branch for that code.
     */
    public void startiap(){
		Intent myIntA = new Intent(MainActivity.this,PlayIap.class);
	    MainActivity.this.startActivityForResult(myIntA,7);
	}
    /**
     * Shows the help text with devid; both buttons reopen the license dialog, and the second first
     * opens an email to support.
     */
    public void help() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.iap))
		.setMessage(getResources().getString(R.string.iap12) + "\n\n" +
				getResources().getString(R.string.showlic0) + "\n" + devid + "\n")
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			    	enterlic();
		    }
		}).setNegativeButton(getResources().getString(R.string.iap13), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	email();
		    	enterlic();
		    }
		}).setIcon(R.drawable.ic_launcher).show(); 		
    }
  /**
   * Opens an email chooser addressed to the support address from resources, with devid in the
   * subject; if no email app can handle it, a toast is shown instead of an error.
   */
  public void email() {		
		Intent email = null;
		try {
			email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", getResources().getString(R.string.email), null));
			
			email.putExtra(Intent.EXTRA_EMAIL, getResources()
					.getString(R.string.email));
			email.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.iap14) + " " + devid);
			email.putExtra(Intent.EXTRA_TEXT, "");
			MainActivity.this.startActivity(Intent.createChooser(email,
					getResources().getString(R.string.support2)));
		} catch (Exception e) {
			Toast.makeText(MainActivity.this,
					getResources().getString(R.string.support3),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Returns the MD5 of d's UTF-8 bytes as 32 lowercase hex characters, two per byte with a
	 * leading zero where needed, e.g. byte 0x0a becomes "0a". On failure it calls lcheckfailed and
	 * returns "FAILED".
	 */
	public String md5sum(String d) {
		String md5 = "FAILED";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	        byte[] digest = messageDigest.digest(d.getBytes("UTF-8"));
	        StringBuilder hexString = new StringBuilder(digest.length * 2);
	        for (byte b : digest) {
	          // Masking with 0xFF turns negative bytes into 0 to 255 before hex conversion, e.g.
	          // byte -1 becomes 255 and prints as "ff".
	          int i = b & 0xFF;
	          if (i < 0x10) hexString.append('0');
	          hexString.append(Integer.toHexString(i));
	        }
	        md5 = hexString.toString();
		}catch (NoSuchAlgorithmException e) { lcheckfailed();
		}catch (UnsupportedEncodingException e) { lcheckfailed();
		}
		return md5;
	}
}
