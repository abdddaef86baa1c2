/*
 * Shows one marketplace publication and lets the viewer like it or message its owner, while the
 * owner can toggle its state or delete it. onCreate takes the publication either from a parcelable
 * "publication" extra or from a "url" extra fetched through GetFromServer into cb and then
 * onFinishGetPublication. Either way, comments, the like check and a view-counter update are
 * started, and getView fills the views. For a parcel, getView runs on the first window focus; for
 * the URL path, it runs right after parsing. Server calls go through GetFromServer and
 * PostToServer with Callback objects that update the shared publication field and the like flags.
 * Write requests carry a "_method" parameter naming PUT, DELETE or delete.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPublicationActivity extends ActionBarActivity {
	
	private RelativeLayout notFoundLayout;
	private RelativeLayout locationlayout;
	
	Publication publication;
	Context mContext;
	ScrollView container;
	
	RelativeLayout mainContent;
	
	TextView titleText;
	TextView descriptionText;
	TextView prizeText;
	
	RelativeLayout imageContainer;
	ProgressBar loading;
	UserBannerLayout userBanner;
	
	CommentsLayout commentsLayout;
	RelativeLayout mainLayout;
	
	private RelativeLayout acceptChange;
	
	SessionManager session;
	
	TextView state;
	private TextView locationText;
	
	SimpleDiskCache diskCache;
	
	private RelativeLayout stateLayout;
	/**
	 * Guards onWindowFocusChanged so getView runs only once on the parcel path, because focus
	 * changes can repeat during the activity's life.
	 */
	boolean isLoaded = false;
	
	CommentViewAdapter commentView;
	private ImageGalleryLayout gallery;

	private ImageGalleryAdapter galleryAdapter;
	
	// Bottom toolbar
	private RelativeLayout bottomToolbar;
	ImageView addToFavorites;
	private TextView stateButton;
	private TextView viewCount;
	
	String comments_url;
	
	/**
	 * Mirrors whether the current user likes the publication; clickOnAddToFavorites reads it to
	 * choose between sending a like and removing one.
	 */
	boolean like_publication;
	/**
	 * cb_like serves both the initial GET check and each toggle POST, so this flag marks that the
	 * next result is the initial check.
	 */
	boolean first_check_like = true;
	/**
	 * Set in getView when the current user owns the publication; onCreateOptionsMenu reads it
	 * after invalidateOptionsMenu rebuilds the menu.
	 */
	boolean SHOW_DELETE_OPTION = false;
	
	int id;
	/**
	 * True when loading by URL, so onWindowFocusChanged does not render the empty placeholder
	 * Publication; onFinishGetPublication calls getView itself once data arrives.
	 */
	boolean isFromServer = false;
	
	/**
	 * Request code for ShowPictureActivity, matched in onActivityResult to read back the like
	 * state.
	 */
	private final static int VIEW_FULL_SCREEN = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_publication);
		
		mContext = this;
		session = new SessionManager(mContext);
		
		// DiskCache
	    String cachePath;
		// Uses the external cache when storage is mounted or not removable and getExternalCacheDir
		// is non-null, since that call can return null; otherwise it uses the internal cache
		// directory.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
	            !Environment.isExternalStorageRemovable()) && getApplicationContext().getExternalCacheDir() != null) {
	        cachePath = getApplicationContext().getExternalCacheDir().getPath();
	    } else {
	        cachePath = getApplicationContext().getCacheDir().getPath();
	    }
		
		File file = new File(cachePath + File.separator + "thumbnails");
	    // If opening throws, the trace is printed and diskCache stays null; that value is still
	    // handed to userBanner and later to the gallery adapter.
	    try {
			// 10 * 1024 * 1024 = 10,485,760 bytes.
			diskCache = SimpleDiskCache.open(file, 1, 10 * 1024 * 1024); // 10MB
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		container = (ScrollView) findViewById(R.id.offer_publication_activity);
		loading = (ProgressBar) findViewById(R.id.loading);
		mainContent = (RelativeLayout) findViewById(R.id.mainContent);

		titleText = (TextView) findViewById(R.id.titleTextView);
		descriptionText = (TextView) findViewById(R.id.descriptionTextView);
		prizeText = (TextView) findViewById(R.id.prizeTextView);

		imageContainer = (RelativeLayout) findViewById(R.id.main_linearLayout);

		
		userBanner = (UserBannerLayout) findViewById(R.id.userBanner);
		userBanner.setDiskCache(diskCache);
	
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		commentsLayout = (CommentsLayout) findViewById(R.id.commentsLayout);
		acceptChange = (RelativeLayout) findViewById(R.id.acceptChangeView);
		viewCount = (TextView) findViewById(R.id.viewCountText);
		bottomToolbar = (RelativeLayout) findViewById(R.id.bottomToolbar);
		addToFavorites = (ImageView) findViewById(R.id.addToFavorites);
		stateButton = (TextView) findViewById(R.id.soldedButton);
		stateButton.setOnClickListener(changeStateListener);
		
		//offer
		state = (TextView) findViewById(R.id.state);
		stateLayout = (RelativeLayout) findViewById(R.id.stateLayout);
		notFoundLayout = (RelativeLayout) findViewById(R.id.notFoundLayout);
		
		locationlayout = (RelativeLayout) findViewById(R.id.locationLayout);
		locationText = (TextView) findViewById(R.id.locationText);
		
		// Placeholder so publication is non-null before either extra is read; it is replaced by
		// the parcel or by the parsed server response.
		publication = new Publication();
		
		gallery = (ImageGalleryLayout) findViewById(R.id.gallery);
		
		
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		
		// Network work starts immediately, but getView waits for window focus, so mainLayout has
		// been laid out by the time getView reads its width for the gallery.
		if (i.hasExtra("publication")) {
			publication = bundle.getParcelable("publication");
			
			comments_url = "http://www.marketplace.example/publications/" + publication.getId() + "/comments";
			
			userBanner.setData(publication.getUser());
			commentsLayout.setUrl(comments_url);
			commentsLayout.loadComments();
			setLikingPublication();
			updateViewCounter();
			
		} else if (i.hasExtra("url")) {
			isFromServer = true;
			String url = bundle.getString("url");
			GetFromServer getPublication = new GetFromServer(mContext, url, cb);
			getPublication.execute();
		}
		
		addToFavorites.setOnClickListener(clickOnAddToFavorites);
		
	}
	
	/**
	 * Increments the local count and then PUTs the new value, so the screen shows the count
	 * including this visit. For example, a count of 41 becomes 42 locally and
	 * publication[view_counter]=42 is sent. The callback is null, so the reply is ignored.
	 */
	private void updateViewCounter() {
		
		String url = "http://www.marketplace.example/publications/" + publication.getId();
		int count = publication.getViewCount();
		count ++;
		publication.setViewCount(count);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("publication[view_counter]", Integer.toString(count)));
		data.add(new BasicNameValuePair("_method", "PUT"));
		PostToServer updateCounter = new PostToServer(mContext, url, data, null);
		updateCounter.execute();
	}
	
	
	/**
	 * Runs while first_check_like is still true, so a "success" of true in the reply means the
	 * user already likes this publication.
	 */
	private void setLikingPublication() {
		String url = "http://www.marketplace.example/like_publications/" + Integer.toString(publication.getId());
		GetFromServer getLike = new GetFromServer(mContext, url, cb_like);
		getLike.execute();
	}
	
	com.dev.shoppr.Callback cb = new com.dev.shoppr.Callback() {
		
		@Override
		public void onResult(String result) {
			onFinishGetPublication(result);
		}
		
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onError(int errorCode) {
			if (errorCode == 404) {
				loading.setVisibility(View.GONE);
				notFoundLayout.setVisibility(View.VISIBLE);
				
			}
			
		}
	};

	
	com.dev.shoppr.Callback cb_like = new com.dev.shoppr.Callback() {

		@Override
		public void onResult(String result) {
			onLikePublicationFinish(result);
		}

		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onError(int errorCode) {
			
		}
	};
	
	/**
	 * The first result sets the heart icon and like_publication directly from "success". Every
	 * later result answers a tap, where "success" means the toggle was accepted, so the flag and
	 * icon flip and a toast is shown; a false result leaves both unchanged. A null result is
	 * ignored.
	 */
	protected void onLikePublicationFinish(String result) {
		try {
			if (result != null) {

				JSONObject jsonData = new JSONObject(result);

				boolean success = jsonData.getBoolean("success");

				if (first_check_like) {
					first_check_like = false;
					if (success) {
						addToFavorites.setImageResource(R.drawable.ic_action_heart_red);
						like_publication = true;
				        
					} else {
						addToFavorites.setImageResource(R.drawable.ic_action_heart);
						like_publication = false;
					}
				} else if (success) {
					String notificationText;
					if (like_publication) {
						addToFavorites.setImageResource(R.drawable.ic_action_heart);
						notificationText = "Ya no te gusta esta publicación";
						like_publication = false;
					} else {
						addToFavorites.setImageResource(R.drawable.ic_action_heart_red);
						notificationText = "Te gusta esta publicación";
						like_publication = true;
					}
					
					Toast.makeText(mContext, notificationText, Toast.LENGTH_SHORT).show();
				}
				
				// Keeps the parceled publication in step, because ShowPictureActivity receives it
				// and onActivityResult compares against isLiking.
				publication.setLiking(like_publication);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener clickOnAddToFavorites = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If already liked, the request POSTs to like_publications/<id> with _method=delete;
			// otherwise it POSTs the publication id to like_publications. For example, id 7 while
			// liked sends to "/7" with only [_method=delete]. The reply goes to cb_like, which
			// flips the state.
			String url = "http://www.marketplace.example/like_publications";
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			if (like_publication)
				url += "/" + publication.getId();
			else
				data.add(new BasicNameValuePair("like_publication[publication_id]", Integer.toString(publication.getId())));
			
			if (like_publication)
				data.add(new BasicNameValuePair("_method", "delete"));
			
			PostToServer likePublication = new PostToServer(mContext, url, data, cb_like);
			likePublication.execute();
		}
	};
	
	/**
	 * Expects a JSON object with a "publication" key and then repeats the parcel path's setup,
	 * plus an immediate getView. A null result or a JSON error leaves the spinner visible.
	 */
	protected void onFinishGetPublication(String result) {
		if (result != null) {
			
			try {
				JSONObject json = new JSONObject(result);
				JSONObject publicationJson = json.getJSONObject("publication");	
				publication = new Publication(publicationJson);

				userBanner.setData(publication.getUser());
				
				comments_url = "http://www.marketplace.example/publications/" + publication.getId() + "/comments";
				
				commentsLayout.setUrl(comments_url);
				commentsLayout.loadComments();
				setLikingPublication();
				updateViewCounter();
				getView();
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}


	private void getView() {
		
		// The owner is checked here with Util.getCurrentUserId to pick the menu, and again below
		// with session.getUserId to show the toolbar.
		if (Util.getCurrentUserId(mContext) == publication.getUser().getId()) {
			SHOW_DELETE_OPTION = true;
			invalidateOptionsMenu();
		}

		// A distance of -1 means the publication has no location.
		if (publication.getDistance() != -1) {
			locationText.setText("A " + Double.toString(publication.getDistance()) + " km de ti");
		} else {
			locationText.setText("Sin ubicación");
		}
		
		titleText.setText(publication.getTitle());
		Util.likify(mContext, descriptionText, publication.getDescription());
		descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
		

		// Only type 1 shows a price and uses the "sold" wording; every other type hides the price
		// and uses the "found" wording.
		if (publication.getType() == 1)
			prizeText.setText(publication.getPrize());
		else
			prizeText.setVisibility(View.GONE);
		
		if (publication.isAcceptChange()) 
			acceptChange.setVisibility(View.VISIBLE);

		// The owner's button names the next action: state 0 offers to mark the item done, and
		// state 1 offers to reopen it. Non-owners see a state badge only when the state is 1.
		if (publication.getUser().getId() == session.getUserId()) {
			
			if (publication.getType() == 1) {
				if (publication.getState() == 0)
					stateButton.setText("Ya lo vendí");
				else
					stateButton.setText("Aún lo vendo");
			}
			else {
				if (publication.getState() == 0)
					stateButton.setText("Ya lo encontré");
				else
					stateButton.setText("Aún lo busco");
			}
			
			
			bottomToolbar.setVisibility(View.VISIBLE);
			
		} else if (publication.getState() == 1) {
			if (publication.getType() == 1) {
				state.setText("Vendido");	
			} else
				state.setText("Encontrado");
			stateLayout.setVisibility(View.VISIBLE);
		}
		
		
		viewCount.setText(Integer.toString(publication.getViewCount()));
			
		if (publication.hasImages()) {
			// The gallery is sized by mainLayout's current width, which is why this method needs a
			// completed layout.
			galleryAdapter = new ImageGalleryAdapter(mContext, publication.getImages(), diskCache, mainLayout.getWidth(), viewFullScreenImage);
			gallery.setAdapter(galleryAdapter);
		}
		else
			gallery.setVisibility(View.GONE);

		// Hides the spinner and reveals the filled content in one step.
		showContent();
	}

	private View.OnClickListener viewFullScreenImage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, ShowPictureActivity.class);
			// Passes the whole publication so the picture screen can show and change the like
			// state; the result returns under VIEW_FULL_SCREEN.
			i.putExtra("publication", publication);
			i.putExtra("pageSelected", gallery.getPageSelected());
			startActivityForResult(i, VIEW_FULL_SCREEN);
		}
	};
	

	private void showContent() {
		loading.setVisibility(View.GONE);
		mainContent.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// publication is null here only if the parcel extra held null.
		if (!isLoaded && publication != null) {	
			if (!isFromServer) {
				getView();
				isLoaded = true;
			}
		}
	};

	/**
	 * SHOW_DELETE_OPTION starts false, so every user first sees "new message"; the owner's delete
	 * item appears after getView invalidates the menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show_publication, menu);
		
		MenuItem item = menu.findItem(R.id.delete);
		MenuItem itemMessage = menu.findItem(R.id.new_message);
		
		if (SHOW_DELETE_OPTION) {
			item.setVisible(true);
			itemMessage.setVisible(false);
		} else {
			item.setVisible(false);
			itemMessage.setVisible(true);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     switch(requestCode) {
	        case (VIEW_FULL_SCREEN) : {
	             if (resultCode == Activity.RESULT_OK) {
	                 // The icon is redrawn only when the returned is_liking differs from what the
	                 // publication already records.
	                 like_publication = data.getExtras().getBoolean("is_liking");
	                 if (like_publication != publication.isLiking()) {
		                 publication.setLiking(like_publication);
		                 if (publication.isLiking())
		                	 addToFavorites.setImageResource(R.drawable.ic_action_heart_red);
		                 else
		                	 addToFavorites.setImageResource(R.drawable.ic_action_heart);
	                 }
	             }
	             break;
	        }
	     }
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.new_message) {
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtra("publication_id", publication.getId());
			i.putExtra("receptor_id", publication.getUser().getId());
			i.putExtra("receptor_name", publication.getUser().getFullName());
			i.putExtra("publication_name", publication.getTitle());
			
			String avatar_url = publication.getUser().getAvatarUrl();
			// A relative avatar path is prefixed with the site root; an avatar flagged as outside
			// is used as given.
			if (!publication.getUser().isOutsideAvatar())
				avatar_url = "http://www.marketplace.example" + avatar_url;
			
			i.putExtra("avatar_url", avatar_url);
			i.putExtra("avatar_width", publication.getUser().getImageWidth());
			
			startActivity(i);
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			return true;
			
		} else if (id == R.id.delete) {
			// This branch does not return true, so after the confirmation opens the call also
			// reaches super.onOptionsItemSelected.
			Util.showQuestionDialog("¿Está seguro de eliminar esta publicación?",
						"Eliminar publicación", mContext, deleteDialogListemer);
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * onPreExecute opens the progress dialog, and onResult dismisses it in every outcome,
	 * including a null result. On success it shows a confirmation and finishes the activity.
	 */
	private com.dev.shoppr.Callback cb_delete_publication = new com.dev.shoppr.Callback() {
		ProgressDialog deleteProgress;
		
		@Override
		public void onResult(String result) {
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						Util.showOKDialog("La publicación ha sido eliminada exitosamente", "", mContext);
						finish();
					} else {
						Util.showOKDialog("Ha ocurrido un error", "Error", mContext);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			deleteProgress.dismiss();
		}
		
		@Override
		public void onPreExecute() {
			deleteProgress = Util.showProgressDialog(mContext, "Eliminando publicación...");
		}

		@Override
		public void onError(int errorCode) {
			
		}
	};
	
	private DialogInterface.OnClickListener deleteDialogListemer = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button sends the DELETE request; the dialog is dismissed for any
			// button.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String url = "http://www.marketplace.example/publications/" + publication.getId();
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				
				data.add(new BasicNameValuePair("_method", "DELETE"));
				
				// Peticion al servidor
				PostToServer deletePublication = new PostToServer(mContext, url, data, cb_delete_publication);
				deletePublication.execute();
				
				break;


			default:
				break;
			}
			
			dialog.dismiss();		
		}
	};
	
	/**
	 * The server response carries only "success", so on success the local state is flipped to
	 * match the value changeStateListener sent, and the button is relabelled with the same texts
	 * getView uses.
	 */
	private com.dev.shoppr.Callback cb_change_state = new com.dev.shoppr.Callback() {
		ProgressDialog progressDialog;

		@Override
		public void onResult(String result) {
			progressDialog.dismiss();
			try {
				if (result != null) {
					
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						
						// For example, with state 0 the listener sends 1; on success the state
						// becomes 1, and a type 1 item's button then reads "Aún lo vendo".
						if (publication.getState() == 0)
							publication.setState(1);
						else
							publication.setState(0);
						
						if (publication.getType() == 1) {
							if (publication.getState() == 0)
								stateButton.setText("Ya lo vendí");
							else
								stateButton.setText("Aún lo vendo");
						}
						else {
							if (publication.getState() == 0)
								stateButton.setText("Ya lo encontré");
							else
								stateButton.setText("Aún lo busco");
						}
						
					} else {
						Util.showDialog("Ocurrio un error", "Error", mContext);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPreExecute() {
			progressDialog = Util.showProgressDialog(mContext, "Cargando...");
		}

		@Override
		public void onError(int errorCode) {
			
		}
	};
	
	private View.OnClickListener changeStateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int new_state;
			
			// State 0 maps to 1, and any other value maps to 0.
			if (publication.getState() == 0)
				new_state = 1;
			else
				new_state = 0;
			
			String url = "http://www.marketplace.example/publications/" + publication.getId();
			// Agregar parámetros para actualizar la publicacion existente
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			
			data.add(new BasicNameValuePair("publication[state]", Integer.toString(new_state)));
			// The update is sent as a POST to the publication's URL, with this parameter naming
			// PUT.
			data.add(new BasicNameValuePair("_method", "PUT"));
			
			// Peticion al servidor
			PostToServer changeState = new PostToServer(mContext, url, data, cb_change_state);
			changeState.execute();
		}
	};
	
}
