/*
 * Drives RandomizeActivity through its button and list. It covers the settings written, their
 * pickup by a running wallpaper, the spread of random shapes, and the checked rows kept between
 * opens.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RandomizeActivityTest {
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void randomizeWritesTheCheckedSettingsAndTheWallpaperTakesItsColourFromThePicture() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		// The wallpaper starts before randomizing, so the later run shows it reacting to the
		// changed settings.
		host.run(100);
		RandomizeActivity activity = Robolectric.setupActivity(RandomizeActivity.class);
		activity.findViewById(R.id.randomize_button).performClick();

		int width = prefs.getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0);
		assertTrue(width >= 40 && width <= 200);
		// Only presence is checked for the shadows flag, because its random value may be either
		// true or false.
		assertTrue(prefs.contains(LGPref.SHARED_PREFS_SHOW_SHADOWS.name()));
		assertEquals(30, prefs.getInt(LGPref.SHARED_PREFS_TOUCH_AMOUNT.name(), 0));
		// Lockdown must be back to false once the button's writes are done.
		assertFalse(prefs.getBoolean("lockdown", true));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// A second run lets the wallpaper read the new settings. Its width must match, the
		// random-colour choice must be off, and the background must have been replaced by a colour
		// from the picture, with ten ';'-separated colours stored.
		host.run(100);
		assertEquals(width, host.renderer().squareWidth);
		assertFalse(prefs.getBoolean(PhotileRenderer.PREF_CHOOSE_RANDOM_COLOR, true));
		assertNotEquals("#ffffffff", prefs.getString(LGPref.SHARED_PREFS_COLOR_BACK.name(), ""));
		assertEquals(10, prefs.getString(PhotileRenderer.RANDOM_COLORS, "").split(";").length);
	}

	@Test
	public void randomizeReachesTheLastTileShape() {
		RandomizeActivity activity = Robolectric.setupActivity(RandomizeActivity.class);
		// Only row 1 stays checked, so each click randomizes the tile shape alone.
		activity.getListView().clearChoices();
		activity.getListView().setItemChecked(1, true); // Tile Shape, 0 to 6
		Set<String> shapes = new TreeSet<>();
		// 300 clicks make it near certain that all seven values from 0 to 6 come up, the last one
		// included.
		for (int i = 0; i < 300; i++) {
			activity.findViewById(R.id.randomize_button).performClick();
			shapes.add(prefs.getString(LGPref.SHARED_PREFS_SHAPE_TYPE.name(), ""));
		}
		assertEquals("[0, 1, 2, 3, 4, 5, 6]", shapes.toString());
	}

	@Test
	public void theCheckedRowsAreKeptForTheNextOpen() {
		ActivityController<RandomizeActivity> first = Robolectric.buildActivity(RandomizeActivity.class).setup();
		first.get().getListView().setItemChecked(0, false);
		first.get().getListView().setItemChecked(2, true);
		// The checked rows must survive pausing, stopping and destroying the first instance.
		first.pause().stop().destroy();

		RandomizeActivity again = Robolectric.setupActivity(RandomizeActivity.class);
		assertFalse(again.getListView().isItemChecked(0));
		assertTrue(again.getListView().isItemChecked(2));
		// Row 1, never touched, keeps its checked state.
		assertTrue(again.getListView().isItemChecked(1));
	}
}
