/*
 * Screen for composing a publication and posting it: title, description, prize, the exchange flag,
 * a sell-to choice, the location and the picture files from the selector's slots go out as one
 * multipart POST, and the dashboard opens after a reply. Camera and gallery requests first record
 * the tapped slot in the picture selector, and onActivityResult stores the returned image path in
 * that slot. Turning the Facebook switch on starts a chain of callbacks: read the server's stored
 * auth, log in or reuse a Facebook session, request publish_actions, then send the new token to
 * the server, which finally sets isGrantedToPublish. The post carries the publish_to_facebook flag
 * only when the switch is on and that flag is set.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferPublicationActivity extends ActionBarActivity implements LocationListener{

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result; any
	 * other code goes to the Facebook session.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
	static final int REQUEST_IMAGE_GET = 2;
	EditText titleText,descriptionText,prizeText, locationText;
	CheckBox acceptChangeCheckBox;
	RadioGroup sellRadio;
	
	private Context mContext; 
	private Switch switchFacebook;
	/**
	 * Set only at the end of the permission chain and never cleared when the switch goes off,
	 * which is why the publish step also checks the switch.
	 */
	private boolean isGrantedToPublish = false;
	/**
	 * Built from the server's "authentication" object in cb, which sets it before starting the
	 * permission check; callback_publish_actions reads its provider and uid, so it depends on that
	 * order.
	 */
	protected Authentication auth;
	private ProgressDialog progressUploadingDialog;
	
	/**
	 * Best last-known location found in onCreate; the upload sends coordinates only when this is
	 * non-null.
	 */
	private Location location;
	private PicturesSelectorLayout picturesSelectorLayout;

	double latitude;
	double longitude;
	/**
	 * Path of the latest image: set by createImageFile before the camera opens and read when it
	 * returns, or set from the gallery result.
	 */
	String mImagePath;
	
	private Callback cb_fb_connect = new Callback() {
		
		@Override
		public void onResult(String response) {
			// Only a JSON "error" key is looked at, and the message read from it is not used, so a
			// failed connect leaves the switch on with no publish grant. Once linked, the server's
			// identity is read again and the publish permission checked, as for a linked account.
			if(response != null){
                try {
                    JSONObject jsonObj = new JSONObject(response);

                    if(jsonObj.has("error")){
                        jsonObj.getString("message");
                    }
                    else {
                        new GetFromServer(mContext, "https://www.market-app.example/get_auth/facebook", cb).execute();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public void onError(int err) {
		}
	};
	
    /**
     * Handles the server's stored Facebook auth. An "authentication" object means the account is
     * already linked, so it is kept and only the publish permission is checked; otherwise a
     * Facebook login starts, and its success comes back through cb_fb_connect, which calls this
     * again. A null response or bad JSON ends the chain with no message.
     */
    protected com.dev.shoppr.Callback cb = new com.dev.shoppr.Callback() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onResult(String response) {

            if(response != null){
                try {
                    JSONObject jsonObj = new JSONObject(response);

                    if(jsonObj.has("authentication")){
                        JSONObject j = jsonObj.getJSONObject("authentication");
                        auth = new Authentication(j);
                        checkFacebookPublishPermission();
                    }
                    else{
                        connectWithFacebook();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onError(int code) {

        }
    };
    
    private CompoundButton.OnCheckedChangeListener switchChange = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		// Only switching on starts the chain; switching off sends nothing.
    		if(isChecked){
    			String pathToGetAuth = "https://www.market-app.example/get_auth/facebook";
                GetFromServer getAuth = new GetFromServer(mContext, pathToGetAuth ,cb);
                getAuth.execute();
    		}
		}
	};
    
	private Callback cb_post = new Callback() {

        @Override
        public void onPreExecute() {
            // A new dialog is made on each upload; onResult and onError dismiss it.
            progressUploadingDialog = new ProgressDialog(mContext);
            progressUploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressUploadingDialog.setMessage("Publicando...");
            progressUploadingDialog.show();
        }

        @Override
        public void onResult(String response) {
            progressUploadingDialog.dismiss();
            // Any non-error response counts as published, whatever its body.
            goToDashboard();
        }

        @Override
        public void onError(int err) {
            progressUploadingDialog.dismiss();
            Util.showDialog("Ocurrio un error", "Error", mContext);
        }
    };
	
    /**
     * Opens the dashboard with a slide animation; the casts here and in the Facebook helpers hold
     * because mContext is this activity.
     */
    protected void goToDashboard(){

        Intent intent = new Intent(mContext, DashboardActivity.class);
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

    }

	/**
	 * Opens a session without asking for read permissions; callback_check_permission then requests
	 * publish_actions only if the session lacks it.
	 */
	protected void checkFacebookPublishPermission(){
		Util.openActiveSession((Activity)mContext, true, null, callback_check_permission);
	}
	
	/**
	 * Logs in with the read permissions in Constants.PERMISSIONS; state changes go through
	 * callback to Util.onSessionStateChange, which reports to cb_fb_connect.
	 */
	protected void connectWithFacebook(){
        Util.openActiveSession((Activity)mContext, true, Constants.PERMISSIONS,callback);
	}
	
	protected Session.StatusCallback callback_check_permission = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state,Exception exception) {
            // States other than open are ignored here.
            if (session.isOpened()) {
                if (!session.isPermissionGranted("publish_actions")) {
                    Util.openActiveSessionForPublish((Activity)mContext, true, Arrays.asList("publish_actions"), callback_publish_actions);
                }
                else {
                	// The permission is already present, so the flag is set directly and no token
                	// is posted.
                	isGrantedToPublish = true;
                }
            }
        }
    }; 
	
    private Session.StatusCallback callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state,Exception exception) {
        	Util.onSessionStateChange(session, state, exception, mContext, cb_fb_connect);
        }
    };

    protected com.facebook.Session.StatusCallback callback_publish_actions = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state,Exception exception) {

        	// Posts the session's new access token with the stored provider and uid, so the server
        	// holds a token with publish rights; auth must already be set by cb.
        	if(session.isOpened()){
                String path = "https://www.market-app.example/auth_json";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("provider", auth.getProvider()));
                params.add(new BasicNameValuePair("uid",auth.getUid()));
                params.add(new BasicNameValuePair("token",session.getAccessToken()));
                PostToServer updateToken = new PostToServer(mContext, path, params, cb_update_token);
                updateToken.execute();
            }
        }
    };
	
    protected com.dev.shoppr.Callback cb_update_token = new com.dev.shoppr.Callback() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onResult(String response) {
            // Any non-error reply to the token update grants publishing; the body is not read.
            isGrantedToPublish = true;
        }

        @Override
        public void onError(int code) {

        }
    }; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_publication);
		// Set first because every callback and helper below casts or uses mContext.
		mContext = this;
		titleText = (EditText)findViewById(R.id.titleText);
		descriptionText = (EditText)findViewById(R.id.descriptionText);
		prizeText = (EditText)findViewById(R.id.prizeText);
		acceptChangeCheckBox = (CheckBox)findViewById(R.id.accept_change);
		locationText = (EditText)findViewById(R.id.locationText);
		sellRadio = (RadioGroup)findViewById(R.id.radioSell);
		switchFacebook = (Switch)findViewById(R.id.publishFacebook);
		switchFacebook.setOnCheckedChangeListener(switchChange);
		picturesSelectorLayout = (PicturesSelectorLayout)findViewById(R.id.picturesSelector);
		// Slot click handlers can only be attached after the selector builds its slots on first
		// measure, so they are set from this callback.
		picturesSelectorLayout.setOnChildsCreated(onChildsCreated);		

		// Get the location manager
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		location = getLastKnownLocation(lm);
		// Coordinates start at 0 and are filled only from a non-null location, through
		// onLocationChanged, which also starts the address lookup.
		latitude = 0;
		longitude = 0;
		if(location != null){
			onLocationChanged(location);
		}
		else{
			locationText.setText("Location not available");	
		}
	}

	private View.OnClickListener takePhotoClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			takePhoto(v);
		}
	};
	
	private View.OnClickListener selectPictureClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectImage(v);
		}
	};
	
	private PicturesSelectorLayout.OnChildsCreated onChildsCreated = new PicturesSelectorLayout.OnChildsCreated() {
		
		@Override
		public void onChildsCreated() {
			picturesSelectorLayout.setOnTakePhotoClick(takePhotoClick);
			picturesSelectorLayout.setOnSelectPictureClick(selectPictureClick);			
		}
	};
	
	private Location getLastKnownLocation(LocationManager mLocationManager) {
		LocationManager appLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
	    // getProviders(true) lists enabled providers only; a provider with no cached location is
	    // skipped, and null is returned when none has one.
	    List<String> providers = appLocationManager.getProviders(true);
	    Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = appLocationManager.getLastKnownLocation(provider);
	        if (l == null) {
	            continue;
	        }
	        // Keep the most accurate known location
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	            bestLocation = l;
	        }
	    }
	    return bestLocation;
	}	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_publication_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		// Handle item selection
		int id = item.getItemId();
		switch (id){
		case R.id.do_publication:
			 // Builds the multipart POST from the form. The request runs through
			 // PostMultipartToServer, and this case then breaks and returns the superclass result
			 // instead of true.
			 String title = titleText.getText().toString();
             String description = descriptionText.getText().toString();
             String prize = prizeText.getText().toString();
             String publication_type_id;
             String accept_change;
             if (acceptChangeCheckBox.isChecked())
            	 accept_change = "1";
             else
            	 accept_change = "0";
             // With no button checked the id is -1, findViewById returns null and indexOfChild
             // gives -1, so "all" is sent; only the first button sends "me".
             int selected_id = sellRadio.getCheckedRadioButtonId();
             RadioButton radioButtonSelected = (RadioButton) findViewById(selected_id);
             String option_selected;
             if(sellRadio.indexOfChild(radioButtonSelected) == 0){
                 option_selected = "me";
                 publication_type_id = "1";
             }
             else{
                 option_selected = "all";
                 publication_type_id = "1";
             }

             String path = "https://www.market-app.example/publications";

             MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			 // for file upload you probably want to specify a mode
			 entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

             try {
                 // Free-text fields are encoded as UTF-8; the fixed values use the one-argument
                 // StringBody constructor.
                 entity.addPart("publication[name]", new StringBody(title, Charset.forName("UTF-8")));
                 entity.addPart("publication[description]", new StringBody(description, Charset.forName("UTF-8")));
                 entity.addPart("publication[prize]", new StringBody(prize, Charset.forName("UTF-8")));
                 entity.addPart("publication[publication_type]", new StringBody(publication_type_id));
                 entity.addPart("publication[accept_change]", new StringBody(accept_change));
                 entity.addPart("location", new StringBody(option_selected));
                 // Tests the location, not the coordinates, so 0,0 is not sent when no location
                 // was found.
                 if(location != null){
                     entity.addPart("publication[latitude]", new StringBody(Double.toString(latitude)));
                     entity.addPart("publication[longitude]", new StringBody(Double.toString(longitude)));
                 }
                 // Empty slots stay null in the list and are skipped; each file goes under the
                 // same repeated array key, in slot order.
                 for (int i = 0; i < picturesSelectorLayout.getFiles().size(); i++){
                	 if (picturesSelectorLayout.getFiles().get(i) != null){
                    	 entity.addPart("images[][image_file]", new FileBody(picturesSelectorLayout.getFiles().get(i)));                		 
                	 }
                 }
                 // The switch alone is not enough: the permission chain must have finished and set
                 // the flag.
                 if(switchFacebook.isChecked() && isGrantedToPublish) {
            		 entity.addPart("publish_to_facebook", new StringBody("yes"));          	 
                 }

                 //Publish to internal api
                 PostMultipartToServer doPublication = new PostMultipartToServer(mContext,path,entity,cb_post);
                 doPublication.execute();
             } catch (UnsupportedEncodingException e) {
				// If a body cannot be built the request is not sent and no error is shown to the
				// user.
				e.printStackTrace();
			}
			break;
		// Up navigation behaves like Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void takePhoto(View v) {
		// The clicked view's tag must be an Integer slot index; it decides which slot the result
		// fills.
		picturesSelectorLayout.setSelectedChild((Integer) v.getTag());
	    // Create intent to open a camera application
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Start the Intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Nothing happens if no camera app resolves or the file cannot be created.
	        File photoFile = null;
	        try {
	        	photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	            ex.printStackTrace();
	        }
	        if (photoFile != null) {
	            // The camera writes the full image to this file, so onActivityResult reads
	            // mImagePath instead of the result intent's data.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);	            
	        }
	    }
	}
	
	public void selectImage(View v) {
		picturesSelectorLayout.setSelectedChild((Integer) v.getTag());
	    // Create intent to Open Image applications like Gallery, Google Photos
	    Intent selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    selectImageIntent.setType("image/*");

	    // Start the Intent
	    if (selectImageIntent.resolveActivity(getPackageManager()) != null) {
	        // Nothing happens when no app can supply images.
	        startActivityForResult(selectImageIntent, REQUEST_IMAGE_GET);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_IMAGE_CAPTURE
	    		&& resultCode == RESULT_OK) {
	    	// Closes the selected slot's popup before showing the image in it.
	    	picturesSelectorLayout.dismissPopup();
	        picturesSelectorLayout.setPicture(mImagePath);
	    } else if (requestCode == REQUEST_IMAGE_GET
	    		&& resultCode == RESULT_OK) {
	    	picturesSelectorLayout.dismissPopup();
	        	Uri imageUri = data.getData();
				// The content Uri is turned into a file path because the slot keeps a File for the
				// upload.
				mImagePath = Util.getPath(imageUri, mContext);
				if(!"".equals(mImagePath))
		        	picturesSelectorLayout.setPicture(mImagePath);
	    } else {
	        super.onActivityResult(requestCode, resultCode, data);
            // Any other result, including cancelled image requests, is passed to the active
            // Facebook session, if any, so its login and permission dialogs can finish.
            if (Session.getActiveSession() != null)
                Session.getActiveSession().onActivityResult((Activity)mContext, requestCode, resultCode, data);
	    }
	 }
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	    String imageFileName = "JPEG" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    // Remember the path so the captured photo can be shown after the camera returns
	    mImagePath = image.getAbsolutePath();
	    return image;
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			  // Stored so the publish step can send them.
			  longitude = location.getLongitude();
			  latitude = location.getLatitude();
			  // GetAddressTask is given the location and the field to show the address in.
			  new GetAddressTask(this, locationText).execute(location);
		}
	}

	/**
	 * The remaining listener callbacks are empty.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

}
