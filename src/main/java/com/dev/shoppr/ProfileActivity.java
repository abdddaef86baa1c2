/*
 * Shows a user's profile: a header with name, avatar, follower counts and follow button above a
 * publications list that can be filtered by post type. The profile user comes from the launching
 * intent, either as a parcelled User shown at once or as an id that is fetched from the server and
 * shown when the reply arrives. setProfileData fills the header and sets data_loaded, which the
 * followers and followeds links check before opening a list. The header follow button and the
 * banner follow button each update the counter and mirror their state onto the other through
 * callbacks. Viewing your own profile swaps the follow controls for settings, favorites and
 * add-publication controls.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.shoppr.PublicationsLayout.OnScrollCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity{
	
	/**
	 * Values for active_option, one per filter tab; ALL_POSTS is the starting tab.
	 */
	public final static int ALL_POSTS   = 0;
	public final static int OFFER_POSTS = 1;
	public final static int SEARCH_POSTS = 2;
	
	/**
	 * The type passed to onFinishGetFollowsCount; it picks the followers or the followeds counter.
	 */
	private static int FOLLOWERS_COUNT = 0;
	private static int FOLLOWEDS_COUNT = 1;
	
	ImageView userImage;
	TextView  username, name, followersText, followersCount, followedsText;
	TextView  followedsCount;
	
	LinearLayout followers;
	
	Context mContext;
	
	Button allPosts, offerPosts, searchPosts;
	User user;
	
	/**
	 * Set only when the stored login id matches the profile id; onCreateOptionsMenu reads it to
	 * show or hide the settings and favorites items.
	 */
	private boolean SHOW_SETTINGS_ITEM;
	private int active_option;

	
	FollowViewButton followButton;
	PublicationsLayout publicationsLayout;
	
	private GPSLocation gpsLocation;
	UserBannerLayout userBanner;
	
	SimpleDiskCache diskCache;
	private boolean data_loaded;
	
	private AddPublicationLayout addPublicationLayout;
	
	private ImageView favoritesButton, backButton, settingsButton;
	
	private LinearLayout followeds;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		// Both items follow the same flag, so they are hidden until setProfileData finds that the
		// profile is the logged-in user's and calls invalidateOptionsMenu, which runs this method
		// again.
		MenuItem itemSettings   = menu.findItem(R.id.configuration);
		MenuItem itemFavs 		= menu.findItem(R.id.favorites);
		
		itemSettings.setVisible(SHOW_SETTINGS_ITEM);
		itemFavs.setVisible(SHOW_SETTINGS_ITEM);
			
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home consumes the event and returns true. The favorites and settings cases start their
		// screen and then break, so they still fall through to the superclass call.
		int id = item.getItemId();

		switch (id){
			case  android.R.id.home:{
				onBackPressed();
				return true;
			}
			case R.id.favorites:{
				Intent intent = new Intent(this, FavoritesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				break;
			}
			case R.id.configuration:{
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_profile);
	   Intent intent = getIntent();
	   Bundle bundle = intent.getExtras();
	   
	   // The cache must be opened before userBanner.setDiskCache is called below; if open throws,
	   // diskCache stays null and that null is what the banner receives.
	   String cachePath;
	   
	   mContext = this;
	   // Uses external cache when it is mounted or not removable and has a cache dir; the cache
	   // lands in a "thumbnails" folder under it.
	   if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
               !Environment.isExternalStorageRemovable()) && mContext.getExternalCacheDir() != null) {
           cachePath = mContext.getExternalCacheDir().getPath();
       } else {
           cachePath = mContext.getCacheDir().getPath();
       }
	   File cacheDir = new File(cachePath + File.separator + "thumbnails");
		try {
			// Caps the thumbnail cache at 10 * 1024 * 1024 = 10,485,760 bytes.
			diskCache = SimpleDiskCache.open(cacheDir, 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	   this.active_option = ALL_POSTS;
	   
	   
	   publicationsLayout = (PublicationsLayout) findViewById(R.id.publicationsLayout);
	   
	   // These views are looked up in publicationsLayout.viewHeader, the list's header view, not
	   // in the activity's own layout.
	   name		    			= (TextView) 		publicationsLayout.viewHeader.findViewById(R.id.userFullName);
	   username     			= (TextView)		publicationsLayout.viewHeader.findViewById(R.id.username);
	   userImage    			= (ImageView) 		publicationsLayout.viewHeader.findViewById(R.id.userImage);
	   followersCount			= (TextView) 		publicationsLayout.viewHeader.findViewById(R.id.followersNumber);
	   followersText 			= (TextView) 		publicationsLayout.viewHeader.findViewById(R.id.followersText);
	   followedsCount 			= (TextView) 		publicationsLayout.viewHeader.findViewById(R.id.followedsNumber);
	   followedsText 			= (TextView) 		publicationsLayout.viewHeader.findViewById(R.id.followedsText);
	   followButton				= (FollowViewButton)publicationsLayout.viewHeader.findViewById(R.id.followButton);
	   favoritesButton			= (ImageView) 		publicationsLayout.viewHeader.findViewById(R.id.favoritesButton);
	   favoritesButton			.setOnClickListener(clickOnFavoritesListener);
	   
	   settingsButton			= (ImageView)		publicationsLayout.viewHeader.findViewById(R.id.configurationButton);
	   settingsButton			.setOnClickListener(clickOnSettingsListener);
	   
	   backButton				= (ImageView)		publicationsLayout.viewHeader.findViewById(R.id.backButton);
	   backButton				.setOnClickListener(clickOnBackButtonListener);
	   
	   followButton				.setCallback(cb_follow);
	   
	   allPosts					= (Button)		publicationsLayout.viewHeader.findViewById(R.id.allPostsButton);
	   allPosts					.setOnClickListener(allPostButtonClick);
	   offerPosts				= (Button)		publicationsLayout.viewHeader.findViewById(R.id.offersPostsButton);
	   offerPosts				.setOnClickListener(offerPostsButtonClick);
	   searchPosts				= (Button)		publicationsLayout.viewHeader.findViewById(R.id.searchPostButton);
	   searchPosts				.setOnClickListener(searchPostsButtonClick);
	   
	   
	   
	  
	   
	   userBanner = (UserBannerLayout) findViewById(R.id.userBanner);
	   userBanner.setDiskCache(diskCache);
	   userBanner.followButton.setCallback(cb_ub_button);
	   
	   // A parcelled user is shown at once. With only "user_id", just the id is known here, and
	   // the header stays empty until cb_get_user gets the reply.
	   if (bundle.containsKey("user")){
			  user = bundle.getParcelable("user");
			  setProfileData();
	   }
	   else if(bundle.containsKey("user_id")){
			user = new User();
			user.setId(bundle.getInt("user_id"));
			getUserData();
	   }
	   
	   publicationsLayout.setUrl("/publications");
	   
	   // Needs user to be set by one of the branches above. For user id 7 the list query gets
	   // "&user_id=7".
	   publicationsLayout.setExtraParams("&user_id="+user.getId());
	   
	   publicationsLayout.setExternCallback(cb_show_banner);
	   publicationsLayout.setOnScrollCallback(onScrollCallback);
	   
	   
	   followers				= (LinearLayout)	publicationsLayout.viewHeader.findViewById(R.id.followers);
		followers			.setOnClickListener(clickOnFollowers);
		
		followeds				= (LinearLayout)	publicationsLayout.viewHeader.findViewById(R.id.followeds);
		followeds			.setOnClickListener(clickOnFolloweds);
		
		
	   gpsLocation = new GPSLocation(mContext);
	   // Loads the list using the position GPSLocation reports when the activity is created.
	   publicationsLayout.initialize(gpsLocation.getLatitude(), gpsLocation.getLongitude()); 
	   
		addPublicationLayout = (AddPublicationLayout)findViewById(R.id.addPublicationLayout);
	   

	}
	
	/**
	 * The request runs asynchronously; cb_get_user receives the body and replaces user with the
	 * parsed one.
	 */
	private void getUserData(){
		String url 				= "http://www.market-app.example/users/"+user.getId();
		GetFromServer getUser   = new GetFromServer(mContext, url, cb_get_user);
		getUser.execute();
	}
	
	/**
	 * Adjusts the counter by one after a follow toggle, based on the current isFollowing value.
	 * Example: 4 followers, now following, gives 5; 0 followers, not following, gives -1, which is
	 * clamped to 0. The result is written back into user so the next toggle starts from it.
	 */
	private void updateFollowersCount(){
		int followers_count = user.getFollowers();
		
		if(user.isFollowing()){
			followers_count ++;
		}
		else{
			if(--followers_count < 0){
				followers_count = 0;
			}
		}
		
		
		
		followersCount.setText(Integer.toString(followers_count));
		
		// The label takes the singular form only when the count is exactly 1, here and in the
		// other two places that set it.
		if(followers_count == 1){
			followersText.setText("Seguidor");
		}
		else{
			followersText.setText("Seguidores");
		}
		user.setFollowers(followers_count);
	}
	
	/**
	 * Expects a JSON body with an integer "count". FOLLOWERS_COUNT updates the followers label and
	 * number, and any other type updates only the followeds number. A null result or a parse
	 * failure leaves the views unchanged.
	 */
	protected void onFinishGetFollowsCount(String result, int type){
		try {
			if(result != null){
				JSONObject respJSON = new JSONObject(result);
				
				
				int count = respJSON.getInt("count");
				if(type == FOLLOWERS_COUNT){
					if(count == 1){
						followersText.setText("Seguidor");
					}
					else{
						followersText.setText("Seguidores");
					}
					followersCount.setText(Integer.toString(count));
				}
				else{
					followedsCount.setText(Integer.toString(count));
				}
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setProfileData(){
		
		this.setTitle(user.getFullName());
		
		 name.setText(user.getFullName());
		 username.setText("@"+user.getUsername());
	
		
			// Compares the logged-in id saved in the "shopprPref" preferences, which defaults to
			// -1 when absent, with the profile's id to decide between the visitor view and the
			// own-profile view.
			int id = mContext.getSharedPreferences("shopprPref", Context.MODE_PRIVATE).getInt("id", -1);
		
			if(id != user.getId()){
				if(user.isFollowing()){
					// Shows follow or unfollow depending on whether the viewer already follows
					// this user.
					followButton.setButtonFollow(true);
				}
				else{
					followButton.setButtonFollow(false);
				}
				followButton.setVisibility(View.VISIBLE);
			}
			else{
				// Own profile: the menu items, the header's settings and favorites buttons and the
				// add-publication layout are shown, and both follow buttons are hidden.
				this.SHOW_SETTINGS_ITEM = true;
				invalidateOptionsMenu();
	
	
				settingsButton.setVisibility(View.VISIBLE);
				favoritesButton.setVisibility(View.VISIBLE);
				followButton.setVisibility(View.GONE);
				userBanner.findViewById(R.id.followButton).setVisibility(View.INVISIBLE);
				findViewById(R.id.addPublicationLayout).setVisibility(View.VISIBLE);
			}
	
	
		if(user.getFollowers() == 1){
			followersText.setText("Seguidor");
		}
		else{
			followersText.setText("Seguidores");
		}
		followersCount.setText(Integer.toString(user.getFollowers()));
		followedsCount.setText(Integer.toString(user.getFolloweds()));
		
		String url = user.getAvatarUrl();
		// Avatars stored on the app's server arrive as paths and are prefixed with the server
		// host. Outside avatars are used as given.
		if ( ! user.isOutsideAvatar()){
			url = "http://www.market-app.example"+url;
		}
		// Picasso loads the image asynchronously, crops it to a circle and scales it to 80dp
		// square in pixels.
		Picasso.with(mContext).load(url).transform(new CircleTransform()).
		resize(Util.dpToPx(80), Util.dpToPx(80)).into(userImage);
		 	
		followButton.setUser(user);
		
		
		userBanner.setData(user);
		
		// Set last, so the followers and followeds links do nothing until the header has real
		// data.
		data_loaded = true;
			

		
	}
	
	/**
	 * Routes a count reply to onFinishGetFollowsCount as a followers count.
	 */
	Callback cb_followers = new Callback() {

		@Override
		public void onPreExecute() {
		
			
		}

		@Override
		public void onError(int errorCode) {
			
		}

		@Override
		public void onResult(String result) {
			
			onFinishGetFollowsCount(result, FOLLOWERS_COUNT);
		}
	};
	
	/**
	 * Routes a count reply to onFinishGetFollowsCount as a followeds count.
	 */
	Callback cb_followeds = new Callback() {

		@Override
		public void onPreExecute() {
		
			
		}

		@Override
		public void onError(int errorCode) {
			
		}

		@Override
		public void onResult(String result) {
			
			onFinishGetFollowsCount(result, FOLLOWEDS_COUNT);
		}
	};
	
	/**
	 * Runs after the header follow button finishes. It updates the counter and copies the follow
	 * state onto the banner's button so both buttons show the same state.
	 */
	Callback cb_follow = new Callback() {

		@Override
		public void onPreExecute() {
		
			
		}

		@Override
		public void onError(int errorCode) {
			
		}

		@Override
		public void onResult(String result) {
			updateFollowersCount();
			if(user.isFollowing()){
				userBanner.followButton.setButtonFollow(true);
			}
			else{
				userBanner.followButton.setButtonFollow(false);
			}
		}
	};
	
	/**
	 * The counterpart of cb_follow for the banner's button: it updates the counter and copies the
	 * state onto the header button.
	 */
	private Callback cb_ub_button = new Callback() {
		
		@Override
		public void onResult(String str) {
			updateFollowersCount();
			if(user.isFollowing()){
				followButton.setButtonFollow(true);
			}
			else{
				followButton.setButtonFollow(false);
			}
		}
		
		@Override
		public void onError(int errorCode) {
		}

		@Override
		public void onPreExecute() {

		}
	};
	
	/**
	 * Given to publicationsLayout as its extern callback: onPreExecute slides the banner in and
	 * makes it visible, and onResult slides it out and hides it.
	 */
	Callback cb_show_banner = new Callback() {

		@Override
		public void onPreExecute() {
			Animation anim = AnimationUtils.makeInAnimation(mContext, true);
			
			userBanner.startAnimation(anim);
			userBanner.setVisibility(View.VISIBLE);
			
		}

		@Override
		public void onError(int errorCode) {
			
		}

		@Override
		public void onResult(String result) {
			Animation anim = AnimationUtils.makeOutAnimation(mContext, true);
			
			userBanner.startAnimation(anim);
			userBanner.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Parses a body of the form {"user": {...}}, replaces user with it and fills the header. A
	 * null result or a JSON error leaves the header unfilled and data_loaded false.
	 */
	private Callback cb_get_user = new Callback() {

		@Override
		public void onPreExecute() {
		
			
		}

		@Override
		public void onError(int errorCode) {
			
		}

		@Override
		public void onResult(String result) {
			if(result != null) { 
				
					 JSONObject json;
					try {
						json = new JSONObject(result);
						 json = json.getJSONObject("user");
						 
						 user = new User(json);
						 
						 setProfileData();
					} catch (JSONException e) {
					
						e.printStackTrace();
					}
					
			}
				
		}
	};
	
	/**
	 * Acts only when another tab is active, so tapping the active tab does not reload. It
	 * highlights this tab, rebuilds the query without a type filter plus the layout's location
	 * params, and reloads.
	 */
	private OnClickListener allPostButtonClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(active_option == OFFER_POSTS || active_option == SEARCH_POSTS){
				active_option = ALL_POSTS;
				
				
				offerPosts.setBackgroundResource(R.drawable.border_bottom);
				searchPosts.setBackgroundResource(R.drawable.border_bottom);
				allPosts.setBackgroundResource(R.drawable.active_button);
				
				publicationsLayout.setExtraParams("&user_id="+user.getId()+publicationsLayout.getLocationParams());
				
				publicationsLayout.reload();
			}
		}
	};
	
	private View.OnClickListener offerPostsButtonClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same pattern as the all-posts tab, adding "&type=1"; for user 7 that gives
				// "&user_id=7&type=1" followed by the location params.
				if(active_option == ALL_POSTS || active_option == SEARCH_POSTS){
					active_option = OFFER_POSTS;
					
					
					searchPosts.setBackgroundResource(R.drawable.border_bottom);
					allPosts.setBackgroundResource(R.drawable.border_bottom);
					offerPosts.setBackgroundResource(R.drawable.active_button);
				
					publicationsLayout.setExtraParams("&user_id="+user.getId()+"&type=1"+publicationsLayout.getLocationParams());
					publicationsLayout.reload();
				}
			}
		};
	
	private View.OnClickListener searchPostsButtonClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same pattern again, with "&type=2" selecting the search posts.
				if(active_option == ALL_POSTS || active_option == OFFER_POSTS){
					active_option = SEARCH_POSTS;
					
					
					allPosts.setBackgroundResource(R.drawable.border_bottom);
					offerPosts.setBackgroundResource(R.drawable.border_bottom);
					searchPosts.setBackgroundResource(R.drawable.active_button);
					
					
					publicationsLayout.setExtraParams("&user_id="+user.getId()+"&type=2"+publicationsLayout.getLocationParams());
					
					publicationsLayout.reload();
				}
			}
		};
		
		
		OnClickListener clickOnFollowers = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Ignored until setProfileData has run. It opens the user list with type 1 for
				// followers, the same screen clickOnFolloweds opens with type 2.
				if(data_loaded){
					Intent 	intent = new Intent(mContext, UsersListActivity.class);
					intent.putExtra("name", "Seguidores");
					intent.putExtra("type", 1);
					intent.putExtra("user_id", user.getId());
					
					startActivity(intent);
					overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				}
			}
		};
		
		private OnClickListener clickOnFolloweds = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(data_loaded){
					Intent 	intent = new Intent(mContext, UsersListActivity.class);
					intent.putExtra("name", "Siguiendo");
					intent.putExtra("type", 2);
					intent.putExtra("user_id", user.getId());
					
					startActivity(intent);
					overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				}
			}
		};
		
		private PublicationsLayout.OnScrollCallback onScrollCallback = new OnScrollCallback() {
			
			@Override
			public void onScrollUp() {
				
			}
			
			@Override
			public void onScrollStop() {
				// When scrolling stops, the add-publication layout animates back to 4dp above its
				// resting position over 500 ms.
				addPublicationLayout.animate().translationY(-1* Util.dpToPx(4)).setDuration(500).start();
			}
			
			@Override
			public void onScrollDown() {
				
			}
			
			@Override
			public void onScroll() {
				// While the list scrolls, the add-publication layout animates 60dp downward over
				// 500 ms.
				addPublicationLayout.animate().translationY(Util.dpToPx(60)).setDuration(500).start();
			}
		};
		
		
		/**
		 * The header-button equivalents of the favorites and settings menu items, with the same
		 * slide transition.
		 */
		private View.OnClickListener clickOnFavoritesListener = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, FavoritesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			}
		};
		
		private View.OnClickListener clickOnSettingsListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			}
		};
		
		private View.OnClickListener clickOnBackButtonListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		};
}
