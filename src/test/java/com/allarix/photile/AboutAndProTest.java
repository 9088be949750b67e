/*
 * Checks the about text, version included, and both outcomes of the Pro button's store link: the
 * activity starts, or a toast reports that it cannot.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAndProTest {
	@Test
	public void aboutShowsTheTitleVersionAndDescription() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("Photile\nVersion 16\n\n" + about.getString(R.string.descriptionText),
				((TextView) about.findViewById(R.id.about_message)).getText().toString());
	}

	@Test
	public void theProButtonOpensTheStorePageOrSaysNoAppCan() {
		BuyActivity buy = Robolectric.setupActivity(BuyActivity.class);
		buy.findViewById(R.id.buy_save_button).performClick();
		Intent store = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + PhotileApp.PACKAGE_PHOTILE_PRO, store.getDataString());
		// The first click finds a handler, so no toast may have been shown yet.
		assertNull(ShadowToast.getTextOfLatestToast());

		// With activity checking on, Robolectric tries to resolve the market: intent and finds no
		// app. startActivity then throws ActivityNotFoundException, and the button answers with
		// its toast.
		shadowOf(buy.getApplication()).checkActivities(true);
		buy.findViewById(R.id.buy_save_button).performClick();
		assertEquals("No app can open the store page.", ShadowToast.getTextOfLatestToast());
	}
}
