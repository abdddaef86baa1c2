/*
 * Wraps a ViewPager with next and previous arrow images, showing or hiding the arrows as the page
 * changes and remembering which page is selected. setAdapter installs the pages, and
 * setPageVisible jumps to a given page.
 */
package com.dev.shoppr;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageGalleryLayout extends RelativeLayout {
	
	private ViewPager gallery;
	private ImageView nextButton;
	private ImageView previousButton;
	
	private int pageSelected = 0;
	
	private ViewPager.OnPageChangeListener pageChanged = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Example with 3 pages: page 0 shows only next, page 1 shows both, and page 2 shows
			// only previous.
			pageSelected = position;
			
			if ( pageSelected == 0 ) {
		    	nextButton.setVisibility(View.VISIBLE);
		    	previousButton.setVisibility(View.INVISIBLE);
		    } else if ( pageSelected > 0 && pageSelected < gallery.getAdapter().getCount() - 1 ) {
		    	nextButton.setVisibility(View.VISIBLE);	
		    	previousButton.setVisibility(View.VISIBLE);
		    } else {
		    	previousButton.setVisibility(View.VISIBLE);
		    	nextButton.setVisibility(View.INVISIBLE);
		    }
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// do nothing
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// do nothing
		}
	};
	
	public ImageGalleryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflated without a parent, then added, so the layout's root becomes a child of this
		// view.
		View v = LayoutInflater.from(context).inflate(R.layout.image_gallery_layout, null);
		gallery = (ViewPager) v.findViewById(R.id.gallery);
		nextButton = (ImageView) v.findViewById(R.id.nextButton);
		previousButton = (ImageView) v.findViewById(R.id.previousButton);
		
		gallery.setOnPageChangeListener(pageChanged);
		
		addView(v);
		
	}
	
	public void setAdapter(PagerAdapter adapter) {
		gallery.setAdapter(adapter);
		
		// Only a gallery with two or more pages shows the next arrow here; the previous arrow
		// keeps the visibility set by the layout.
		if( adapter.getCount() > 1 )
			nextButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Updated only in onPageSelected, so it stays 0 until the first page change.
	 */
	public int getPageSelected() {
		return pageSelected;
	}
	
	public void setPageVisible(int pSelected) {
		gallery.setCurrentItem(pSelected);
	}
	

}
