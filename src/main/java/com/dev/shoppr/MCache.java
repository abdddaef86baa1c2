/*
 * Keeps bitmaps in memory under string keys with least-recently-used eviction; sizeOf counts each
 * bitmap in whole kilobytes, so maxSize is a budget in KB. A 100x100 ARGB_8888 bitmap is 40000
 * bytes, counted as 39. BitmapTask stores its bitmap under the key passed to execute only when
 * that key is absent, then returns the bitmap.
 */
package com.dev.shoppr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

class MCache extends LruCache<String, Bitmap> {
	@SuppressLint("NewApi")
	public MCache(int maxSize) {
	    super(maxSize);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(String key, Bitmap bmp) {
		// Integer division means a bitmap under 1024 bytes counts as 0 and takes no budget.
		return bmp.getByteCount() / 1024;
	}

	public void addBitmapToCache(String key, Bitmap bmp) {
		put(key, bmp);
	}

	public Bitmap getBitmapFromCache(String key) {
		return get(key);
	}

	class BitmapTask extends AsyncTask<String, String, Bitmap> {
		Bitmap bmp = null;
		MCache cache;

		public BitmapTask(Bitmap bmp, MCache cache) {
			this.bmp = bmp;
			this.cache = cache;
		}

		@Override
		protected Bitmap doInBackground(String... strings) {
			String key = strings[0];
			if (getBitmapFromCache(key) == null) {
				cache.put(key, bmp);
			}
			
			return bmp;
		}
	}
}
