package com.dranerel.garudaindonesiaairlines.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decode options for downloaded pictures, and rotation for the e-card.
 */
public class BitmapUtils {

	/**
	 * Full colour with alpha, for pictures that may be transparent.
	 */
	public static BitmapFactory.Options getOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	/**
	 * Banners are opaque photos, so they are decoded without alpha at half the memory.
	 */
	public static BitmapFactory.Options getOptionsForBanner() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	/**
	 * Returns a new bitmap turned clockwise by the given degrees.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
