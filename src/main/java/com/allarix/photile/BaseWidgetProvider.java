/*
 * Points every widget in each update at the subclass's activity. A tap starts that activity with
 * the from-widget extra set to true.
 */
package com.allarix.photile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * A home screen widget whose tap starts getIntentClass(), told that it came from a widget.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
	public abstract Class<?> getIntentClass();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One PendingIntent with request code 0 serves every id in this update. FLAG_IMMUTABLE
		// means the widget host cannot fill in or change its intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, getIntentClass()).putExtra(RandomizeActivity.INTENT_KEY_FROM_WIDGET, true),
				PendingIntent.FLAG_IMMUTABLE);
		// A RandomizeActivity target gets the random icon, and any other target class gets the
		// settings icon.
		int icon = (getIntentClass() == RandomizeActivity.class) ? R.drawable.random_widget_icon : R.drawable.widget_icon_settings;

		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			views.setImageViewResource(R.id.widget_icon, icon);
			views.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
