// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.callback;

import android.graphics.Bitmap;

/** Receives an image that was downloaded. */
public interface RetrieveImageCallback {
	void imageDownloaded(Bitmap bitmap);
}
