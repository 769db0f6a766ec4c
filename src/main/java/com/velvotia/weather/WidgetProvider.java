/*
 * Builds the home-screen weather widget from forecast JSON that the app has already stored in its
 * local database. onUpdate reads the user's preferences and picks a layout. It loads the newest
 * saved location, then calls readforecasttds to fill the shared instance fields (temperatures,
 * icon names, weekday labels, night flag) from the newest matching forecast row. It then turns
 * those fields into text and drawables and pushes the result to every instance of the widget.
 * readforecasttds must run after remoteViews exists and before any text is set, because at night
 * it calls switchn, which swaps the layout and the font-colour strings that the later steps use.
 * onEnabled and onDisabled keep the "widget" preference in step with whether any widget exists,
 * and onUpdate checks that preference first.
 */
package com.velvotia.weather;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WidgetProvider extends AppWidgetProvider {

	RemoteViews remoteViews;
	Context contextg;
	/**
	 * nmode is set to true by readforecasttds when the current time is outside the stored sunrise
	 * to sunset span, and getimagetds and setbackground read it afterwards.
	 */
	boolean nmode = false, nmoded0 = true, nmode0 = false, nmode1 = true, nmode2=false, nmode3=false, nmode4=false;
	int wcode, wcode0, wcode1, wcode2, wcode3, wcode4, nhour;
	String locid, loc, latlon, format, tformat, link, icon, icond0, icond1, icond2, icond3, icond4, iconf;
	ImageView i1;
	String credits;
	String unit, tempx0, tempx1, tempx2, tempx3, tempx4;
	long tempx, tempm, templ, tempc;
	String fday, fday0, fday1, fday2, fday3, fday4, fcd, fcd1, fcd2, fcd3, fcd4;
	String fblue, fgreen, fgrey, fgreyd, iconset, wind, precip, humiditys, cap, devlic;
	long pressure;
	boolean metric = false, wtrans, showalert;
	NotificationManager notificationManager;
	String wsource;
	/**
	 * lr holds column 1 of the forecast row, and setlastupdate formats it as a millisecond
	 * timestamp.
	 */
	long exp, now, clouds, cprecip, lr, humidity;

	// Method is called to update the widget
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		contextg = context;
		
SharedPreferences licpref = context.getSharedPreferences("com.velvotia.weather_license", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
devlic = licpref.getString("devlic", "0000000");

		SharedPreferences wsettings = PreferenceManager.getDefaultSharedPreferences(context);
		// The widget is drawn only while this flag is true, which onEnabled sets and onDisabled
		// clears; otherwise onUpdate does nothing.
		boolean widlive = wsettings.getBoolean("widget", false);
		if (widlive) {
		metric = wsettings.getBoolean("unit", true);
        if (metric) unit="metric"; else unit="imperial";
    
    	boolean twcd = wsettings.getBoolean("tformat", true);
	    // tformat drives the last-update label; with the 24-hour setting it yields "14:05", and
	    // otherwise "2:05 PM".
	    if (twcd) {tformat = "HH:mm"; format = "HH:mm";} else {tformat = "h:mm a"; format = "h a";}
		
        iconset=wsettings.getString("icons", "y");
        loc = contextg.getResources().getString(R.string.locunknown);
        
		notificationManager = (NotificationManager) contextg.getSystemService(Context.NOTIFICATION_SERVICE);
		// Alert notifications use their index in the alerts array as their id, so this clears the
		// one posted for the first alert on an earlier run.
		notificationManager.cancel(0);
		wtrans = wsettings.getBoolean("wtrans", false);
		showalert = wsettings.getBoolean("walerts", false);
		wsource=wsettings.getString("wsource", "tds");
		// The blue layout is the default; a new RemoteViews carries no click handlers, so each
		// clickable view is wired here and wired again whenever the layout is replaced.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_blue);
    
	    remoteViews.setOnClickPendingIntent(R.id.imageView1, buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.textView1, buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.textView2, buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.imageViewd0, buildOpenPendingIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.textViewl, buildOpenPendingIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.textViewc, buildCreditsPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.imageViewd1, buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.imageViewd2, buildOpenPendingIntent(context));

        fblue = "<font color=#e3f3ff>"; fgreen = "<font color=#33ffaa>"; fgrey = "<font color=#f0f0f0>";
        fgreyd = "<font color=#e0e0e0>";

		// The transparent layout replaces the blue one, so every click handler is set again on the
		// new object.
		if (wtrans) {
	        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_t);
		    remoteViews.setOnClickPendingIntent(R.id.imageView1, buildOpenPendingIntent(context));
		    remoteViews.setOnClickPendingIntent(R.id.textView1, buildOpenPendingIntent(context));
		    remoteViews.setOnClickPendingIntent(R.id.textView2, buildOpenPendingIntent(context));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd0, buildOpenPendingIntent(context));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd1, buildOpenPendingIntent(context));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd2, buildOpenPendingIntent(context));
	        remoteViews.setOnClickPendingIntent(R.id.textViewl, buildOpenPendingIntent(context));
	        remoteViews.setOnClickPendingIntent(R.id.textViewc, buildCreditsPendingIntent(context));
		} 
		
	    // Rows come newest first by id, so only the most recently added location is used.
	    String selectLoc = "SELECT * FROM table_locations ORDER BY id DESC";
	    SQLiteDatabase dbLoc = context.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
		Cursor cLoc = dbLoc.rawQuery(selectLoc, null);
		
	    if (cLoc.moveToFirst()) 
	    {
	    	locid = cLoc.getString(1);
	    	loc = cLoc.getString(2);
	    	
	    	// Locations saved from GPS have "gps" in column 3, and that value is not appended to
	    	// the name.
	    	if (!cLoc.getString(3).equals("gps")) {
	    	loc = loc + ", " + cLoc.getString(3);
	    	}
	    	latlon = cLoc.getString(4);
	    }
	    cLoc.close();
	    dbLoc.close();
	    
	    // Only this forecast source is rendered; for any other source the widget keeps whatever it
	    // showed before.
	    if (wsource.equals("tds")) {

		// Any exception, such as a missing JSON field or an unknown drawable, skips
		// pushWidgetUpdate, so the widget is left unchanged rather than half drawn.
		try {
    	credits = "Powered by Dark Sky";
    	link = "https://darksky.net/poweredby/";
		readforecasttds();
		
		SharedPreferences lastpref = context.getSharedPreferences("com.velvotia.weather_lastupdate", Context.MODE_PRIVATE);
		// The location label is replaced with the city and country stored at the last update, so
		// the database name read above is overwritten.
		loc = lastpref.getString("city", "") + ", " + lastpref.getString("country", "");
		
		// The current icon comes from the hourly summary icon and may take the night variant; for
		// example "rain" at night with icon set "y" gives "y06n".
		String fimage = getimagetds(icon, true);
		// getIdentifier returns 0 when no drawable has that name.
		remoteViews.setImageViewResource(R.id.imageView1, context.getResources().getIdentifier(fimage, "drawable", context.getPackageName()));
		// The transparent layout has no background image, so the condition background is set only
		// on the opaque layouts.
		if (wtrans == false) setbackground(fimage);
		
		Spannable wordtoSpan = new SpannableString(Html.fromHtml(fblue + tempc + "°"));
	    remoteViews.setTextViewText(R.id.textView1, wordtoSpan);
		
		Spannable wordtoSpan1 = new SpannableString(Html.fromHtml("<small>" + fgrey + cap));
		// The hourly summary text appears only when the "wdesc" preference is on; otherwise the
		// view is blanked so earlier text does not remain.
		if (wsettings.getBoolean("wdesc", false)) {
	    remoteViews.setTextViewText(R.id.textView2, wordtoSpan1);
		} else {remoteViews.setTextViewText(R.id.textView2, "");}

	    Spannable wordtoSpan2 = new SpannableString(Html.fromHtml(fgrey + "<small><small>" + credits));
	    remoteViews.setTextViewText(R.id.textViewc, wordtoSpan2);
	    
        // The last-update label follows the same rule under the "lupdate" preference.
        if (wsettings.getBoolean("lupdate", false)) {
        	setlastupdate();
        } else { remoteViews.setTextViewText(R.id.textViewl, ""); }
	    
	    //Forecast 1
	    Spannable wordtoSpan3 = new SpannableString(Html.fromHtml("<small>" + fgrey + fday0));
	    remoteViews.setTextViewText(R.id.textViewd0, wordtoSpan3);
	    Spannable wordtoSpan4 = new SpannableString(Html.fromHtml("<small>" + fblue + tempx0));
	    remoteViews.setTextViewText(R.id.textViewt0, wordtoSpan4);
	    // Only the first forecast day passes true and can show a night icon; the next two days
	    // always use the day variant.
	    String iin = getimagetds(icond0, true);
	    remoteViews.setImageViewResource(R.id.imageViewd0, context.getResources().getIdentifier(iin, "drawable", context.getPackageName()));
	    
	    //Forecast 2
	    Spannable wordtoSpan5 = new SpannableString(Html.fromHtml("<small>" + fgrey + fday1));
	    remoteViews.setTextViewText(R.id.textViewd1, wordtoSpan5);
	    Spannable wordtoSpan6 = new SpannableString(Html.fromHtml("<small>" + fblue + tempx1));
	    remoteViews.setTextViewText(R.id.textViewt1, wordtoSpan6);
	    iin = getimagetds(icond1, false);
	    remoteViews.setImageViewResource(R.id.imageViewd1, context.getResources().getIdentifier(iin, "drawable", context.getPackageName()));

	    //Forecast 3
	    Spannable wordtoSpan7 = new SpannableString(Html.fromHtml("<small>" + fgrey + fday2));
	    remoteViews.setTextViewText(R.id.textViewd2, wordtoSpan7);
	    Spannable wordtoSpan8 = new SpannableString(Html.fromHtml("<small>" + fblue + tempx2));
	    remoteViews.setTextViewText(R.id.textViewt2, wordtoSpan8);
	    iin = getimagetds(icond2, false);
	    remoteViews.setImageViewResource(R.id.imageViewd2, context.getResources().getIdentifier(iin, "drawable", context.getPackageName()));
	    
        // This pushes the views built above, which may be the dark layout that switchn created
        // inside readforecasttds.
        pushWidgetUpdate(context, remoteViews);

			}catch(Exception e) {}

		 }
	
	}
	}
	
	// Listen for button clicks
	public static PendingIntent buildOpenPendingIntent(Context context) {
        // Each call builds a new PendingIntent, but FLAG_UPDATE_CURRENT with the same action and
        // request code makes them all resolve to one shared broadcast.
        Intent intent = new Intent();
        intent.setAction("com.velvotia.weather.intent.action.OPEN");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	public static PendingIntent buildCreditsPendingIntent(Context context) {
        Intent intent = new Intent();
        // The action differs from the open intent, so this PendingIntent stays distinct even
        // though both use request code 0.
        intent.setAction("com.velvotia.weather.intent.action.OPENC");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {

	    // Updating by ComponentName applies the same views to every instance of this provider, not
	    // only to the ids passed to onUpdate.
	    ComponentName myWidget = new ComponentName(context, WidgetProvider.class);
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    manager.updateAppWidget(myWidget, remoteViews);

	}
	
	/**
	 * Night mode keeps the transparent layout when that is chosen and only swaps the font colours;
	 * otherwise it switches to the dark layout and must attach every click handler again.
	 */
	public void switchn() {
		if (!wtrans) {
		remoteViews = new RemoteViews(contextg.getPackageName(), R.layout.widget_layout_2_dark); }
	    
	       remoteViews.setOnClickPendingIntent(R.id.imageView1, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.textView1, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.textView2, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.textViewc, buildCreditsPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd0, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd1, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.imageViewd2, buildOpenPendingIntent(contextg));
		    remoteViews.setOnClickPendingIntent(R.id.textViewl, buildOpenPendingIntent(contextg));
			fblue = "<font color=#00a5ff>"; fgreen = "<font color=#30b885>"; fgrey = "<font color=#c0c0c0>";
			fgreyd = "<font color=#6f6f6f>";
	}
	
	/**
	 * Maps an icon name to a background drawable by substring. The checks run in order and a later
	 * match overwrites an earlier one. For example "y06d" contains "06" and gives "w05", while
	 * "y01d" and "noweather" match nothing and keep "i1px". Only "01n" picks a clear background,
	 * so clear daytime stays on "i1px".
	 */
	public void setbackground(String iconCode) {
        String b = "i1px";
        if (iconCode.contains("01n")) { b = "w01"; }
        if (iconCode.contains("02")) { b = "w02"; }
        if (iconCode.contains("03")) { b = "w03"; }
        if (iconCode.contains("04")) { b = "w03"; }
        if (iconCode.contains("05")) { b = "w05"; }
        if (iconCode.contains("06")) { b = "w05"; }
        if (iconCode.contains("07")) { b = "w07"; }
        if (iconCode.contains("08")) { b = "w08"; }
        if (iconCode.contains("09")) { b = "w09"; }
        if (iconCode.contains("10")) { b = "w10"; }
        // At night over the "w03" background, the text colours are replaced again, which overrides
        // the ones set by switchn.
        if (nmode && b.contains("03")) { fblue = "<font color=#005280>"; fgreen = "<font color=#30b885>";
        fgrey = "<font color=#dfdfdf>"; fgreyd = "<font color=#6f6f6f>"; }
        
		remoteViews.setImageViewResource(R.id.imageView0, contextg.getResources().getIdentifier(b, "drawable", contextg.getPackageName()));
	}

	/**
	 * Fills the forecast fields from the newest stored row for the current location, provider and
	 * unit. Any parsing error stops the work at that point, and fields not yet assigned keep their
	 * previous values.
	 */
	public void readforecasttds() {
		
    	SQLiteDatabase db = contextg.openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
		Cursor c1 = db.rawQuery("SELECT * FROM table_forecast where locid=? and provider=? and unit=? ORDER BY id DESC",
				new String[] { String.valueOf(locid), String.valueOf(wsource), String.valueOf(unit) });
		if (c1.moveToFirst()) {
			try {
		String r = c1.getString(3);
		lr = c1.getLong(1);
		
		JSONObject jObj = new JSONObject(r);
        JSONObject jcurrently  = jObj.getJSONObject("currently");
        JSONObject jhour  = jObj.getJSONObject("hourly");
        JSONObject jdata  = jObj.getJSONObject("daily");
        
        // Each alert becomes its own notification with its array index as the id; a forecast
        // without "alerts" throws, and that exception is caught here without affecting the rest of
        // the parse.
        if (showalert) {
        	try {
        JSONArray jalerts  = jObj.getJSONArray("alerts");
        for (int i = 0; i < jalerts.length(); i++) {
            JSONObject jArr0 = jalerts.getJSONObject(i);
            showalerttds(i, contextg.getResources().getString(R.string.walert), jArr0.getString("title"));
        	}
        	} catch (Exception e) { }
        } 
        
		// formats keeps only the first clause of the summary and capitalises it; an empty summary
		// makes substring throw, which the outer catch absorbs.
		cap = formats(jhour.getString("summary"));
        icon = jhour.getString("icon");
        
        // Fractions from 0 to 1 become whole percentages, for example 0.374 becomes 37.
        clouds = Math.round(jcurrently.getDouble("cloudCover") * 100);
        cprecip = Math.round(jcurrently.getDouble("precipProbability") * 100);
        humidity = Math.round(jcurrently.getDouble("humidity") * 100);
        
            JSONArray jArr = jdata.getJSONArray("data");
            JSONObject jday0 = jArr.getJSONObject(0);
            
            // Day or Night Mode         
            long sunrl = Math.round(jday0.getDouble("sunriseTime"));
            long sunsl = Math.round(jday0.getDouble("sunsetTime"));
            
            long now = System.currentTimeMillis()/1000l;
            while (now > sunrl + 86400l) now = now - 86400l;
            
            if (now >= sunrl && now <= sunsl) {} else {nmode=true; switchn();}
            
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        	// Formatting the first day's time as yyyyMMdd and parsing it back gives local midnight
        	// of that day in seconds, which is the base for the day offset below.
        	String ldate0 = formatter.format(jday0.getDouble("time") * 1000);
        	long dtime = formatter.parse(ldate0).getTime()/1000l;
        	now = System.currentTimeMillis()/1000l;
        	int o = 0;

        	// Skip the days of the stored forecast that have already passed
        	if (now > dtime + 86400l) { o = 1; }
        	if (now > dtime + 86400l + 86400l) { o=2; }
        	if (now > dtime + 86400l + 86400l + 86400l) { o=3; }
        	if (now > dtime + 86400l + 86400l + 86400l + 86400l) { o=4; }
        	jday0 = jArr.getJSONObject(o);      
        	
        	// fday is built from the first stored day, not from the day chosen by the offset.
        	Date date = new Date(dtime*1000);
        	SimpleDateFormat daydate = new SimpleDateFormat("E");
            fday = daydate.format(date);
        	
        	tempc = Math.round(jcurrently.getDouble("temperature"));
        	tempm = Math.round(jday0.getDouble("temperatureMin"));
    		tempx = Math.round(jday0.getDouble("temperatureMax"));
            iconf = jday0.getString("icon");
            
            //Day 0
            jday0 = jArr.getJSONObject(o+0);
            Date date0 = new Date(Math.round(jday0.getDouble("time"))*1000);
            SimpleDateFormat daydate0 = new SimpleDateFormat("E");
            fday0 = daydate0.format(date0);
            // The label is "max°/min°" with rounded values, so 21.6 and 12.4 give "22°/12°".
            tempx0 = Math.round(jday0.getDouble("temperatureMax")) + "°/" + Math.round(jday0.getDouble("temperatureMin")) + "°";
            icond0 = jday0.getString("icon");
            
            //Day 1
            jday0 = jArr.getJSONObject(o+1);
            Date date1 = new Date(Math.round(jday0.getDouble("time"))*1000);
            SimpleDateFormat daydate1 = new SimpleDateFormat("E");
            fday1 = daydate1.format(date1);
            tempx1 = Math.round(jday0.getDouble("temperatureMax")) + "°/" + Math.round(jday0.getDouble("temperatureMin")) + "°";
            icond1 = jday0.getString("icon");
            
            //Day 2
            jday0 = jArr.getJSONObject(o+2);
            Date date2 = new Date(Math.round(jday0.getDouble("time"))*1000);
            SimpleDateFormat daydate2 = new SimpleDateFormat("E");
            fday2 = daydate2.format(date2);
            tempx2 = Math.round(jday0.getDouble("temperatureMax")) + "°/" + Math.round(jday0.getDouble("temperatureMin")) + "°";
            icond2 = jday0.getString("icon");

            //Day 3
            jday0 = jArr.getJSONObject(o+3);
            Date date3 = new Date(Math.round(jday0.getDouble("time"))*1000);
            SimpleDateFormat daydate3 = new SimpleDateFormat("E");
            fday3 = daydate3.format(date3);
            tempx3 = Math.round(jday0.getDouble("temperatureMax")) + "°/" + Math.round(jday0.getDouble("temperatureMin")) + "°";
            icond3 = jday0.getString("icon");

            //Day 4
            jday0 = jArr.getJSONObject(o+4);
            Date date4 = new Date(Math.round(jday0.getDouble("time"))*1000);
            SimpleDateFormat daydate4 = new SimpleDateFormat("E");
            fday4 = daydate4.format(date4);
            tempx4 = Math.round(jday0.getDouble("temperatureMax")) + "°/" + Math.round(jday0.getDouble("temperatureMin")) + "°";
            icond4 = jday0.getString("icon");      
        
	        }catch(Exception e) {}
		}
		c1.close();
		db.close();
	}
	
	/**
	 * Posts one alert that opens MainActivity when tapped and dismisses itself. The same alertId
	 * replaces an earlier notification with that id.
	 */
	public void showalerttds(int alertId, String title, String etext) {
		Intent intent1 = new Intent(contextg, MainActivity.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pIntent = PendingIntent.getActivity(contextg, 0, intent1, 0);

		Notification noti;
		// Before Jelly Bean the builder has no build(), so getNotification is used there instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		   noti = new Notification.Builder(contextg)
		        .setContentTitle(title)
		        .setContentText(etext).setSmallIcon(R.drawable.noweathera)
		        .setContentIntent(pIntent)
		        .setTicker(etext)
		        .getNotification();
		} else {
		   noti = new Notification.Builder(contextg)
		        .setContentTitle(title)
		        .setContentText(etext).setSmallIcon(R.drawable.noweathera)
		        .setContentIntent(pIntent)
		        .setTicker(etext)
		        .build();
		}
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(alertId, noti);
	}
	
    /**
     * Removes periods, keeps the text before the first comma, then capitalises the first letter
     * and lowercases the rest; "Light Rain, later." becomes "Light rain".
     */
    public String formats(String text) {
        text = text.replace(".", "");
        String[] sh = text.split(",");
        text = sh[0];
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; an empty string throws.
     */
    public String formato(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Same trimming as formats, without changing case.
     */
    public String formatsh(String text) {
        text = text.replace(".", "");
        String[] sh = text.split(",");
        text = sh[0];
        return text;
    }

    /**
     * Turns a forecast icon name into a drawable name of the form icon set + two-digit code + "d"
     * or "n". Names not listed return "noweather". Both clear names share one code, and both
     * partly-cloudy names share another.
     */
    public String getimagetds(String str, boolean ishour) {
    	String daynight = "d";
    	if (nmode && ishour) { daynight = "n"; }
		String code = "01";
		if (str.equals("clear-day") || str.equals("clear-night")) { code = "01";
		} else if (str.equals("rain")) { code = "06";
		} else if (str.equals("snow")) { code = "07";
		} else if (str.equals("sleet")) { code = "09";
		} else if (str.equals("wind")) { code = "03";
		} else if (str.equals("fog")) { code = "10";
		} else if (str.equals("cloudy")) { code = "04";
		} else if (str.equals("partly-cloudy-day") || str.equals("partly-cloudy-night")) { code = "02";
		} else if (str.equals("thunderstorm")) { code = "08";
		} else {return "noweather"; }
		
        return iconset + code + daynight;
    }

    public void setlastupdate() {
		Spannable wordtoSpan;
		DateFormat formatter = new SimpleDateFormat("MMdd");
		
		// Only month and day are compared, so the year is ignored. The same day gives just the
		// time, for example "14:05", and any other day adds the weekday, for example "Tue 14:05".
		if (formatter.format(lr).equals(formatter.format(System.currentTimeMillis()))) {
		wordtoSpan = new SpannableString(Html.fromHtml(fgrey + "<small><small>" + new SimpleDateFormat(tformat).format(lr)));

		} else {
		wordtoSpan = new SpannableString(Html.fromHtml(fgrey + "<small><small>" + new SimpleDateFormat("EEE " + tformat).format(lr)));
		}
		
		 remoteViews.setTextViewText(R.id.textViewl, wordtoSpan);
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or "FAILED" if the digest or
	 * encoding is unavailable.
	 */
	public String md5sum(String input){
        String md5 = "FAILED";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte b : array) {
                int v = b & 0xFF;
                // Pads single-digit bytes so each byte gives two characters; 0x0a becomes "0a",
                // not "a".
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {}
          catch (UnsupportedEncodingException e) {}
        return md5;
    }
	
	@Override
	public void onEnabled(Context context) {
		// Runs when the first widget instance is added and sets the flag that onUpdate requires;
		// commit writes it synchronously before the first update reads it.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove("widget");
		edit.putBoolean("widget", true);
		edit.commit();
	}
	
	@Override
	public void onDisabled(Context context) {
		// Runs when the last widget instance is removed, so later update broadcasts skip all
		// rendering.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove("widget");
		edit.putBoolean("widget", false);
		edit.commit();
	}

}
