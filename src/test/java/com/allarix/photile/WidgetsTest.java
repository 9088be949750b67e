/*
 * Checks each home-screen widget provider on the shared appwidget layout. The widget should show
 * that provider's own icon drawable, and a click on its image should start the provider's own
 * activity. The cases table pairs each provider class with its expected icon resource and activity
 * class.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	@Test
	@SuppressWarnings("unchecked")
	public void eachWidgetShowsItsIconAndATapStartsItsActivity() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		Object[][] cases = {
				{RandomWidgetProvider.class, R.drawable.random_widget_icon, RandomizeActivity.class},
				{SettingsWidgetProvider.class, R.drawable.widget_icon_settings, SettingsActivity.class},
		};
		for (Object[] c : cases) {
			// Creates one widget for the provider and inflates its view as the host would show it.
			View widget = widgets.getViewFor(widgets.createWidget((Class<? extends AppWidgetProvider>) c[0], R.layout.appwidget));
			ImageView icon = (ImageView) widget.findViewById(R.id.widget_icon);
			assertEquals(c[1], shadowOf(icon.getDrawable()).getCreatedFromResId());

			widget.findViewById(R.id.widget_image).performClick();
			// The activity started by the click is checked by class name against the case's third
			// entry.
			assertEquals(((Class<?>) c[2]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
