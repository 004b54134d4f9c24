// Replacement for the vendor's asyst library (not served anywhere), written from the app's calls.
package id.co.asyst.mobile.android.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import id.co.asyst.mobile.android.requestenums.DownloadInfo;
import id.co.asyst.mobile.android.utils.CommonUtils;

/**
 * Loads an image by URL and keeps it as a file in CommonUtils.getBaseDirectory, named by
 * CommonUtils.extractFilenameFromImgUrl. A stored copy younger than the TTL (of any age when
 * limitless) is served; an older one is reported with onExpired and downloaded again; refresh
 * always downloads. onLoaded gives the bitmap (null on failure) and the copy's time, on the main
 * thread.
 */
public class ImageCacheManager {

	public interface ImageCacheListener {
		void onLoaded(Object tag, Bitmap bitmap, long lastUpdate);

		void onExpired(int index, long lastUpdate);
	}

	private Context context;
	private RequestManager requestManager;
	private ImageCacheListener imageCacheListener;
	private boolean limitless;
	private boolean refresh;
	private long cacheTTL = 24 * 60 * 60 * 1000L;
	private int requestCount;

	public ImageCacheManager(Context context) {
		this.context = context;
		requestManager = new RequestManager(context);
	}

	/** Stored copies never expire. */
	public void setLimitless(boolean limitless) {
		this.limitless = limitless;
	}

	/** Download even when a stored copy is fresh. */
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public void setCacheTTL(long cacheTTL) {
		this.cacheTTL = cacheTTL;
	}

	public void setImageCacheListener(ImageCacheListener imageCacheListener) {
		this.imageCacheListener = imageCacheListener;
	}

	/** The downloader, for headers and settings of the next downloads. */
	public RequestManager getRequestManager() {
		return requestManager;
	}

	/** The tag comes back with the result. */
	public void request(final Object tag, String url) {
		final ImageCacheListener listener = imageCacheListener;
		final File file = new File(CommonUtils.getBaseDirectory(context) + CommonUtils.extractFilenameFromImgUrl(url));
		final int index = requestCount++;
		if (!refresh && file.exists()) {
			final long lastUpdate = file.lastModified();
			if (limitless || System.currentTimeMillis() - lastUpdate < cacheTTL) {
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				ConnectionManager.onMainThread(() -> {
					if (listener != null)
						listener.onLoaded(tag, bitmap, lastUpdate);
				});
				return;
			}
			ConnectionManager.onMainThread(() -> {
				if (listener != null)
					listener.onExpired(index, lastUpdate);
			});
		}
		requestManager.setRequestListeners(new RequestManager.RequestListeners() {
			@Override
			public void onRequestProgress(DownloadInfo requestInfo, Long currentDownload) {
			}

			@Override
			public void onRequestComplete(RequestManager manager, Boolean success, Bitmap bitmap,
					String resultString, Object resultRaw) {
				Bitmap image = success ? bitmap : null;
				if (image != null)
					write(file, (byte[]) resultRaw);
				if (listener != null)
					listener.onLoaded(tag, image, System.currentTimeMillis());
			}
		});
		requestManager.request(url);
	}

	private static void write(File file, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
