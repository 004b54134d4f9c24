// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import me.architania.archlib.connection.Http;

/** Text and bitmap files by path. */
public class FileUtils {

	public static String readFileToString(String path) throws IOException {
		return new String(Http.readAll(new FileInputStream(path)), StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(String content, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/** Stores the bitmap as PNG. */
	public static void writeBitmapToFile(Bitmap bitmap, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** The decoded file, or null when it is missing or no image. */
	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
