/*
 * Exercises the settings screen as a user would, tapping rows through the list adapter. It checks
 * that slider, checkbox and list changes reach the prefs and a running wallpaper, and that a
 * picked picture's path is stored. It also checks that each link row starts its screen and that
 * the how-to and widget reminder dialogs appear on the right opens.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	static SettingsActivity open() {
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	/** Taps the entry's row, as a user does. */
	static void tap(SettingsActivity activity, String key) {
		// The preference's row is found by identity among the adapter's items and clicked through
		// performItemClick, as a real tap would be. A key with no row fails the test.
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void slidersBoxesAndListsWriteWhatTheRunningWallpaperRedrawsWith() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		// Starting the wallpaper first lets the final run show it redrawing with the changed
		// settings.
		host.run(100);
		SettingsActivity activity = open();

		MySeekBarPreference size = (MySeekBarPreference) activity.findPreference(LGPref.SHARED_PREFS_SQUARE_WIDTH.name());
		assertEquals("100 px", size.getSummary().toString());
		// getView binds a fresh row, which gives back the SeekBar that onBindView set up.
		SeekBar bar = (SeekBar) size.getView(null, activity.getListView()).findViewById(R.id.slider_preference_widget);
		assertEquals(160, bar.getMax());
		bar.setProgress(110);
		// Calling onStopTrackingTouch stands for the finger lifting. Progress 110 plus the minimum
		// of 40 gives 150.
		size.onStopTrackingTouch(bar);
		assertEquals(150, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		assertEquals("150 px", size.getSummary().toString());

		// One tap on the checkbox row flips the shadows setting, which must then read false.
		tap(activity, LGPref.SHARED_PREFS_SHOW_SHADOWS.name());
		assertEquals(false, prefs.getBoolean(LGPref.SHARED_PREFS_SHOW_SHADOWS.name(), true));

		tap(activity, LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name());
		AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
		// Item 13 of the interval list must be stored as the string "13".
		shadowOf(intervals).clickOnItem(13);
		intervals.dismiss(); // what the click posts on the dialog's window
		// Queued main-thread work runs here, before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13", prefs.getString(LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name(), ""));

		host.run(100);
		PhotileRenderer r = host.renderer();
		assertEquals(150, r.squareWidth);
		// 480 / 160 is 3, so the renderer must lay out 6 columns.
		assertEquals(480 / 160 + 1 + 2, r.numX);
		assertEquals(false, r.mShowShadows);
	}

	@Test
	public void aPickedPictureIsStoredAsTheTileImage() throws Exception {
		SettingsActivity activity = open();
		tap(activity, "SHARED_PREFS_SCREEN_TILE_IMAGE");
		// The tile image row starts a chooser for result that wraps an ACTION_GET_CONTENT intent.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File picture = folder.newFile("p.jpg");
		// A file Uri comes back as the pick. Its path, not the Uri, must be stored, and the screen
		// then finishes.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(picture.getPath(), prefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachLinkEntryStartsItsScreen() {
		SettingsActivity activity = open();
		// Pairs each row key with the screen its tap must start. The four Pro settings open
		// BuyActivity instead.
		Object[][] links = {
				{"SHARED_PREFS_RESET_DEFAULTS", ResetActivity.class},
				{"SHARED_PREFS_IMPORT", ImportActivity.class},
				{"SHARED_PREFS_MANAGE_PROFILES_2", ThemeManager.class},
				{"SHARED_PREFS_SCREEN_SHOT", ScreenShotActivity.class},
				{"SHARED_PREFS_ABOUT", AboutActivity.class},
				{"SHARED_PREFS_RANDOMIZE", RandomizeActivity.class},
				{"SHARED_PREFS_BUY", BuyActivity.class},
				{"SHARED_PREFS_SHAPE_TYPE", BuyActivity.class},
				{"SHARED_PREFS_SCREEN_CROP_CURRENT", BuyActivity.class},
				{"SHARED_PREFS_SLIDE_PUZZLE", BuyActivity.class},
				{"SHARED_PREFS_SLIDE_PUZZLE_FREQUENCY", BuyActivity.class},
		};
		for (Object[] link : links) {
			tap(activity, (String) link[0]);
			assertEquals((String) link[0], ((Class<?>) link[1]).getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		tap(activity, "SHARED_PREFS_SLIDE_SHOW_FEEDBACK");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		tap(activity, "SHARED_PREFS_EXPORT");
		// The export dialog must list one choice for each ShareManager.shareStrings entry.
		assertEquals(ShareManager.shareStrings.length,
				ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void theHowToShowsOnTheFirstOpenAndTheWidgetReminderOnTheSixth() {
		// The first open shows "How To Begin", opens 2 to 5 show nothing, the sixth shows "Widget
		// Reminder", and the seventh shows nothing again.
		open();
		assertEquals("How To Begin", title(ShadowAlertDialog.getLatestAlertDialog()));
		for (int i = 2; i <= 6; i++) {
			// Resetting drops the earlier dialog, so getLatestAlertDialog is null unless this open
			// showed one.
			ShadowAlertDialog.reset();
			open();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			if (i < 6) assertNull(shown);
			else assertEquals("Widget Reminder", title(shown));
		}
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	static String title(AlertDialog dialog) {
		assertNotNull(dialog);
		return shadowOf(dialog).getTitle().toString();
	}
}
