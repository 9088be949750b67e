/*
 * Covers the screenshot screen's two buttons. Save writes one non-empty file under PhotilePics and
 * then disables itself. Share offers the image in a chooser and finishes when the chooser returns.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {
	@Test
	public void saveWritesTheRenderedScreenToPhotilePics() {
		ScreenShotActivity activity = Robolectric.setupActivity(ScreenShotActivity.class);
		// The rendered screen is already in the preview when onCreate ends.
		assertNotNull(((ImageView) activity.findViewById(R.id.screenshot_preview_image)).getDrawable());
		activity.findViewById(R.id.screenshot_button_save).performClick();

		assertEquals("Screenshot Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Exactly one file must be in PhotilePics on external storage after a single save.
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "PhotilePics").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertFalse(activity.findViewById(R.id.screenshot_button_save).isEnabled());
	}

	@Test
	public void shareOffersTheThemesScreenshotAndClosesAfterwards() {
		// ThemeManager is opened and closed first, so its setup has run before the screenshot
		// screen is given theme CPX0000000000002.
		ThemeManager themes = Robolectric.setupActivity(ThemeManager.class);
		themes.finish();
		Intent theme = new Intent().putExtra(ShareManager.SHARE_SS_THEME_NAME, "CPX0000000000002");
		ScreenShotActivity activity = Robolectric.buildActivity(ScreenShotActivity.class, theme).setup().get();
		activity.findViewById(R.id.screenshot_button_share).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject carries the theme's name, and the stream Uri must point at a file that
		// exists.
		assertEquals("Share Light Grid Theme (Slider)", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());

		// Returning from the chooser with RESULT_OK is what makes the activity finish.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}
}
