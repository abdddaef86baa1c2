/*
 * Feeds a ViewPager with one page per Image. Each page is inflated from a layout and filled by
 * Picasso from the site host plus the image's relative URL. A per-page Picasso callback hides the
 * spinner on success. On failure it shows a reload view whose click retries the same load with the
 * same callback, so a page can be retried any number of times. The optional click listener is
 * attached to each image view.
 */
package com.dev.shoppr;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageGalleryAdapter extends PagerAdapter {

	private Context mContext;
	private List<Image> images;
	private LayoutInflater inflater;
	private SimpleDiskCache diskCache;
	private int layoutWidth;
	private View.OnClickListener clickListener;
	
	public ImageGalleryAdapter(Context c, List<Image> i, SimpleDiskCache sdiskCache, int width, View.OnClickListener clickEvent) {
		mContext = c;
		images = i;
		diskCache = sdiskCache;
		layoutWidth = width;
		clickListener = clickEvent;
		inflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// object is what instantiateItem returned, the inflated page root, so a plain identity
		// check matches a page to its view.
		return view == (RelativeLayout) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
        
		final View view = inflater.inflate(R.layout.image_gallery_adapter, container, false);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.imageLayout);
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        final Image image = images.get(position);
    	
    	com.squareup.picasso.Callback callbackImage = new com.squareup.picasso.Callback() {

    		// Inside the click listener, this would mean the listener, so the callback keeps a
    		// reference to itself to pass to the retry.
    		com.squareup.picasso.Callback thisCallback = this;
			ProgressBar loadingImage;
			RelativeLayout reloadImageView; 
			
    		{
				// The initializer runs when the callback is created and finds the spinner and
				// reload views inside this page's own layout.
				loadingImage = (ProgressBar) view.findViewById(R.id.loadingImage);
	    		reloadImageView = (RelativeLayout) view.findViewById(R.id.reloadImage);
    		}
			
			@Override
    		public void onSuccess() { 
				loadingImage.setVisibility(View.GONE);
			}

    		@Override
    		public void onError() {
    			loadingImage.setVisibility(View.GONE);
    			reloadImageView.setVisibility(View.VISIBLE);
    			
    			View.OnClickListener clickToReloadImage = new View.OnClickListener() {

    				@Override
					public void onClick(View v) {
						reloadImageView.setVisibility(View.GONE);
						loadingImage.setVisibility(View.VISIBLE);
						
						// The URL is rebuilt on each click from the same image, so a retry
						// requests exactly what failed.
						String tmpUrl = "http://www.marketplace.example" + image.getImageUrl();
				  		Picasso.with(mContext).load(tmpUrl).into(imageView, thisCallback);
					}
    				
				};

    			reloadImageView.setOnClickListener( clickToReloadImage );
    		}
		};
	  		
        String url = "http://www.marketplace.example" + image.getImageUrl();
        Picasso.with(mContext).load(url).into(imageView, callbackImage);
        
        // PagerAdapter requires the page to be added to the container here; destroyItem removes it
        // again.
        container.addView(view);
		if (clickListener != null)
            imageView.setOnClickListener(clickListener);
		return view;
	}
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

}
