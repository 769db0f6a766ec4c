package com.velvotia.weather;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that the forecast screen and the widget read, stored in the default shared
 * preferences under the keys the code reads.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_format);
		addPreferencesFromResource(R.xml.pref_widget);
	}
}
