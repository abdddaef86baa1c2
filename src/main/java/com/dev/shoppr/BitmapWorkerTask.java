/*
 * Loads an image for a URL off the UI thread and hands it to an ImageView. It checks a memory
 * cache first, then a disk cache, and downloads into the disk cache on a miss. It decodes with a
 * sample size matched to the target size and stores the result in the memory cache. Callers tie a
 * view to a task by setting an AsyncDrawable on it and use cancelPotentialWork to avoid duplicate
 * loads. onPostExecute only draws when the view still points at this task, and the optional
 * Callback is told of start, errors and success.
 */
package com.dev.shoppr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	
	private final WeakReference<ImageView> imageViewReference;
	MCache mCache;
	SimpleDiskCache diskCache;
	boolean animated;
	String url;
	boolean rounded;
	Context mContext;
	com.dev.shoppr.Callback callback;
	boolean corners_rounded;
	/**
	 * Set by a failed download; onPostExecute reports it through the callback.
	 */
	private boolean error = false;
	
	public BitmapWorkerTask(Context c, ImageView imageView, MCache _mcache, boolean _rounded, SimpleDiskCache _diskCache, boolean rounded_corners, com.dev.shoppr.Callback cb) {
		
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		mCache = _mcache;
		rounded = _rounded;
		animated = false;
		diskCache = _diskCache;
		mContext = c;
		corners_rounded = rounded_corners;
		callback = cb;
	}

	@Override
	protected void onPreExecute () {
		if (callback != null) {
			callback.onPreExecute();
		}
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		
		Bitmap image_bmp = null;
		// Params are url, target width and target height, all as strings; a width of "0" skips
		// scaling.
		url = params[0];
		int imageWidth = Integer.parseInt(params[1]);
		int imageHeight = Integer.parseInt(params[2]);
			
		if (mCache != null) {
			image_bmp = mCache.getBitmapFromCache(url);
			Log.d("MCACHE", "LA CACHE SI EXISTE");
		}
		
		if (image_bmp == null) {
			
			InputStream in = null;
			
			// Stays true if the contains check throws, so the image is downloaded again.
			boolean theresnt = true;
			
			try {
				
				if ( diskCache.contains(url)){ 
					theresnt = false;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Any image not served from memory is passed to setImage with animation on.
			animated = true;
			
			if (theresnt) {
				try {
					InputStream is = new URL(url).openStream();
					diskCache.put(url, is);
				} catch (ConnectException ex) {
					error = true;
				} catch (ClientProtocolException e) {
					error = true;
					e.printStackTrace();
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
			
			// This read runs even after a failed download, so an older disk entry can still be
			// used.
			try {
				SimpleDiskCache.InputStreamEntry inputStream = diskCache.getInputStream(url);		
				if (inputStream != null) {						
					in = inputStream.getInputStream();
				}
				
				if (in != null) {
		            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		            
		            // Determine how much to scale down the image
		            
		            int scaleFactor = 1;
		           
		            if (imageWidth != 0) {
		            	// The stored image's size against the target gives the sample size, e.g. a
		            	// 1600x1200 image for 400x300 decodes at inSampleSize 4. imageHeight must not
		            	// be 0 when imageWidth is non-zero.
		            	bmOptions.inJustDecodeBounds = true;
		            	// A second stream is opened because the bounds pass consumes the one it
		            	// reads; the stream in is kept for the real decode.
		            	InputStream bounds = diskCache.getInputStream(url).getInputStream();
		            	BitmapFactory.decodeStream(bounds, null, bmOptions);
		            	bounds.close();
		            	scaleFactor = Math.min(bmOptions.outWidth / imageWidth, bmOptions.outHeight / imageHeight);
		            	// Corner rounding is turned off whenever the target height exceeds the width.
		            	if (imageWidth < imageHeight) {
		            		corners_rounded = false;
		            	}
		            }
		            
		            // A target larger than the image makes the integer division 0, for example
		            // 800/1600 = 0, and inSampleSize needs at least 1.
		            if (scaleFactor < 1) {
		            	scaleFactor = 1;
		            }
		            
		            // Decode the image file into a Bitmap sized to fill the view
		            bmOptions.inJustDecodeBounds = false;
		            bmOptions.inSampleSize = scaleFactor;
		            bmOptions.inPurgeable = true;

		            image_bmp = BitmapFactory.decodeStream(in, null, bmOptions);
					
					if (image_bmp != null && mCache != null) {
						mCache.addBitmapToCache(url, image_bmp);
					}
					
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else {
			Log.d("MCACHE", "LA IMAGEN NO ESTABA EN LA RAM CACHE");
		}
		
		return image_bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		
		// A cancelled task reports error 0 and never draws, even if a bitmap was decoded.
		if (isCancelled()) {
			bitmap = null;
			if (callback != null) {
				callback.onError(0);
			}
		}
		
		if (error && callback != null) {
			callback.onError(0);
		}
		
		if (imageViewReference != null && bitmap != null) {
			
			if (callback != null) {
				// onResult gets null; it only signals that a bitmap is about to be shown.
				callback.onResult(null);
			}
			
			final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask =
                    getBitmapWorkerTask(imageView);
            // The view may have been recycled for another URL; only the task held by its current
            // AsyncDrawable may draw into it.
            if (this == bitmapWorkerTask && imageView != null) {
            	Util.setImage(mContext, imageView, bitmap, animated, rounded, corners_rounded);
            }
		}
	}
	
	/**
	 * Returns null when the view is gone, has no drawable, or holds an ordinary image.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}
	
	/**
	 * Returns false when the view is already loading the same URL, so the caller starts no new
	 * task; a task for a different or an unknown URL is cancelled and true is returned.
	 */
	public static boolean cancelPotentialWork(String url, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        final String bitmapUrl = bitmapWorkerTask.url;
	        if (bitmapUrl == null || !bitmapUrl.equals(url)) {
	            bitmapWorkerTask.cancel(true);
	        } else {
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}

	
	/**
	 * A transparent placeholder set on the ImageView while loading; the weak reference lets the
	 * view find its task without keeping the task alive.
	 */
	static class AsyncDrawable extends ColorDrawable {
	
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
	
		public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
			super(Color.TRANSPARENT);
			bitmapWorkerTaskReference =
	                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}
	
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
