/*
 * Confirms the reset dialog's Yes button. Defaults return, the chosen tile image is removed, a
 * stored theme key survives, lockdown ends false and the activity finishes with RESULT_OK.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void yesBringsBackTheDefaultsAndKeepsSavedThemes() {
		// Sets a non-default width and picture plus an oldCPX1 key, so the test can tell what the
		// reset clears and what it keeps.
		prefs.edit().putInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 55).putString("oldCPX1", "kept")
				.putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), "/pictures/a.jpg").commit();
		ResetActivity activity = Robolectric.setupActivity(ResetActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click left queued on the main looper before the prefs are read.
		shadowOf(Looper.getMainLooper()).idle();

		// 100 and "#ffffff" are the defaults the reset must write back.
		assertEquals(100, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		assertEquals("#ffffff", prefs.getString(LGPref.SHARED_PREFS_COLOR_BACK.name(), ""));
		assertEquals("kept", prefs.getString("oldCPX1", ""));
		assertFalse(prefs.contains(LGPref.SHARED_PREFS_TILE_IMAGE.name()));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
