package com.velvotia.weather;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.widget.TextView;

public class ShowAbout extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_about);
		// Stays empty when the package lookup throws, so the heading then shows the app name
		// followed by a single space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		String strshow = "<font color=#001da1>" + getResources().getString(R.string.app_name) + " " + version + "</font><br>\u00A9 2017 appmaker.example<br>All rights reserved<br><br>";
		strshow += "<font color=#001da1>" + getResources().getString(R.string.firstrun_8) + "</font><br>" + getResources().getString(R.string.firstrun_9);
		TextView t1 = (TextView) findViewById(R.id.textView1);
		t1.setText(new SpannableString(Html.fromHtml(strshow)));
	}
}
