/*
 * Settings screen that loads the signed-in user's profile from the server, shows it in editable
 * fields, and sends back only the fields the user changed. The user id from the "shopprPref"
 * preferences builds one URL, used both for the GET in onCreate and for the multipart save. The
 * same callback cb handles both replies by rebuilding user and refreshing the form. Facebook and
 * Google+ linking each run their own flow, which ends in a callback that replaces user and
 * recolours one button. The initializated flag separates the first load from later saves.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActionBarActivity  {

	/**
	 * Path of the image picked for the avatar; onActivityResult sets it and setPic reads it.
	 */
	private String mImagePath;
	Context mContext;
	private CheckBox notificateMessages, notificatePosts;
	Button connectToGoogle;
	Button connectToFacebook;

	User user;
	EditText setEmail, setName, setLastname, setUsername;
	ImageView userImage;
	String url;
	ProgressDialog progressUploadingDialog;


	SimpleDiskCache diskCache;

	/**
	 * File for the picked avatar; while it is non-null, every save uploads it as
	 * user[avatar_file].
	 */
	File imageFile;

	/**
	 * Shared by the initial profile GET and every save, so each reply, whichever request made it,
	 * is parsed as a user and refreshes the form.
	 */
	Callback cb = new Callback() {

		@Override
		public void onResult(String result) {
			
			onFinishGetUser(result);

			// The spinner is shown only for saves, so after the first load isShowing is false and
			// this does nothing.
			if(progressUploadingDialog.isShowing()) {
				progressUploadingDialog.hide();
			}

		}

		@Override
		public void onError(int status) {

			if(progressUploadingDialog.isShowing()) {
				progressUploadingDialog.hide();
			}
			// The flag picks the message: before the first successful load a failure is a load
			// error, and afterwards it is a save error.
			Util.showDialog(initializated ? "No se pudieron guardar los cambios" : "No se pudieron cargar tus datos", "Error", mContext);
		}

		@Override
		public void onPreExecute() {

			// No spinner for the initial load, because initializated turns true only once setData
			// has run.
			if(initializated) progressUploadingDialog.show();

		}
	};

	/**
	 * False until the first user reply reaches setData; it then gates the avatar load, the save
	 * spinner and the error text.
	 */
	private boolean initializated = false;

	/**
	 * Handles the server reply after a Facebook session opens. It replaces user with the returned
	 * one, so later saves compare against the linked state, or it shows the server's message when
	 * the JSON has an "error" key.
	 */
	private Callback cb_fb_connect = new Callback() {

		@Override
		public void onResult(String result) {
			if(result == null) return;
			try {
				JSONObject jsonObject = new JSONObject(result);

				if(!jsonObject.has("error")) {
					JSONObject userJson = jsonObject.getJSONObject("user");

					user = new User(userJson);

					updateConnectButton(connectToFacebook, user.isConnectedToFacebook());



				} else {

					String messageError = jsonObject.getString("message");

					Util.showDialog(messageError, "Error", mContext);		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int status) {
			
		}

		@Override
		public void onPreExecute() {
			
		}

	};

	/**
	 * Works like the Facebook callback, but for the Google+ account link, and recolours only the
	 * Google button.
	 */
	private Callback cb_google_connect = new Callback() {

		@Override
		public void onResult(String result) {
			if(result == null) return;

			try {
				JSONObject jsonObject = new JSONObject(result);

				if(!jsonObject.has("error")) {

					JSONObject userJson = jsonObject.getJSONObject("user");

					user = new User(userJson);

					updateConnectButton(connectToGoogle, user.isConnectedToGoogle());



				} else {

					String messageError = jsonObject.getString("message");

					Util.showDialog(messageError, "Error", mContext);		
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(int status) {

		}

		@Override
		public void onPreExecute() {

		}

	};

	/**
	 * Forwards every Facebook session state change to Util, passing cb_fb_connect to receive the
	 * server's answer.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Util.onSessionStateChange(session, state, exception, mContext,cb_fb_connect);
		}
	};

	private View.OnClickListener connectToFacebookListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Needs the profile to be loaded; tapping an account that is already linked does
			// nothing.
			if(user != null && !user.isConnectedToFacebook()) {
				Util.openActiveSession((Activity)mContext, true, Constants.PERMISSIONS, callback);
			}
		}

	};

	private ConnectionResult mConnectionResult;
	private PlusClient mPlusClient;
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	private View.OnClickListener connectToGoogleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(user != null && !user.isConnectedToGoogle()) {
				// Three cases: when not connected, it starts a connect whose success lands in
				// connectionCallback; when connected with no stored error, it reposts the link; a
				// stored ConnectionResult is resolved through an activity that returns with
				// REQUEST_CODE_RESOLVE_ERR.
				if(!mPlusClient.isConnected()) {
					if (mConnectionResult == null) {
						mPlusClient.connect();
					}
				} else if (mConnectionResult == null) {
					// Connected, but the account didn't get linked: send it again.
					connectionCallback.onConnected(null);
				} else {

					try {
						mConnectionResult.startResolutionForResult((Activity)mContext, REQUEST_CODE_RESOLVE_ERR);
					} catch (IntentSender.SendIntentException e) {

						// If the resolution intent cannot be sent, the stored error is dropped and
						// a plain reconnect is tried.
						mConnectionResult = null;
						mPlusClient.connect();
					}
				}
			}

		}
	};

	private GooglePlayServicesClient.ConnectionCallbacks connectionCallback = new GooglePlayServicesClient.ConnectionCallbacks() {

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onConnected(Bundle connectionHint) {

			// Runs on each successful PlusClient connection, and also when the Google button is
			// tapped while already connected. It posts the person's profile to the auth endpoint
			// with provider "gplus".
			String accountName = mPlusClient.getCurrentPerson().getDisplayName();

			Toast.makeText(mContext, accountName + " is connected.", Toast.LENGTH_LONG).show();


			String url = "http://www.storefront.example/auth_json";

			// The uid, name, image, email and username all come from the connected Plus person and
			// account.
			List<NameValuePair> data = new ArrayList<>();
			data.add(new BasicNameValuePair("provider","gplus"));
			data.add(new BasicNameValuePair("uid", mPlusClient.getCurrentPerson().getId()));
			data.add(new BasicNameValuePair("name", mPlusClient.getCurrentPerson().getDisplayName()));
			data.add(new BasicNameValuePair("image", mPlusClient.getCurrentPerson().getImage().getUrl()));
			data.add(new BasicNameValuePair("email", mPlusClient.getAccountName()));
			data.add(new BasicNameValuePair("username",mPlusClient.getCurrentPerson().getNickname()));

			PostToServer authGplus = new PostToServer(mContext, url, data, cb_google_connect);
			authGplus.execute();
		}

	};

	private GooglePlayServicesClient.OnConnectionFailedListener connectionFailed = new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// An error with a resolution starts the resolution activity; when that returns
			// RESULT_OK, onActivityResult reconnects. An error without a resolution is ignored.
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult((Activity)mContext, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mPlusClient.connect();
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// No parent is declared: the home handler goes back, and a parent would also navigate up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		mContext = this;

		userImage = (ImageView) findViewById(R.id.userImage);
		setEmail = (EditText) findViewById(R.id.setEmail);
		setName = (EditText) findViewById(R.id.setName);
		setLastname = (EditText) findViewById(R.id.setLastname);
		setUsername = (EditText) findViewById(R.id.setUsername);
		notificateMessages = (CheckBox) findViewById(R.id.notificateMessages);
		notificatePosts = (CheckBox) findViewById(R.id.notificatePosts);
		connectToFacebook = (Button) findViewById(R.id.connectWithFacebook);
		connectToFacebook.setOnClickListener(connectToFacebookListener);
		connectToGoogle = (Button) findViewById(R.id.connectWithGplus);
		connectToGoogle.setOnClickListener(connectToGoogleListener);

		// Built here but not connected; connecting waits until the user taps the Google button.
		mPlusClient = new PlusClient.Builder(mContext, connectionCallback, connectionFailed).build();

		String cachePath;
		// Parsed as (not mounted and removable) or no external cache dir. The internal cache is
		// used when removable external storage is absent or when there is no external cache
		// directory; otherwise the external cache is used.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				Environment.isExternalStorageRemovable() || mContext.getExternalCacheDir() == null) {
			cachePath = mContext.getCacheDir().getPath();
		} else {
			cachePath = mContext.getExternalCacheDir().getPath();
		}
		File diskCacheDir = new File(cachePath + File.separator + "thumbnails");
		try {
			// If opening fails, diskCache stays null, the stack trace is printed and setup
			// continues.
			diskCache = SimpleDiskCache.open(diskCacheDir, 1, 1024 * 1024 * 10);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		SharedPreferences sharedPref = mContext.getSharedPreferences("shopprPref",
				Context.MODE_PRIVATE);

		// A missing id gives 0, so the URL becomes ".../users/0".
		int user_id = sharedPref.getInt("id", 0);

		url = "http://www.storefront.example/users/" + user_id;

		progressUploadingDialog = new ProgressDialog(mContext);
		progressUploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressUploadingDialog.setMessage("Guardando cambios...");

		// Starts the profile load; its reply goes through cb to onFinishGetUser and setData.
		GetFromServer getUserInformation = new GetFromServer(this, url, cb);

		getUserInformation.execute();

	}

	/**
	 * Null replies are ignored. A reply without a "user" object throws JSONException, which is
	 * only printed, so the form stays as it was.
	 */
	protected void onFinishGetUser(String result) {
		if(result == null) return;
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject userJson = jsonObject.getJSONObject("user");

			user = new User(userJson);

			setData(user);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setData(User user) {

		// A null email leaves the field as it is; the other text fields are set unconditionally.
		if(user.getEmail()!= null) {
			setEmail.setText(user.getEmail());
		}

		setName.setText(user.getName());
		setLastname.setText(user.getLastname());
		setUsername.setText(user.getUsername());
		notificateMessages.setChecked(user.isNotificateMessagesEnabled());
		notificatePosts.setChecked(user.isNotificatePostsEnabled());

		String imageUrl;

		imageUrl = user.getAvatarUrl();

		// Avatars stored on this server come back as a path, so the host is prepended; outside
		// avatars are used as returned.
		if(!user.isOutsideAvatar()) {
			imageUrl = "http://www.storefront.example" + imageUrl;
		}

		// The avatar is fetched only on the first load, so the reply to a save does not replace a
		// picture just picked through setPic.
		if(!initializated) {
			Picasso.with(mContext).load(imageUrl).resize(Util.dpToPx(100), Util.dpToPx(100)).transform(new CircleTransform()).into(userImage);
			initializated = true;
		}

		updateConnectButton(connectToFacebook, user.isConnectedToFacebook());
		updateConnectButton(connectToGoogle, user.isConnectedToGoogle());

		

	}

	/**
	 * A connected account shows a blue "Conectado" button; otherwise the button is green with
	 * "Conectar".
	 */
	private void updateConnectButton(Button button, boolean isConnected) {

		if(isConnected) {
			button.setBackgroundResource(R.drawable.blue_button);
			button.setText("Conectado");
		} else {
			button.setBackgroundResource(R.drawable.green_button);
			button.setText("Conectar");
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean handled;
		int id = item.getItemId();
		// Saving needs my loaded data, to compare the fields with.
		if (id == R.id.accept_changes && user != null) {

			// Example: if only the last name and the posts checkbox changed, the parts are
			// user[logeable_attributes][apellido], user[notificate_posts] set to "true" or
			// "false", and _method set to "PUT".
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			// Turns true for each changed field or a picked image. _method alone does not count,
			// so an unchanged form sends nothing.
			boolean update = false;

			try {

				if(imageFile != null) { 
					FileBody fileBodyImage = new FileBody(imageFile);

					builder.addPart("user[avatar_file]", fileBodyImage);
					update = true;
				}


				// Each field is compared with the loaded user, and only differences become parts;
				// text parts are encoded as UTF-8.
				if(!setEmail.getText().toString().equals(user.getEmail())) {
					StringBody email = new StringBody(setEmail.getText().toString(), Charset.forName("UTF-8"));
					builder.addPart("user[email]", email);
					update = true;
				}

				if(!setName.getText().toString().equals(user.getName())) {
					StringBody name = new StringBody(setName.getText().toString(), Charset.forName("UTF-8"));
					builder.addPart("user[logeable_attributes][nombre]", name);
					update = true;
				}

				if(!setLastname.getText().toString().equals(user.getLastname())) {
					StringBody lastname = new StringBody(setLastname.getText().toString(), Charset.forName("UTF-8"));
					builder.addPart("user[logeable_attributes][apellido]", lastname);
					update = true;
				}


				if(!setUsername.getText().toString().equals(user.getUsername())) {
					StringBody username = new StringBody(setUsername.getText().toString(), Charset.forName("UTF-8"));
					builder.addPart("user[username]", username);
					update = true;
				}

				if(notificateMessages.isChecked() != user.isNotificateMessagesEnabled()) {
					StringBody notificateMessagesState = new StringBody(Boolean.toString(notificateMessages.isChecked()));
					builder.addPart("user[notificate_messages]", notificateMessagesState);
					update = true;
				}

				if(notificatePosts.isChecked() != user.isNotificatePostsEnabled()) {
					StringBody notificatePostsState = new StringBody(Boolean.toString(notificatePosts.isChecked()));
					builder.addPart("user[notificate_posts]", notificatePostsState);
                    update = true;
				}

				// Added to every save as a form part, so the server at url receives the POST
				// marked as PUT.
				StringBody method = new StringBody("PUT");
				builder.addPart("_method", method);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if(update) {
				// Goes to the same url as the load and uses cb, so the reply refreshes user and
				// the form. cb.onPreExecute shows the spinner because initializated is true by
				// now.
				PostMultipartToServer updateUser = new PostMultipartToServer(mContext, url, builder, cb);
				updateUser.execute();
			}

            // The save item counts as handled even when nothing changed.
            handled = true;
		}
        else {
		
		if(id == android.R.id.home) {
			onBackPressed();
		}
		
		// Reached for home, after onBackPressed, and for accept_changes while user is still null.
		handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Click handler wired from the layout; the picked image comes back in onActivityResult.
	 */
	public void changeImage(View v) {

		Util.selectImage(mContext);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2: image picked for the avatar
		if(requestCode == 2 && resultCode == RESULT_OK) {

			// Resolves the picked content URI to a file path through Util; the file is uploaded on
			// the next save, not now.
			Uri chosenImageUri = data.getData();


			mImagePath = Util.getPath(chosenImageUri,mContext);


			imageFile = new File(mImagePath);

			setPic();

		} else if(requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {

			// After a successful resolution, the stored error is cleared and the connection is
			// retried, which ends in connectionCallback.onConnected.
			mConnectionResult = null;
			mPlusClient.connect();

		} else {
			// Any other result, including a Facebook login, is also passed to the active Facebook
			// session when one exists.
			super.onActivityResult(requestCode, resultCode, data);
			if(Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult((Activity) mContext, requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Ends the Google+ connection.
		mPlusClient.disconnect();
		super.onDestroy();
	}
	private void setPic() {

		// Downsample the picked image to roughly 100px wide
		int targetW = 100;


		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mImagePath,bmOptions);
		int photoW = bmOptions.outWidth;


		// Integer division: a 1000 px wide image gives 10, and the decoder may round this down to
		// a power of two. Widths under 100 give 0, which BitmapFactory treats as 1, so the image
		// is not scaled.
		int scaleFactor = photoW/targetW;

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(mImagePath,bmOptions);
		userImage.setAdjustViewBounds(true);
		Util.setImage(mContext, userImage, bitmap, false, true, false);
		
		
	}  




}
