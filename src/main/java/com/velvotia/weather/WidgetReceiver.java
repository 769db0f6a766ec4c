/*
 * Handles the two click broadcasts sent by the home-screen widget. An OPEN action launches
 * MainActivity, and an OPENC action opens a fixed web page in a viewer when the "wsource"
 * preference is "tds". Both paths re-attach the widget's click intents, built by WidgetProvider,
 * and then broadcast an update so WidgetProvider redraws every placed instance.
 */
package com.velvotia.weather;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class WidgetReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String http = "";
		
		
		if(action.equals("com.velvotia.weather.intent.action.OPEN")){
			updateWidgetPictureAndButtonListener(context);
			Intent mainAppIntent = new Intent(context, MainActivity.class);
			// A broadcast receiver's context is not an activity, so starting an activity from it
			// requires a new task.
			mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainAppIntent);
		}
		if(action.equals("com.velvotia.weather.intent.action.OPENC")){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference defaults to "tds", so a fresh install takes the URL branch.
			String weatherSource = prefs.getString("wsource", "tds");
			if (weatherSource.equals("tds"))
		        http = "https://darksky.net/poweredby/";
			updateWidgetPictureAndButtonListener(context);
			Intent openUrl = new Intent("android.intent.action.VIEW",Uri.parse(http));
			openUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// For any other source, http stays empty and no viewer is started, though the widget
			// is still refreshed.
			if (http.length() > 0) context.startActivity(openUrl);
			updateWidgetPictureAndButtonListener(context);
		}
	}
	
	private void updateWidgetPictureAndButtonListener(Context context) {
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout_2_blue);
	    remoteViews.setOnClickPendingIntent(R.id.imageView1, WidgetProvider.buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.textView1, WidgetProvider.buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.textView2, WidgetProvider.buildOpenPendingIntent(context));
	    remoteViews.setOnClickPendingIntent(R.id.imageViewd0, WidgetProvider.buildOpenPendingIntent(context));
	    // This element gets the credits intent, while the other four open the app.
	    remoteViews.setOnClickPendingIntent(R.id.textViewc, WidgetProvider.buildCreditsPendingIntent(context));
	    
	    // Ask WidgetProvider to refresh every placed widget instance
	    Intent intent = new Intent(context, WidgetProvider.class);
	    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
      ComponentName widgetComponent = new ComponentName(context.getApplicationContext(), WidgetProvider.class);
      // With no widgets placed, this array is empty and both updates reach no instance.
      int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
      // A partial update merges only these click listeners into each widget and keeps the views
      // already shown.
      widgetManager.partiallyUpdateAppWidget(widgetIds, remoteViews);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
      context.sendBroadcast(intent);
	 }
	 
}
