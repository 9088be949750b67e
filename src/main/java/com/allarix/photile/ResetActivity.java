/*
 * Asks for confirmation, and on Yes removes every default shared preference except "lockdown" and
 * keys containing "CPX", reloads the defaults from R.xml.settings, then finishes. Yes, No and
 * cancel each end the activity.
 */
package com.allarix.photile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class ResetActivity extends Activity
{
	/**
	 * Matched with indexOf, so the marker may appear anywhere in a key, not only at its start.
	 */
	private static final String PROFILE_PREFIX	= "CPX";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset to Defaults");
		String message = "Are you sure you want to reset all settings to default?  (Saved themes will not be affected.)";
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				doReset();
				dialog.cancel();
				finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface arg0) 
			{
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private void doReset()
	{
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = mPrefs.edit();
		
		e.putBoolean("lockdown", true);
		e.commit();
		
		// get all preferences and remove them except for the saved themes
		Map<String, ?> prefMap = mPrefs.getAll();
		Set<String> keys = prefMap.keySet();
		for (String name : keys)
		{
			if (!name.equals("lockdown") && name.indexOf(PROFILE_PREFIX) == -1)
			{
				Log.e(PhotileApp.TAG, "removing: " + name);
				e.remove(name);
			}
		}
		// The removals must be committed first. setDefaultValues only fills keys that are absent,
		// so uncommitted keys would keep their old values.
		e.commit();
		
		// readAgain is true so the defaults are applied even if they were applied before.
		PreferenceManager.setDefaultValues(this, R.xml.settings, true);
		
		e.putBoolean("lockdown", false);
		e.commit();
		
		setResult(RESULT_OK);
		
		// Finishes any activity this one started with that request code.
		finishActivity(SettingsActivity.INTENT_RESET_DEFAULTS_ID_START);
	}

}
