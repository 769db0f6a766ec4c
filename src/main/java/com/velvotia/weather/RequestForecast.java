/*
 * Fetches a forecast in the background and hands the raw response text to a MainActivity. The
 * caller passes a location path segment, a unit system, a mode flag and a language code, in that
 * order. Only the "tds" mode makes a request; any other mode returns an empty string. Any failure
 * in the request also gives an empty string, so the activity's getforecast must handle an empty
 * result.
 */
package com.velvotia.weather;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestForecast extends AsyncTask<String, String, String> {

    /**
     * Kept so onPostExecute can pass the result back to the screen that started the task.
     */
    private MainActivity activity;

    public RequestForecast(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
    	HttpURLConnection c = null;
        String response = "";
        // params[2] is read outside the try, so fewer than three arguments throws here instead of
        // returning empty.
        if (params[2].equals("tds")){
        	try {
        			String e = "gnrrsqggivemfvgcoiesbtmnjeegfgtr";
      	      String et = "";
      	      // The shift starts at 1, rises by one per character and wraps from 5 back to 1, so
      	      // the i-th character loses (i mod 5) + 1 after any 58-point reduction.
      	      int sn = 1;
      	      // Shift each character back to decode the stored string
     	      for (int i=0; i < e.length(); i++){
      		          int ci = e.charAt(i);
      		          if (ci > 107)
      		          {
      			          ci = ci - 58;
      		          }
      		          ci = ci - sn;
      		          et = et + Character.toString((char)ci);
      		          sn = sn + 1;
      		          if (sn > 5)
      		          {
      			          sn = 1;
      		          }
      	
     	      }
    	      String key = et;
              String language = "en";
              // Unlisted codes fall back to "en", so the request never carries a language outside
              // this set.
              if (params[3].equals("ar") || params[3].equals("az") || params[3].equals("be") || params[3].equals("bg") || params[3].equals("bs") || params[3].equals("ca") || params[3].equals("cs") || params[3].equals("de") || params[3].equals("el") || params[3].equals("en") || params[3].equals("es") || params[3].equals("et") || 
            		  params[3].equals("fr") || params[3].equals("hr") || params[3].equals("hu") || params[3].equals("id") || params[3].equals("it") || params[3].equals("is") || params[3].equals("ka") || params[3].equals("kw") || params[3].equals("nb") || params[3].equals("nl") || 
            		  params[3].equals("pl") || params[3].equals("pt") || params[3].equals("ru") || params[3].equals("sk") || params[3].equals("sl") || params[3].equals("sr") || params[3].equals("sv") || params[3].equals("tet") || params[3].equals("tr") || params[3].equals("uk") || 
            		  params[3].equals("x-pig-latin") || params[3].equals("zh") || params[3].equals("zh-tw"))
              {
            	  language = params[3];
              }
              URL url;
              // Only "metric" adds units=si; every other value omits the units parameter and
              // leaves it to the service default.
              if (params[1].equals("metric"))
              {
            	  url = new URL("https://api.darksky.net/forecast/" + key + "/" + params[0] + "?exclude=minutely&lang=" + language + "&units=si");
              }
              else
              {
            	  url = new URL("https://api.darksky.net/forecast/" + key + "/" + params[0] + "?exclude=minutely&lang=" + language);
              }
    	      c = (HttpURLConnection) url.openConnection();
    	      c.setRequestMethod("GET");
    	      c.setReadTimeout(10000);
    	      c.connect();
	          BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
	          StringBuilder sb = new StringBuilder();
	          String line;
	          // readLine strips line endings, so "\n" is appended to keep the line breaks in the
	          // returned text.
	          while ((line = br.readLine()) != null) {
	        	  sb.append(line+"\n");
	          }
	          response = sb.toString();
        	}
        	catch (IOException e)
        	{
        		response = "";
        	}
        	catch (Exception e)
        	{
        		response = "";
        	}
        }        
        return response;
    }
    @Override
    protected void onPostExecute( String result ) {
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so the activity can update its views directly from
        // getforecast.
        activity.getforecast(result);
    }
}
