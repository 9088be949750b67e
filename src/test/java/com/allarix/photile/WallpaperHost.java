package com.allarix.photile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The wallpaper host's part under Robolectric: one engine of PhotileService, taken through its
 * start, drawing on a bitmap in place of the screen.
 */
class WallpaperHost {
	final Bitmap screen;
	final PhotileService service = Robolectric.setupService(PhotileService.class);
	final WallpaperService.Engine engine = service.onCreateEngine();

	WallpaperHost(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			public void onUpdateSurface() {}
			public void onRelayoutContainer() {}
			public boolean onAllowLockCanvas() { return true; }
			public boolean isCreating() { return false; }
			public void setKeepScreenOn(boolean screenOn) {}
			public Canvas lockCanvas() { return new Canvas(screen); }
			public void unlockCanvasAndPost(Canvas canvas) {}
		};
		ReflectionHelpers.setField(engine, "mSurfaceHolder", holder);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	PhotileRenderer renderer() {
		return ReflectionHelpers.getField(service, "lgr");
	}

	/** Waits for the picture loader's thread, then runs the frames of the given time. */
	void run(long millis) throws InterruptedException {
		for (int i = 0; i < 1000 && renderer().mLoading; i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
