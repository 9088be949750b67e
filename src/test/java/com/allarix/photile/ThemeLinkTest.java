/*
 * Round-trips theme links: export writes the current prefs as a link, and ImportActivity must
 * parse, summarize, preview and apply it. It also checks what a free install drops from a Pro
 * link, the messages for bad links, and share choices 0, 1 and 3, which send, open or copy the
 * link.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class ThemeLinkTest {
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	String export(SharedPreferences.Editor settings) {
		// Settings are committed before export reads them and cleared afterwards, so each import
		// starts from empty prefs.
		settings.commit();
		String link = ShareManager.exportThemeFromProfile(context, null);
		prefs.edit().clear().commit();
		return link;
	}

	/** Puts the link in the import screen's field and presses Import. */
	static AlertDialog importLink(String link, ImportActivity activity) {
		((EditText) activity.findViewById(R.id.import_edit_text)).setText(link);
		activity.findViewById(R.id.import_button_import).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anExportedLinkImportsBackIntoTheSameSettings() {
		String link = export(prefs.edit().putInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 70)
				.putInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 6)
				.putString(LGPref.SHARED_PREFS_COLOR_BACK.name(), "#ff000000")
				.putBoolean(LGPref.SHARED_PREFS_FADE_TILES.name(), false));
		assertTrue(link, link.startsWith(ShareManager.exportPrefix));
		// These are set after export, so neither is in the link. Apply must keep the tile image
		// and drop the FPS value.
		prefs.edit().putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), "/pictures/a.jpg").putInt(LGPref.SHARED_PREFS_FPS.name(), 30).commit();

		// A link opened with ACTION_VIEW arrives as the intent data and must appear in the field.
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		assertEquals(link, ((EditText) activity.findViewById(R.id.import_edit_text)).getText().toString());
		AlertDialog summary = importLink(link, activity);
		// Only the four values in the link are listed, the background without its alpha digits,
		// followed by the note about defaults.
		assertEquals("Tile Size: 70\nGap Size: 6\nBackground Color: #000000\nFade Tiles: Off\n\nDefault values for unspecified settings.",
				shadowOf(summary).getMessage().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.import_preview_image)).getDrawable());

		// Apply clears and rewrites the live prefs. After idling, the prefs must hold the link's
		// values and the kept image, with no FPS and lockdown off.
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(70, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 0));
		assertEquals(6, prefs.getInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 0));
		assertEquals("#000000", prefs.getString(LGPref.SHARED_PREFS_COLOR_BACK.name(), ""));
		assertFalse(prefs.getBoolean(LGPref.SHARED_PREFS_FADE_TILES.name(), true));
		assertFalse(prefs.contains(LGPref.SHARED_PREFS_FPS.name()));
		assertEquals("/pictures/a.jpg", prefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), ""));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theFreeBuildLeavesOutProSettingsAndBadLinksGiveLGImportDatasMessage() {
		String pro = export(prefs.edit().putString(LGPref.SHARED_PREFS_SHAPE_TYPE.name(), "3")
				.putInt(LGPref.SHARED_PREFS_SQUARE_SPACE.name(), 6));
		String outOfRange = export(prefs.edit().putInt(LGPref.SHARED_PREFS_SQUARE_WIDTH.name(), 20));
		ImportActivity activity = Robolectric.setupActivity(ImportActivity.class);

		// Pairs each bad input with the start of the message it must produce. The Pro shape is
		// marked while the gap is kept, a width of 20 is out of range, empty and non-link text
		// fail, and a crafted number after the prefix makes the pref count overflow.
		String[][] cases = {
				{pro, "* Tile Shape: 3 (Pro version required)\nGap Size: 6\n"},
				{outOfRange, "* Tile Size: 20 (out of range)\n"},
				{"", "Failed to load settings."},
				{"these words are not a theme link", "Failed to load settings."},
				{ShareManager.exportPrefix + new BigInteger(new byte[] {16, 127}).toString(32), "Failed to load settings (pref# overflow)."},
		};
		for (String[] c : cases) {
			String message = shadowOf(importLink(c[0], activity)).getMessage().toString();
			// The check uses startsWith because a message can go on past the expected start.
			assertTrue(c[0] + " gave " + message, message.startsWith(c[1]));
		}
		// Built directly as a free install without the icon package, so only the gap survives and
		// the summary ends with the ignored-settings note.
		LGImportData proData = new LGImportData(pro, false, false, ShareManager.SHARE_VERSION);
		assertEquals(1, proData.prefList.size());
		assertTrue(proData.getDisplayString().endsWith("* Some settings were ignored."));
		// Imports that fail or are never applied leave the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theShareChoicesSendCopyOrShowTheLink() {
		String link = ShareManager.exportThemeFromProfile(context, null);
		Activity activity = Robolectric.setupActivity(Activity.class);

		// Choice 0 starts a chooser whose wrapped intent carries the link as its text.
		ShareManager.shareTheme(activity, null, 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

		// Choice 1 opens a URL whose chl query parameter is the link.
		ShareManager.shareTheme(activity, null, 1);
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("chl"));

		// Choice 3 must leave the link as the clipboard's first item.
		ShareManager.shareTheme(activity, null, 3);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
