/*
 * Full-screen gallery for one publication's images that also lets the user like or unlike it. The
 * publication and starting page come from the launching intent, and the gallery adapter is built
 * once the layout has a width. Every like change, and the back button, stores is_liking as the
 * activity result, so the caller can update its copy.
 */
package com.dev.shoppr;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPictureActivity extends Activity {
	
	Context mContext;
	ImageView goBack;
	ImageView likePublication;
	Publication publication;
	private int pageSelected;
	private ImageGalleryLayout gallery;
	private ImageGalleryAdapter galleryAdapter;
	/**
	 * Opened in onCreate on the same thumbnails directory and size limit as SettingsActivity, then
	 * handed to the gallery adapter.
	 */
	private SimpleDiskCache diskCache;

	private View.OnClickListener goBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Returns the current like state, which differs from the one received if the user
			// toggled it here.
			Intent intent = new Intent();
			intent.putExtra("is_liking", publication.isLiking());
			setResult(RESULT_OK, intent);
			((Activity)mContext).finish();
		}
	};

	private View.OnClickListener likingPublication = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Sends the current state to Util along with the id; the reply goes to
			// onFinishLikePublication.
			Util.likePublication(publication.isLiking(), publication.getId(), mContext, cb_like);
		}
	};
	
	private Callback cb_like = new Callback() {
		
		@Override
		public void onResult(String result) {
			onFinishLikePublication(result);
		}
		
		@Override
		public void onPreExecute() {}
		
		@Override
		public void onError(int status) {}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_picture);
        mContext = this;
        
        ActionBar actionBar = getActionBar(); 
        
        actionBar.hide();
        
        goBack = (ImageView) findViewById(R.id.goBack);
        
        likePublication = (ImageView) findViewById(R.id.likePublication);
        
        Intent intent = getIntent();
        
        Bundle bundle = intent.getExtras();

        // Both extras are required; without extras, bundle is null and onCreate fails here.
        publication = bundle.getParcelable("publication");                

        pageSelected = bundle.getInt("pageSelected");

        gallery = (ImageGalleryLayout) findViewById(R.id.gallery);
        
        String cachePath;
		
		// Same storage choice as SettingsActivity: the internal cache when removable external
		// storage is not mounted or there is no external cache directory.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable() || getApplicationContext().getExternalCacheDir() == null) {
			cachePath = getApplicationContext().getCacheDir().getPath();
	    } 
		else {
			cachePath = getApplicationContext().getExternalCacheDir().getPath();
	    }
		File diskCacheDir = new File(cachePath + File.separator + "thumbnails");
        try {
			diskCache = SimpleDiskCache.open(diskCacheDir, 1, 1024 * 1024 * 10);
		} 
        catch (IOException e) {
			e.printStackTrace();
		}

        goBack.setOnClickListener(goBackListener);
       

        // A filled heart when the publication is already liked, an outline otherwise.
        if(publication.isLiking()) {
			likePublication.setImageResource(R.drawable.heart);
		}
		else {
			likePublication.setImageResource(R.drawable.heart_outline);
		}

        likePublication.setOnClickListener(likingPublication);


	}

	/**
	 * Nothing changes unless the reply has "success" set to true. The icon and toast follow the
	 * state before the flip; the flag is then inverted and stored as the result, so leaving by the
	 * system back key also reports it.
	 */
	protected void onFinishLikePublication(String result) {
		try {
			String text;
			if(result != null) {
				JSONObject jsonObject = new JSONObject(result);
				boolean success = jsonObject.getBoolean("success");

				if(success) {

					if(publication.isLiking()) {
						likePublication.setImageResource(R.drawable.heart_outline);
						text = "Ya no te gusta esta publicación";
					}
					else {
						likePublication.setImageResource(R.drawable.heart);
						text = "Te gusta esta publicación";
					}

					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
					publication.setLiking(!publication.isLiking());
					setResult(RESULT_OK, new Intent().putExtra("is_liking", publication.isLiking()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change but builds the adapter only once. Waiting for focus lets
		// gallery.getWidth() return the laid-out width instead of 0 as in onCreate.
		if (galleryAdapter != null) return;
		galleryAdapter = new ImageGalleryAdapter(mContext, publication.getImages(), diskCache,gallery.getWidth(),null);
		gallery.setAdapter(galleryAdapter);
		// Opens on the page that the caller passed in.
		gallery.setPageVisible(pageSelected);
	}
	
	
}
