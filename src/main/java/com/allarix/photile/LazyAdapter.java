/*
 * Each row shows the theme name at once and a thumbnail only once it is cached. A missing
 * thumbnail queues the profile. The loader thread renders it from that theme's own prefs file at
 * 240 x 160, stores it under prefName, then posts notifyDataSetChanged so getView runs again and
 * finds it. Removing a cache entry makes the next getView queue a fresh render.
 */
package com.allarix.photile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Theme Manager's rows: each theme's name beside a thumbnail of it, which imageLoader renders off
 * the UI thread and keeps by the theme's prefName.
 */
public class LazyAdapter extends ArrayAdapter<ColorProfile2> {
	private static final int THUMBNAIL_WIDTH = 240;
	private static final int THUMBNAIL_HEIGHT = 160;

	private final Activity activity;
	public final ImageLoader imageLoader = new ImageLoader();

	public LazyAdapter(Activity a, ArrayList<ColorProfile2> items) {
		super(a, R.layout.item, items);
		activity = a;
		// The loader runs from construction until stopThread interrupts it, which makes queue.take
		// throw and ends run.
		imageLoader.start();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : activity.getLayoutInflater().inflate(R.layout.item, parent, false);
		ColorProfile2 profile = getItem(position);
		((TextView) row.findViewById(R.id.text)).setText(profile.name);

		// Looked up by prefName. A miss is still set as the image, which clears any thumbnail a
		// recycled row carried over.
		Bitmap thumbnail = imageLoader.cache.get(profile.prefName);
		((ImageView) row.findViewById(R.id.image)).setImageBitmap(thumbnail);
		// The same profile can be queued again before its first render ends, and run skips it once
		// the cache holds the key.
		if (thumbnail == null) imageLoader.queue.add(profile);
		return row;
	}

	public void refreshThumbnail(ColorProfile2 profile) {
		imageLoader.cache.remove(profile.prefName);
		notifyDataSetChanged();
	}

	public void clearCache(boolean redraw) {
		imageLoader.cache.clear();
		if (redraw) notifyDataSetChanged();
	}

	public class ImageLoader extends Thread {
		/**
		 * Synchronized because getView reads it on the UI thread while run writes it on the loader
		 * thread.
		 */
		final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		final LinkedBlockingQueue<ColorProfile2> queue = new LinkedBlockingQueue<ColorProfile2>();

		@Override
		public void run() {
			PhotileRenderer lgr = new PhotileRenderer(activity, null);
			try {
				while (true) {
					ColorProfile2 profile = queue.take();
					if (cache.containsKey(profile.prefName)) continue;

					cache.put(profile.prefName, lgr.renderTo(activity.getSharedPreferences(profile.prefName, Activity.MODE_PRIVATE),
							THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, profile.name, true));
					activity.runOnUiThread(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread
			}
		}

		public void stopThread() {
			interrupt();
		}
	}
}
