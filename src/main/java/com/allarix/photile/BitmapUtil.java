package com.allarix.photile;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtil {

	/**
	 * Decodes the picture at path, or the default image when path is "", halving its size while
	 * it stays at least reqW x reqH. Returns null when it can't be decoded.
	 */
	public static Bitmap decodeFile(String path, int reqW, int reqH, BitmapFactory.Options opts, Resources res) {
		if (opts == null) opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(path, opts, res);
		opts.inSampleSize = 1;
		while (opts.outWidth / (opts.inSampleSize * 2) >= reqW && opts.outHeight / (opts.inSampleSize * 2) >= reqH) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return decode(path, opts, res);
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts, Resources res) {
		if (path.equals("")) return BitmapFactory.decodeResource(res, R.drawable.default_image, opts);
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Scales the picture to cover w x h. A cropScale under 1 takes that part of it, placed by the
	 * offsets (0 left or top, 0.5 centred, 1 right or bottom).
	 */
	public static Bitmap cropAndScaleBitmapTo(Bitmap src, int w, int h, float cropScale, float cropOffsetX, float cropOffsetY) {
		float scale = Math.min(src.getWidth() / (float) w, src.getHeight() / (float) h) * cropScale;
		float partW = w * scale;
		float partH = h * scale;
		int left = (int) ((src.getWidth() - partW) * cropOffsetX);
		int top = (int) ((src.getHeight() - partH) * cropOffsetY);

		Bitmap result = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, new Rect(left, top, left + (int) partW, top + (int) partH),
				new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
