/*
 * Refreshes a stored weather forecast in the background. onStart reads the last update time and
 * saved coordinates from a private preferences file, picks a minimum refresh interval, and starts
 * ReqForecast once that interval has passed. ReqForecast downloads on a worker thread, then on the
 * main thread stores the response in the local SQLite database, records the new update time and
 * broadcasts a widget update. Short or failed responses are retried through WaitFor for up to five
 * attempts in all, and the fields latlon, unit and wsource, set in onStart, carry the request
 * across retries.
 */
package com.velvotia.weather;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class RequestService extends Service {
	/**
	 * Holds the service itself so the inner task can build the widget Intent.
	 */
	Context contextg;
	/**
	 * Counts failed downloads, and nothing here resets it, so the cap of five covers every retry
	 * of one service instance.
	 */
	int tries=0;
	String latlon, unit, wsource;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		contextg=this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences uprefs = getSharedPreferences(getPackageName() + "_lastupdate", Context.MODE_PRIVATE);
		// The update time is kept as a string of epoch milliseconds, and the default "0" makes the
		// first run always count as overdue.
		long lr=Long.valueOf(uprefs.getString("lastupdate","0"));
		// "0" marks that no location is saved, and the check below then skips the request.
		latlon=uprefs.getString("latlon","0");
		// The interval is in minutes, so the default of 360 is six hours.
		int interval=360;
		SharedPreferences lprefs = getSharedPreferences(getPackageName() + "_license", Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
		String devid, devlic, devlic0;
		// devid is the first 10 hex characters of the MD5 of the device's Android ID, uppercased.
		devid=md5sum(Settings.Secure.getString(getContentResolver(), "android_id")).substring(0, 10).toUpperCase();
		// keep only the decimal digits of the hash, padded to 10 characters
		devlic=md5sum("weather"+devid+devid).replace("a","").replace("b","").replace("c","").replace("d","").replace("e","").replace("f","");
		// The digits left after removing a to f are cut to 10, and a shorter result, say 7 digits,
		// gets three '0' characters from the loop below.
		devlic=devlic.substring(0, Math.min(10, devlic.length()));
		while (devlic.length() < 10) devlic=devlic + "0";
		devlic0=lprefs.getString("devlic","0000000");
		// A stored value equal to the derived code, or to its MD5, lowers the interval to 60
		// minutes.
		if ((devlic0.equals(devlic)) || (devlic0.equals(md5sum(devlic)))) interval=60;
		// Elapsed minutes use integer division, and the comparison is strict: 365 minutes against
		// 360 sends a request, exactly 360 does not.
		if ((((System.currentTimeMillis()-lr)/1000L)/60L)>interval && !latlon.equals("0")){
			unit="metric";
			// The "unit" preference defaults to true, which means metric.
			if (!prefs.getBoolean("unit", true)) unit="imperial";
			wsource=prefs.getString("wsource", "tds");
			ReqForecast rf = new ReqForecast();
			// Parameters are positional, and doInBackground reads them by index: coordinates,
			// unit, source, language.
			rf.execute(latlon,unit,wsource,Locale.getDefault().getLanguage());
		}else{
			stopSelf();
		}
	}

public class ReqForecast extends AsyncTask<String, String, String> {
	    @Override
	    protected String doInBackground(String... uri) {
	    String responseString = "";
			// Only the source "tds" downloads anything, and any other value returns an empty
			// string, which onPostExecute treats as a failure.
			boolean is_tds = uri[2].equals("tds");
			try {
			    if(is_tds)
			    {
				    String enc="gnrrsqggivemfvgcoiesbtmnjeegfgtr";
				    String dec="";
				    // dec is built from enc one character at a time: codes above 107 first drop by
				    // 58, then each drops by a counter that cycles 1 to 5. The result becomes a
				    // path segment of the request URL.
				    int z, k = 1;
				    for (int i = 0; i < enc.length(); i++) {
				    	z=enc.charAt(i);
				    	if (z> 107) z=z-58;
				    	z=z-k;
				    	dec=dec+Character.toString ((char)z);
				    	k++;
				    	if (k>5) k=1;
				    }
				    String lang="en";
				    // The language falls back to "en" unless the device language is one of the
				    // listed codes.
				    if (uri[3].equals("ar") || uri[3].equals("az") || uri[3].equals("be") || uri[3].equals("bg") || uri[3].equals("bs") || uri[3].equals("ca") || uri[3].equals("cs") || uri[3].equals("de") || uri[3].equals("el") || uri[3].equals("en") || uri[3].equals("es") || uri[3].equals("et") || uri[3].equals("fr") || uri[3].equals("hr") || uri[3].equals("hu") || uri[3].equals("id") || uri[3].equals("it") || uri[3].equals("is") || uri[3].equals("ka") || uri[3].equals("kw") || uri[3].equals("nb") || uri[3].equals("nl") || uri[3].equals("pl") || uri[3].equals("pt") || uri[3].equals("ru") || uri[3].equals("sk") || uri[3].equals("sl") || uri[3].equals("sr") || uri[3].equals("sv") || uri[3].equals("tet") || uri[3].equals("tr") || uri[3].equals("uk") || uri[3].equals("x-pig-latin") || uri[3].equals("zh") || uri[3].equals("zh-tw")) lang=uri[3];
				    URL url;
				    // Metric requests add units=si, and other units leave that parameter out.
				    if (uri[1].equals("metric")) url = new URL("https://api.darksky.net/forecast/"+dec+"/"+uri[0]+"?exclude=minutely&lang="+lang+"&units=si");
				    else url = new URL("https://api.darksky.net/forecast/"+dec+"/"+uri[0]+"?exclude=minutely&lang="+lang);
				    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				    urlConnection.setRequestMethod("GET");
				    urlConnection.setReadTimeout(10000); //10 sec
				    urlConnection.connect();
				    //read data sent from server
					BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				    StringBuilder sb = new StringBuilder();
				    String line;
				    while ((line = r.readLine()) != null) sb.append(line + "\n");
				    responseString=sb.toString();
			    }
			} catch (IOException ex) {
			}catch (Exception ex) {
			}
			// Any exception leaves the result empty, since responseString is assigned only after
			// the whole body has been read.
			return responseString;
	    }
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // Responses of 128 characters or fewer count as failures and go to the retry branch.
	        if (result.length()>128){
	        	try
	        	{
	        		final SQLiteDatabase db = openOrCreateDatabase("dbWeather", Context.MODE_PRIVATE, null);
	        		// ldate starts as now minus one day, in milliseconds.
	        		long ldate=System.currentTimeMillis()-86400000l;
					SharedPreferences uprefs = getSharedPreferences(getPackageName() + "_lastupdate", Context.MODE_PRIVATE);
					String locid = uprefs.getString("locid","0");
					// The row's unit comes from this preference, not from the unit field used to
					// build the request.
					String unit = uprefs.getString("unit","metric");
					SharedPreferences.Editor edit = uprefs.edit();
					edit.remove("lastupdate");
					edit.putString("lastupdate", String.valueOf(System.currentTimeMillis()));
					edit.commit();
	        		ContentValues cv= new ContentValues();
	        		// Forecast rows older than one day are deleted, then the cutoff moves back two
	        		// more days, so weather alerts are kept for three days.
	        		db.delete("table_forecast","date<"+ldate,null);
	        		ldate=ldate-86400000l*2;
	        		db.delete("table_walert","date<"+ldate,null);
	        		cv.put("locid", locid);
	        		cv.put("date", String.valueOf(System.currentTimeMillis()));
	        		cv.put("response", result);
	        		cv.put("provider", wsource);
	        		cv.put("unit", unit);
	        		// Each successful download adds one row.
	        		db.insert("table_forecast",null,cv);
	        		db.close();
					Intent intenta = new Intent(contextg, WidgetProvider.class);
					intenta.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					// The broadcast carries the IDs of every placed WidgetProvider widget, so all
					// of them refresh.
					int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
					intenta.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					sendBroadcast(intenta);
					stopSelf();
	        	} catch (Exception e) {
	        		// A storage failure stops the service without retrying.
	        		stopSelf();
	        	}
	        }else{
	        	tries++;
	        	// The fifth failure stops the service: tries reaches 5 there, so there are at most
	        	// five downloads in all.
	        	if (tries<5){
		    		WaitFor wf = new WaitFor();
		    		wf.execute();
	        	}else{
	    			stopSelf();
	        	}
	        }
	    }
	}

/**
 * Waits about 10.1 seconds off the main thread, then starts a new ReqForecast with the same
 * latlon, unit and wsource.
 */
public class WaitFor extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
		SystemClock.sleep(10100);
		return null;
      }
    
    @Override
    protected void onPostExecute(String result) {
		ReqForecast rf = new ReqForecast();
		rf.execute(latlon,unit,wsource,Locale.getDefault().getLanguage());
    }
}

	/**
	 * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes of d, or "FAILED" if hashing
	 * throws.
	 */
	public String md5sum(String d) {
		String md5="FAILED";
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(d.getBytes("UTF-8"));
			final StringBuilder md5hash = new StringBuilder(bytes.length * 2);
			for (byte aByte : bytes) {
				int byteInt = aByte & 0xff;
				// Pads single-digit bytes, so 0x0a becomes "0a", not "a".
				if (byteInt < 0x10) {
					md5hash.append('0');
				}
				md5hash.append(Integer.toHexString(byteInt));
			}
			md5=md5hash.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		return md5;
	}
}
