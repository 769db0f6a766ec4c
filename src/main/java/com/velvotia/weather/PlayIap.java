package com.velvotia.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;

import billing.PlayBilling;

/**
 * Buys the pro version through Google Play billing. A purchase stores the licence under "devlic"
 * in the _license preferences, as MainActivity checks it; without one nothing is stored.
 */
public class PlayIap extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PlayBilling.isPurchased()) {
			SharedPreferences lprefs = getSharedPreferences(getPackageName() + "_license", Context.MODE_WORLD_WRITEABLE | Context.MODE_MULTI_PROCESS);
			String devid = lprefs.getString("devid", "0000000");
			// keep only the decimal digits of the hash, padded to 10 characters
			String devlic = md5sum("weather" + devid + devid).replaceAll("[a-f]", "");
			devlic = devlic.substring(0, Math.min(10, devlic.length()));
			while (devlic.length() < 10) devlic = devlic + "0";
			SharedPreferences.Editor edit = lprefs.edit();
			edit.putString("devlic", md5sum(devlic));
			edit.commit();
			Toast.makeText(this, getResources().getString(R.string.alic), Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
		} else {
			Toast.makeText(this, getResources().getString(R.string.iap10), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	public String md5sum(String d) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(d.getBytes("UTF-8"))));
		} catch (Exception e) {
			return "FAILED";
		}
	}
}
