package com.pribelix.android.sdk.rich.view;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of card images keyed by their URL, using at most an eighth of the
 * maximum heap.
 */
public class ImageCache {

	private static final LruCache<String, Bitmap> memoryCache;

	static {
		// Sizes are counted in kilobytes, so the limit fits an int whatever the heap size.
		int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// E.g. a 256 MB heap is 262144 KB, giving a 32768 KB limit.
		memoryCache = new LruCache<String, Bitmap>(maxMemoryKb / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A bitmap under 1 KB counts as 0 and never adds toward the limit.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * @return the cached bitmap, or null when the URL is not cached
	 */
	public static Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	public static void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}
}
