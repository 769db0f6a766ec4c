/*
 * Starts the widget update service when a broadcast arrives, but only if the "widget" preference
 * is true. It first scans the running services for one whose class name matches RequestService and
 * starts that service only when no match is found, so repeated broadcasts do not issue further
 * start requests while it runs.
 */
package com.velvotia.weather;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReceiverUpdate extends BroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference reads as false, so nothing happens until the widget flag has been
		// stored as true.
		boolean widget = sharedPref.getBoolean("widget", false);
		if (widget){
			
			// Start the update service only if it is not already running
			boolean running = false;
		    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		    // Integer.MAX_VALUE asks for every running service, so a match is not missed because
		    // of a list limit.
		    for(RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		    {
		        if(RequestService.class.getName().equals(service.service.getClassName()))
		        {
		            running = true;
		        break;
		        }
		    }
		    if (!running){
		    	// The application context is used because the receiver's context lives only for
		    	// this onReceive call.
		    	Intent serviceIntent = new Intent(context.getApplicationContext(), RequestService.class);
		    	context.startService(serviceIntent);
		    }
		}
	}
}
