/*
 * Shows the first-run screen and records the user's acceptance. It builds colored HTML texts from
 * string resources, makes some text views open web pages or an email chooser, and lets the accept
 * button act only while the checkbox is checked. The "frun" preference holds "0" until acceptance.
 * After acceptance the checkbox is locked checked and the decline button is disabled. The first
 * acceptance stores "1", copies the bundled location database into app storage and returns
 * RESULT_OK, and declining returns RESULT_CANCELED.
 */
package com.velvotia.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class ShowFirstRun extends Activity {
	/**
	 * Refers to the activity itself and is used for the preferences lookup.
	 */
	Context contextg=this;
	boolean initdb=false;
	/**
	 * Mirrors the "frun" preference once onCreate has loaded it, and the accept handler and back
	 * key read it.
	 */
	String frun="0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_first_run);
		TextView t1=(TextView) findViewById(R.id.textView1);
		TextView t3=(TextView) findViewById(R.id.textView3);
		TextView t4=(TextView) findViewById(R.id.textView4);
		TextView t5=(TextView) findViewById(R.id.textView5);
		TextView t6=(TextView) findViewById(R.id.textView6);
		TextView t10=(TextView) findViewById(R.id.textView10);
		TextView t11=(TextView) findViewById(R.id.textView11);
		
		String strshow="<font color=#001da1>" + getResources().getString(R.string.thankyou) + "</font><br><br>";
		strshow+="<font color=#ff3300>" + getResources().getString(R.string.firstrun_1) + "</font><br>" + getResources().getString(R.string.firstrun_2) + "<br><br>";
		strshow+="<font color=#001da1>" + getResources().getString(R.string.eula) + "</font><br>" + getResources().getString(R.string.eulat) + "<br><br>";
		strshow+="<font color=#001da1>" + getResources().getString(R.string.firstrun_8) + "</font><br>" + getResources().getString(R.string.firstrun_9);
	    // Html.fromHtml turns the font tags into colored spans and the br tags into line breaks.
	    Spannable wordtoSpan = new SpannableString(Html.fromHtml(strshow));
	    t1.setText(wordtoSpan);
	    
	    strshow="<font color=#001da1>" + getResources().getString(R.string.action_support) + "</font><br>" + getResources().getString(R.string.support0);
	    wordtoSpan = new SpannableString(Html.fromHtml(strshow));
	    t4.setText(wordtoSpan);

	    strshow="<font color=#001da1>Application</font><br>\u00A9 2017 appmaker.example<br>All rights reserved<br>";
	    wordtoSpan = new SpannableString(Html.fromHtml(strshow));
	    t6.setText(wordtoSpan);

		// t3, t10 and t11 open fixed web addresses in a viewer app, and t5 starts the email
		// chooser.
		t3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent cIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://darksky.net/poweredby/"));
				startActivity(cIntent);
			}
		});
		t10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent cIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://geonames.org/"));
				startActivity(cIntent);
			}
		});
		t11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent cIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://creativecommons.org/licenses/by/3.0/"));
				startActivity(cIntent);
			}
		});
		t5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				email();
			}
		});
		
		
	    final CheckBox c1=(CheckBox) findViewById(R.id.checkBox1);
	    final Button b1=(Button) findViewById(R.id.button1);
	    final Button b2=(Button) findViewById(R.id.button2);
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextg);
	    frun=prefs.getString("frun","0");
	    // Any stored value other than "0" counts as already accepted.
	    if (!frun.equals("0")){
	    	c1.setChecked(true);
	    	c1.setEnabled(false);
	    	c1.setText(getResources().getString(R.string.accept0));
	    	b1.setEnabled(true);
	    	b2.setEnabled(false);
	    }
	    b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if (c1.isChecked()){
		    		// Only the first acceptance writes the flag and copies the database, and later
		    		// acceptances just return OK.
		    		if (frun.equals("0")){
		    			SharedPreferences.Editor edit = prefs.edit();
		    			edit.remove("frun");
		    			edit.putString("frun","1");
		    			edit.commit();
		    			Intent returnIntent = new Intent();
		    			// The result is set before finish so the calling activity receives
		    			// RESULT_OK.
		    			setResult(RESULT_OK,returnIntent);
		    			// The asset copy runs on the UI thread and completes before the activity
		    			// finishes.
		    			readsource();
		    			finish();
		    		}else{
		    			Intent returnIntent = new Intent();
		    			setResult(RESULT_OK,returnIntent);
		    			finish();
		    		}
		    	}
			}
	      });
	    b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED,returnIntent);
				finish();
			}
	      });
	    // Checking the box enables the accept button, and unchecking it disables the button again.
	    c1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	if (c1.isChecked()){
		    		b1.setEnabled(true);
		    	}else{
		    		b1.setEnabled(false);
		    	}
			}
		});
	}
	
	public void email(){
		try {
			// The mailto Uri carries the address, and any exception while building or starting the
			// chooser shows a toast instead.
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.email), null));
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, getResources().getString(R.string.email));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.support2)));
		}catch (Exception e){
	        Toast.makeText(this, getResources().getString(R.string.support3), Toast.LENGTH_LONG).show();
	    }
	}

	public void readsource() {
		AssetManager assetManager = getAssets();
		// The copy goes to the app's private files directory and happens only when the file does
		// not exist yet, so existing data is never overwritten.
		File file = new File(getFilesDir(), "dbLocation");
		if (!file.exists()) {
			try (InputStream in = assetManager.open("dbLocation");
				OutputStream out = openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
				// Copies in 1 KB chunks until read returns -1. Try-with-resources closes both
				// streams.
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) != -1){
						out.write(buffer, 0, read);
				}
				out.flush();
				file.setReadable(true);
				file.setWritable(true);
			} catch(Exception e) { }
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_first_run, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Before acceptance, back is ignored and no result is set, so the user must accept or
		// decline.
		if (!frun.equals("0")) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Intent returnIntent = new Intent();
  		setResult(RESULT_OK,returnIntent);
  		finish();
    }
}
