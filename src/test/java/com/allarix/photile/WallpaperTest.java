/*
 * Robolectric tests run the live wallpaper through WallpaperHost, which starts one engine that
 * draws each frame into a new bitmap. Each test sets the default preferences first, creates the
 * host, then moves time on with host.run and reads the renderer's fields, through
 * ReflectionHelpers where they are not reachable. The tests cover the tile grid of each shape
 * type, the default picture, the countdown on a missing file, the touch effect and its wave,
 * drawing while the picture loader holds the lock, the fade speed after a touch, and the slide
 * show. They also check how BitmapUtil.decodeFile scales down a picture.
 */
package com.allarix.photile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.allarix.photile.PhotileApp.LGPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * Gives each test its own directory for the pictures it writes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Writes a blank 600 by 900 image in PNG form whatever extension the name has, so the .jpg,
	 * .jpeg and .gif files hold PNG data too.
	 */
	File picture(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		ImageIO.write(new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void framesWithAPictureGiveTheTileGridOfEachShapeType() throws Exception {
		prefs.edit().putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), picture("a.png").getPath()).commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		// columns and rows on 480 x 800 with the defaults (tile 100, gap 10, one shift column each side)
		int[][] grids = { {7, 8}, {7, 8}, {9, 10}, {7, 8}, {9, 10}, {7, 1}, {1, 8} };
		for (int type = 0; type < grids.length; type++) {
			// The shape type is kept as a string, and each change is followed by 100 ms so the
			// renderer rebuilds its grid.
			prefs.edit().putString(LGPref.SHARED_PREFS_SHAPE_TYPE.name(), "" + type).commit();
			host.run(100);
			PhotileRenderer r = host.renderer();
			assertEquals("shape " + type, grids[type][0], r.numX);
			assertEquals("shape " + type, grids[type][1], r.numY);
			// The renderer keeps one shape per grid cell.
			assertEquals(r.numX * r.numY, r.ss.length);
			for (Shape s : r.ss) assertNotNull("shape " + type, s.pic);
			// Types 2 and 4, the ones with the 9 by 10 grid, give a tile six neighbours; the
			// others give four.
			assertEquals(type == 2 || type == 4 ? 6 : 4, r.ss[0].numNeighbors);
		}
	}

	@Test
	public void withNoPictureChosenTheDefaultImageIsTiled() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		host.run(100);
		assertTrue(host.renderer().mShowDefaultPic);
		assertNotNull(host.renderer().ss[0].pic);
		// With no picture chosen the default image is used, and this does not count as a missing
		// file.
		assertFalse(fileNotFound(host.renderer()));
	}

	@Test
	public void aMissingFileCountsDownAndLoadsOnceItIsThere() throws Exception {
		File missing = new File(folder.getRoot(), "later.png");
		prefs.edit().putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), missing.getPath()).commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		// After 1.5 seconds the renderer has flagged the file as missing, built no tiles, and
		// shows 3 seconds left before it tries again.
		host.run(1500);
		PhotileRenderer r = host.renderer();
		assertTrue(fileNotFound(r));
		assertNull(r.ss);
		assertEquals(3, r.mSecondsTillLoad);

		picture("later.png");
		// The first run passes the countdown so the renderer tries again; the second lets the
		// now-present picture finish loading.
		host.run(4000);
		host.run(100);
		assertFalse(fileNotFound(r));
		assertNotNull(r.ss[0].pic);
	}

	@Test
	public void aTouchStartsTheTilesEffectAndAWaveToItsNeighbours() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		host.run(100);
		PhotileRenderer r = host.renderer();
		// Tiles are stored row by row, so this is the one at column 3 of row 3.
		Shape touched = r.ss[3 * r.numX + 3];
		host.touch(MotionEvent.ACTION_DOWN, touched.center.x, touched.center.y);
		host.run(20);
		assertTrue(touched.touchCount > 0);
		// The touched tile starts the wave, so its distance is 0.
		assertEquals(0, touched.waveDist);
		// brighten: the tile fades in within the next 20 frames
		assertTrue(touched.dir);
		assertTrue(touched.framesPerCycle - touched.count <= 20);

		// The neighbors array holds indices into ss.
		Shape neighbour = r.ss[touched.neighbors[0]];
		assertEquals(0, neighbour.touchCount);
		host.run(150);
		// Within 150 ms the wave has reached the neighbour one step away and carries the same wave
		// id.
		assertEquals(1, neighbour.waveDist);
		assertEquals(touched.waveId, neighbour.waveId);
	}

	@Test
	public void framesDrawWhileALoaderHoldsTheTilesAndOneToldToStopLeavesThemToTheMainThread() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		host.run(100);
		final PhotileRenderer r = host.renderer();
		Shape tile = r.ss[0];
		// Builds a picture loader by reflection and tells it to stop, so that checkStopRequest
		// later finds the stop request.
		final Object loader = ReflectionHelpers.callConstructor(Class.forName(PhotileRenderer.class.getName() + "$PicLoader"), ClassParameter.from(PhotileRenderer.class, r));
		ReflectionHelpers.callInstanceMethod(loader, "requestStop");
		// held signals that the other thread has taken picLock, and drawn signals that a frame has
		// been finished.
		final CountDownLatch held = new CountDownLatch(1), drawn = new CountDownLatch(1);
		final boolean[] drawnDuringLoad = new boolean[1];
		Thread load = new Thread(() -> {
			// as the picture loader holds it for its whole load, then finds it was told to stop
			synchronized (r.picLock) {
				held.countDown();
				try {
					// This gives true only if drawFrame finished while picLock was held, showing
					// that drawing does not wait for the loader.
					drawnDuringLoad[0] = drawn.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ReflectionHelpers.callInstanceMethod(r, "checkStopRequest", ClassParameter.from(loader.getClass(), loader));
			}
		});
		load.start();
		// Waits until the lock is held, and clears the screen so that a fresh bitmap afterwards
		// proves lockCanvas ran for this frame.
		held.await();
		host.screen = null;
		((FrameDrawer) host.engine).drawFrame();
		drawn.countDown();
		load.join();
		assertTrue(drawnDuringLoad[0]);
		assertNotNull(host.screen);
		// The stopped loader leaves the tiles and their bitmaps to the main thread, unchanged and
		// not recycled.
		assertSame(tile, r.ss[0]);
		assertFalse(tile.pic.isRecycled());
	}

	@Test
	public void withNoFadeRandomnessATouchedTileGoesBackToTheFadeSpeedAtItsNextCycle() throws Exception {
		// A fade range of 0 makes every cycle exactly the base of 120 frames.
		prefs.edit().putInt(LGPref.SHARED_PREFS_FPC_BASE.name(), 120).putInt(LGPref.SHARED_PREFS_FPC_RANGE.name(), 0).commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		host.run(100);
		Shape touched = host.renderer().ss[10];
		host.touch(MotionEvent.ACTION_DOWN, touched.center.x, touched.center.y);
		host.run(20);
		// Shortly after the touch the tile cycles in at most 40 frames; at its next cycle it
		// returns to exactly 120.
		assertTrue(touched.framesPerCycle <= 40);
		host.run(1000);
		assertEquals(120, touched.framesPerCycle);
	}

	@Test
	@Config(instrumentedPackages = "com.allarix.photile") // its clock is then Robolectric's
	public void theSlideShowMovesToAnotherPictureEachIntervalOrOnADoubleTap() throws Exception {
		String first = picture("a.png").getPath();
		picture("b.jpg");
		picture("c.jpeg");
		picture("d.gif");
		// Interval "0" is an index into the interval list.
		prefs.edit().putString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), first)
				.putBoolean(LGPref.SHARED_PREFS_SLIDE_SHOW.name(), true)
				.putString(LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name(), "0").commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		// The picture is still the first one at 9 seconds, and by 10.1 seconds a different picture
		// from the same folder has been chosen.
		host.run(9000);
		assertEquals(first, tileImage());
		host.run(1100);
		String second = tileImage();
		assertNotEquals(first, second);
		assertEquals(folder.getRoot(), new File(second).getParentFile());

		// taps while a picture loads are no double tap
		host.run(100);
		// mLoading is set by hand to stand for a picture load in progress.
		host.renderer().mLoading = true;
		doubleTap(host);
		assertEquals(second, tileImage());
		host.renderer().mLoading = false;
		doubleTap(host);
		assertNotEquals(second, tileImage());
	}

	@Test
	public void theIntervalIsAnIndexIntoTheListAndAValueThatIsNoNumberTurnsTheShowOff() {
		prefs.edit().putBoolean(LGPref.SHARED_PREFS_SLIDE_SHOW.name(), true)
				.putString(LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name(), "13").commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		// Index 13 gives a week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
		assertEquals(7 * 24 * 3600 * 1000L, (long) ReflectionHelpers.getField(host.engine, "mRefreshInterval"));
		// The engine reacts to the commit itself, with no looper run, and an interval that is not
		// a number turns the show off.
		prefs.edit().putString(LGPref.SHARED_PREFS_SLIDE_SHOW_INTERVAL.name(), "weekly").commit();
		assertFalse((Boolean) ReflectionHelpers.getField(host.engine, "mDoRefresh"));
	}

	/**
	 * Two touch-downs at one point 100 ms apart, then 50 ms for the picture change to take effect.
	 */
	private void doubleTap(WallpaperHost host) throws Exception {
		host.touch(MotionEvent.ACTION_DOWN, 100, 100);
		host.run(100);
		host.touch(MotionEvent.ACTION_DOWN, 100, 100);
		host.run(50);
	}

	private static boolean fileNotFound(PhotileRenderer r) {
		return ReflectionHelpers.getField(r, "mFileNotFound");
	}

	private String tileImage() {
		return prefs.getString(LGPref.SHARED_PREFS_TILE_IMAGE.name(), "");
	}

	/**
	 * A 600 by 900 picture asked at 100 by 100 halves to 300 by 450 and then to 150 by 225.
	 * Another halving would give 75, below the size asked, so it stops there.
	 */
	@Test
	public void decodeFileHalvesThePictureWhileItStaysAtLeastTheSizeAsked() throws Exception {
		String path = picture("a.png").getPath();
		Bitmap b = BitmapUtil.decodeFile(path, 100, 100, null, null);
		assertEquals(150, b.getWidth());
		assertEquals(225, b.getHeight());
		// Asked at 400 by 500, one halving would give 300, below 400, so the full 600 width is
		// kept.
		assertEquals(600, BitmapUtil.decodeFile(path, 400, 500, null, null).getWidth());
		// An empty path with resources passed gives a picture 240 wide, the width asked.
		assertEquals(240, BitmapUtil.decodeFile("", 240, 400, null, RuntimeEnvironment.getApplication().getResources()).getWidth());
	}
}
