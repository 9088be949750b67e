package com.allarix.photile;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the wallpaper as its host would and writes what it drew to target/photile-start.png.
 * mvn -q test -Dtest=PhotileStart [-Dpicture=/path/to/picture]; without a picture the default
 * image is tiled. NATIVE graphics draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotileStart {
	@Test
	public void start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(PhotileApp.LGPref.SHARED_PREFS_TILE_IMAGE.name(), System.getProperty("picture", "")).commit();
		WallpaperHost host = new WallpaperHost(480, 800);
		host.run(Long.getLong("millis", 3000));

		File png = new File("target/photile-start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Photile drew " + png);
	}
}
