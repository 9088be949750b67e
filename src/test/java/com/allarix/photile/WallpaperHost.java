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
	Bitmap screen;
	final PhotileService service = Robolectric.setupService(PhotileService.class);
	final WallpaperService.Engine engine = service.onCreateEngine();

	WallpaperHost(final int width, final int height) {
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			public void onUpdateSurface() {}
			public void onRelayoutContainer() {}
			public boolean onAllowLockCanvas() { return true; }
			public boolean isCreating() { return false; }
			public void setKeepScreenOn(boolean screenOn) {}
			// a new screen each frame, as Robolectric's default graphics keep a history of each bitmap's drawing
			public Canvas lockCanvas() {
				screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				return new Canvas(screen);
			}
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

	/** Waits until the picture loader's thread has ended, then runs the frames of the given time. */
	void run(long millis) throws InterruptedException {
		for (int i = 0; i < 1000 && ReflectionHelpers.getField(renderer(), "mPicLoader") != null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
