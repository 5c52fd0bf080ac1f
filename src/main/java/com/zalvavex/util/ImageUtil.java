/*
 * Downloads bitmaps by URL and caches them in one process-wide instance. On a cache miss it
 * returns null at once and starts a thread that fetches the bytes with a 10-second timeout and
 * decodes them. That thread caches the bitmap and then posts the callback to the main looper, so
 * the callback may touch views.
 */
package com.zalvavex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageUtil {

	private static ImageUtil instance = null;

	/**
	 * The map is synchronized because download threads write to it while the main thread reads;
	 * entries are never removed.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * The handler is bound to the main looper, so callbacks run on the UI thread whichever thread
	 * posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoad(Bitmap bmp, String url);
	}

	private ImageUtil() {}

	public static synchronized ImageUtil getInstance() {
		if (instance == null)
			instance = new ImageUtil();
		return instance;
	}

	/** the cached image, else null while a thread loads it and then calls back on the main thread */
	public Bitmap getBitmapByUrl(final String url, final ImageCallback callback) {
		Bitmap bmp = cache.get(url);
		if (bmp != null)
			return bmp;
		new Thread() {
			@Override
			public void run() {
				byte[] data = HttpUtils.getBytesFromUrl(url, 10);
				final Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// A failed download or undecodable data caches nothing and never calls back; a
				// later request for the same URL tries again.
				if (bmp != null) {
					cache.put(url, bmp);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoad(bmp, url);
						}
					});
				}
			}
		}.start();
		return null;
	}
}
