/*
 * Robolectric tests drive the theme list screen through its real UI. They cover seeding the
 * presets on first open, applying a tapped theme after a delay, copying colours only, the free
 * build's save button, replacing a theme, deleting all themes, restoring factory themes and
 * sharing. The helpers find rows by theme name through the activity's items, open a row's
 * long-press menu, confirm the latest dialog and fire options-menu entries by title. Each theme's
 * settings live in their own preferences file, and an index file maps each file name to a value
 * that starts with the theme name and a bar.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
	/**
	 * The default preferences hold the current wallpaper settings, which the screen previews and
	 * which applying a theme overwrites.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * The theme index is keyed by each theme's preferences-file name, with presets under keys such
	 * as CPX0000000000001. It holds values such as "Slider|#ff123456".
	 */
	final SharedPreferences themeList = ThemeManager.getThemeListPrefs(RuntimeEnvironment.getApplication());

	/**
	 * Theme names in the order of the activity's items, compared as a list string such as
	 * "[Destructive, Slider, Slow Day, Touch Light]".
	 */
	static ArrayList<String> names(ThemeManager activity) {
		ArrayList<String> names = new ArrayList<String>();
		for (ColorProfile2 p : activity.items) names.add(p.name);
		return names;
	}

	/**
	 * Gives the row index for a name, or -1 if no theme has it; the tests take list rows to follow
	 * the items' order.
	 */
	static int position(ThemeManager activity, String name) {
		return names(activity).indexOf(name);
	}

	/**
	 * Opens a theme's own settings file by the name used as its key in the index.
	 */
	SharedPreferences theme(String prefName) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
	}

	/** Long-presses the theme's row and picks the action of that title. */
	static void themeAction(ThemeManager activity, String name, String action) {
		// Measuring and laying out the list at 480 by 800 makes it create its row views; without
		// this getChildAt finds no child and no context menu opens.
		ListView list = activity.getListView();
		int position = position(activity, name);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// A ListView only has views for visible rows, so the child index is the position less the
		// first visible position.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// The context menu comes up as an alert dialog whose adapter items are MenuItems, so the
		// loop matches on their titles.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (action.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				// Runs the work the click posted to the main thread before the caller checks
				// anything.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A title that matches no entry fails the test instead of silently doing nothing.
		throw new AssertionError("no action " + action);
	}

	/**
	 * Presses the positive button of the latest dialog, such as a delete or replace prompt, then
	 * runs what that click posted.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the options menu into a fresh RoboMenu and passes each item with a matching title to
	 * onOptionsItemSelected, as a tap would. A title that matches nothing does nothing.
	 */
	static void option(ThemeManager activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) activity.onOptionsItemSelected(menu.getItem(i));
		}
	}

	@Test
	public void theFirstOpenSeedsThePresetsOnceWithThumbnailsAndPreviewsTheCurrentSettings() throws Exception {
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		assertEquals("[Destructive, Slider, Slow Day, Touch Light]", names(activity).toString());
		// Seeding writes each preset's settings file as well as its index entry.
		assertEquals(70, theme("CPX0000000000001").getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		assertNotNull(((ImageView) activity.findViewById(R.id.manager_image_current)).getDrawable());

		// Asking for each row's view starts loading its thumbnail.
		for (int i = 0; i < 4; i++) activity.adapter.getView(i, null, activity.getListView());
		// The loads finish off the main thread, so this polls every 10 ms for up to 5 seconds
		// until the loader's cache holds all four images.
		for (int i = 0; i < 500 && activity.adapter.imageLoader.cache.size() < 4; i++) Thread.sleep(10);
		// Runs the posted results so loaded images reach the row views.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) activity.adapter.getView(1, null, activity.getListView()).findViewById(R.id.image)).getDrawable());

		// Deleting a preset and opening the screen again shows it stays gone, so the presets are
		// seeded only once.
		themeAction(activity, "Slider", "Delete theme");
		yes();
		activity.finish();
		assertEquals("[Destructive, Slow Day, Touch Light]", names(Robolectric.setupActivity(ThemeManager.class)).toString());
	}

	@Test
	public void tappingAThemeAppliesItAfterHalfASecondKeepingThePicture() {
		prefs.edit().putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), "/pictures/a.jpg")
				.putInt(LGPref.SHARED_PREFS_FADE_LIMIT.name(), 10).commit();
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		int slider = position(activity, "Slider");
		activity.getListView().performItemClick(null, slider, slider);
		// At 400 ms the theme is not yet applied and the screen is still open; the other 100 ms
		// completes the half second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(activity.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 0));
		assertTrue(prefs.getBoolean(LGPref.SHARED_PREFS_SLIDE_SHAPES.name(), false));
		// Applying removes settings the theme does not hold, such as the fade limit, but keeps the
		// chosen picture.
		assertFalse(prefs.contains(LGPref.SHARED_PREFS_FADE_LIMIT.name()));
		assertEquals("/pictures/a.jpg", prefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), ""));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void colorsOnlyCopiesJustTheColourKeys() {
		prefs.edit().putInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 33).commit();
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		themeAction(activity, "Slider", "Use colors only");
		// Colours only is applied after the same half-second delay as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("#ff000000", prefs.getString(LGPref.SHARED_PREFS_COLOR_BACK.name(), ""));
		// A non-colour setting keeps its own value, 33, instead of taking the theme's.
		assertEquals(33, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 0));
	}

	@Test
	public void saveInTheFreeBuildOpensTheProScreen() {
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		activity.findViewById(R.id.profiles_save_button).performClick();
		assertEquals(BuyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The free build saves nothing, so the list still has only the four presets.
		assertEquals(4, activity.items.size());
	}

	@Test
	public void replaceSavesTheCurrentSettingsUnderThatNameInANewFile() {
		prefs.edit().putInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 55).putString(LGPref.SHARED_PREFS_COLOR_BACK.name(), "#ff123456").commit();
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		themeAction(activity, "Slider", "Replace with current");
		yes();
		// Replacing drops the old file's index entry and empties that file.
		assertFalse(themeList.contains("CPX0000000000002"));
		assertTrue(theme("CPX0000000000002").getAll().isEmpty());
		ColorProfile2 replaced = activity.items.get(position(activity, "Slider"));
		assertNotEquals("CPX0000000000002", replaced.prefName);
		// The new index value is the kept name, a bar, then the current background colour.
		assertEquals("Slider|#ff123456", themeList.getString(replaced.prefName, ""));
		assertEquals(55, theme(replaced.prefName).getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		// The replaced theme takes its old place, so the count stays at four.
		assertEquals(4, activity.items.size());
	}

	@Test
	public void deleteAllEmptiesTheListAndRestoreFactoryBringsBackOnlyDeletedPresets() {
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		option(activity, "Delete all themes");
		yes();
		assertTrue(activity.items.isEmpty());
		// Only index keys starting with CPX are theme entries; other keys may stay.
		for (String key : themeList.getAll().keySet()) assertFalse(key, key.startsWith("CPX"));

		// a preset that is there again, with the user's own settings
		themeList.edit().putString("CPX0000000000002", "Slider|mine").commit();
		theme("CPX0000000000002").edit().putInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 44).commit();
		option(activity, "Restore factory themes");
		assertEquals("[Destructive, Slider, Slow Day, Touch Light]", names(activity).toString());
		// A preset that is present again keeps the user's value of 44, while a deleted one is
		// written fresh with its factory value of 70.
		assertEquals(44, theme("CPX0000000000002").getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		assertEquals(70, theme("CPX0000000000001").getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
	}

	@Test
	public void shareOpensTheShareChoicesForThatTheme() {
		ThemeManager activity = Robolectric.setupActivity(ThemeManager.class);
		themeAction(activity, "Touch Light", "Share");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share Theme", shadowOf(choices).getTitle().toString());
		// The third share choice starts an activity whose extra names the theme's preferences
		// file, and Touch Light's is the fourth preset's.
		shadowOf(choices).clickOnItem(2);
		assertEquals("CPX0000000000004", shadowOf(activity).getNextStartedActivity().getStringExtra(ShareManager.SHARE_SS_THEME_NAME));
	}
}
