package com.allarix.photile;

/**
 * Whatever the renderer asks to draw its next frame: the wallpaper engine.
 */
public interface FrameDrawer {
	void drawFrame();
}
