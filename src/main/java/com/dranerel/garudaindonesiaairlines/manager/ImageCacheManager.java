package com.dranerel.garudaindonesiaairlines.manager;

import android.content.Context;
import android.graphics.Bitmap;

import id.co.asyst.mobile.android.utils.CommonUtils;

/**
 * Loads an image through the library's image cache and also tells the listener the path of the
 * cached file, so a view can load the image from there.
 */
public class ImageCacheManager {

	private Context context;
	private id.co.asyst.mobile.android.manager.ImageCacheManager imageCacheManager;
	private ImageCacheListener imageCacheListener;

	public ImageCacheManager(Context context) {
		this.context = context;
		imageCacheManager = new id.co.asyst.mobile.android.manager.ImageCacheManager(context);
	}

	public void setCacheTTL(long cacheTTL) {
		imageCacheManager.setCacheTTL(cacheTTL);
	}

	public void setImageCacheListener(ImageCacheListener imageCacheListener) {
		this.imageCacheListener = imageCacheListener;
	}

	/** The tag comes back with the result, with the file the image is cached in. */
	public void request(Object tag, String url) {
		final ImageCacheListener listener = imageCacheListener;
		final String filePathName = CommonUtils.getBaseDirectory(context)
				+ CommonUtils.extractFilenameFromImgUrl(url);
		imageCacheManager.setImageCacheListener(new id.co.asyst.mobile.android.manager.ImageCacheManager.ImageCacheListener() {
			@Override
			public void onLoaded(Object tag, Bitmap bmp, long lastUpdate) {
				if (listener != null)
					listener.onLoaded(tag, bmp, lastUpdate, filePathName);
			}

			@Override
			public void onExpired(int index, long lastUpdate) {
				if (listener != null)
					listener.onExpired(index, lastUpdate);
			}
		});
		imageCacheManager.request(tag, url);
	}

	public interface ImageCacheListener {
		public void onLoaded(Object extraData, Bitmap bmp, long ttl, String filePathName);

		public void onExpired(int requestId, long ttl);
	}
}
