/*
 * Offers three ways to sign in: Facebook through the LoginButton and UiLifecycleHelper, Google+
 * through PlusClient, and email by opening LoginOrSignupActivity. For Facebook, an opened session
 * triggers a Graph "me" request whose user fields and access token are posted to the storefront's
 * auth_json endpoint; for Google+, a successful connection posts the person's id, name, image and
 * account email to the same endpoint. Both posts report to cb, whose result goes to onFinishLogin,
 * which either shows the server's error message or saves the remember token and id through
 * SessionManager and opens DashboardActivity. The lifecycle overrides forward to the Facebook
 * helper so its session survives pauses and recreation.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
	Context mContext;
	/**
	 * Tags Google resolution activities so onActivityResult can tell their results apart from the
	 * Facebook helper's.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	private ProgressDialog mConnectionProgressDialog;
	private PlusClient mPlusClient;
	private ConnectionResult mConnectionResult;
	SessionManager sessionShoppr;
	/**
	 * The profile picture sent to the server is this base plus the Facebook user id plus
	 * "/picture".
	 */
	private static final String graphUrl = "http://graph.facebook.com/";
	LoginButton authButton;
	private UiLifecycleHelper uiHelper;
	private Button logWithEmail;
	
	/**
	 * The Facebook helper reports every session change here, including the one after the login
	 * button's flow completes.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
						 Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Shared by the Facebook and Google posts; onPreExecute and onError do nothing, so only a
	 * result string reaches onFinishLogin.
	 */
	private com.dev.shoppr.Callback cb = new com.dev.shoppr.Callback() {
		
		@Override
		public void onResult(String result) {
			onFinishLogin(result);
		}
		
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onError(int errorCode) {
			
		}
	};
	
	private View.OnClickListener loginGplus = new View.OnClickListener() {
	    public void onClick(View v) {

	        // Not connected with no stored failure: show progress and start connecting, and
	        // onConnected then posts the account. Not connected with a stored failure: the click
	        // does nothing.
	        if (!mPlusClient.isConnected()) {
	            if (mConnectionResult == null) {
	                mConnectionProgressDialog.show();
	                mPlusClient.connect();
	            }
	        } else if (mConnectionResult == null) {
	            // Connected, but the sign-in didn't go on: send the account again.
	            connectionCallback.onConnected(null);
	        } else {
	            // The resolution screen's outcome comes back to onActivityResult under
	            // REQUEST_CODE_RESOLVE_ERR.
	            try {
	                mConnectionResult.startResolutionForResult(
	                        (LoginActivity) mContext, REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	                // When the resolution cannot be launched, the stored failure is dropped and a
	                // fresh connect is tried.
	                mConnectionResult = null;
	                mPlusClient.connect();
	            }
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		mContext = this;
		
		sessionShoppr = new SessionManager(mContext);
		sessionShoppr.continueIfIsLoggedIn();
		// finish() does not return early, so the rest of onCreate still runs and builds the
		// screen.
		if(sessionShoppr.isLoggedIn())
			finish();
		
		authButton = (LoginButton) findViewById(R.id.authButton);
		// These read permissions are asked for when the user logs in with the Facebook button.
		authButton.setReadPermissions(Arrays.asList("email", "user_groups"));
		
		uiHelper = new UiLifecycleHelper(this, callback);
		// The helper needs the saved state to restore an existing Facebook session after
		// recreation.
		uiHelper.onCreate(savedInstanceState);
		
	    // The client is only built here; it connects on the Google button's click.
	    mPlusClient = new PlusClient.Builder(mContext, connectionCallback, 
	            connectionFailed).build();
	    
	    findViewById(R.id.authGplus).setOnClickListener(loginGplus);
	    
	    mConnectionProgressDialog = new ProgressDialog(mContext);
	    mConnectionProgressDialog.setMessage("Ingresando con Google...");
	    
	    logWithEmail = (Button)findViewById(R.id.logWithEmail);
	    logWithEmail.setOnClickListener(logWithEmailListener);
	}
	
	protected void onFinishLogin(String result) {
		// A null result is ignored without any message.
		if(result != null){
			try {
				JSONObject jsonObject = new JSONObject(result);
				// The server signals failure with an "error" key and puts the text in "message";
				// otherwise a "user" object is expected.
				if(!jsonObject.has("error")){
					JSONObject userJson = jsonObject.getJSONObject("user");
					goToDashboard(userJson);
				}else{
					String messageError = jsonObject.getString("message");
					Util.showDialog(messageError, "Error", mContext);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Util.showDialog("Ocurrio un error", "Error", mContext);
			}
		}
	}

	private void onSessionStateChange(final Session session, SessionState state,
	                                  Exception exception) {
	    // Only opened sessions start the server login; closed or opening states and any exception
	    // are ignored.
	    if (session.isOpened()) {
	        final Request.GraphUserCallback requestUser = new Request.GraphUserCallback(){
	        	
				@Override
				public void onCompleted(final GraphUser user, Response response) {
					// A null user, such as from a failed Graph request, posts nothing.
					if(user != null){
				        	String url = "https://www.storefront.example/auth_json";
				        	List<NameValuePair> data = new ArrayList<NameValuePair>();
				        	
				        	data.add(new BasicNameValuePair("provider", "facebook"));
				        	data.add(new BasicNameValuePair("uid", user.getId()));
				        	data.add(new BasicNameValuePair("first_name", user.getFirstName()));
				        	data.add(new BasicNameValuePair("last_name", user.getLastName()));
				        	data.add(new BasicNameValuePair("facebook", user.getLink()));
				        	data.add(new BasicNameValuePair("token", session.getAccessToken()));
				        	data.add(new BasicNameValuePair("image", graphUrl + user.getId() + "/picture"));
				        	data.add(new BasicNameValuePair("username", user.getUsername()));
				        	
				        	PostToServer authFacebook = new PostToServer(mContext, url, data, cb);
				    		authFacebook.execute();
					}
				}
			};
			
			Request request = Request.newMeRequest(session, requestUser);
			// The Graph request runs in the background; onCompleted receives the user once it
			// returns.
			request.executeAsync();
	    }
	}
	
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallback = new GooglePlayServicesClient.ConnectionCallbacks() {
		@Override
		public void onDisconnected() {
			
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
	        // Closes the progress dialog that the Google button opened before connecting.
	        mConnectionProgressDialog.dismiss();
	        
	        String accountName = mPlusClient.getCurrentPerson().getDisplayName();

	        Toast.makeText(mContext, accountName + " is connected.",
	                Toast.LENGTH_LONG).show();
	        
	            String url = "https://www.storefront.example/auth_json";
	            List<NameValuePair> data = new ArrayList<NameValuePair>();
	            
	            data.add(new BasicNameValuePair("provider", "gplus"));
	            data.add(new BasicNameValuePair("uid", mPlusClient.getCurrentPerson().getId()));
	            data.add(new BasicNameValuePair("name", mPlusClient.getCurrentPerson().getDisplayName()));
	            data.add(new BasicNameValuePair("image", mPlusClient.getCurrentPerson().getImage().getUrl()));
	            // The email comes from the signed-in Google account name, not from the profile.
	            data.add(new BasicNameValuePair("email", mPlusClient.getAccountName()));
	            data.add(new BasicNameValuePair("username", mPlusClient.getCurrentPerson().getNickname()));
	            
	            PostToServer authGplus = new PostToServer(mContext, url, data, cb);
	    		authGplus.execute();
		}
	};
	private GooglePlayServicesClient.OnConnectionFailedListener connectionFailed = new GooglePlayServicesClient.OnConnectionFailedListener(){

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Failures with a resolution launch Google's resolution screen; failures without one
			// are dropped, leaving the progress dialog open.
			if (result.hasResolution()) {
		        try {
		            result.startResolutionForResult((LoginActivity) mContext,
		                    REQUEST_CODE_RESOLVE_ERR);
		        } catch (IntentSender.SendIntentException e) {
		            // If the resolution screen cannot be started, connecting is simply tried
		            // again.
		            mPlusClient.connect();
		        }
		    }
		}
	};
	
	private View.OnClickListener logWithEmailListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, LoginOrSignupActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right); 
		}
	};

	@Override
	public void onStop() {
	    super.onStop();
	    // Disconnecting here makes isConnected false again, so after returning, the Google button
	    // connects anew.
	    mPlusClient.disconnect();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    // Rechecks the stored login each time the screen comes back, such as after the email login
	    // screen.
	    sessionShoppr.continueIfIsLoggedIn();
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	    super.onActivityResult(requestCode, responseCode, intent); 
	    // Only a successful Google resolution reconnects; a cancelled one and every other result
	    // go to the Facebook helper.
	    if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
	        mConnectionResult = null;
	        mPlusClient.connect();
	    } else {
	        uiHelper.onActivityResult(requestCode, responseCode, intent);
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	private void goToDashboard(JSONObject user){
		String remember_token;
		try {
			remember_token = user.getString("remember_token");
			int id = user.getInt("id");
			
			// The two name values are discarded, but getString throws when either key is missing,
			// so the login then ends in the error dialog.
			JSONObject usuarioJson = user.getJSONObject("usuario");
			usuarioJson.getString("nombre");
			usuarioJson.getString("apellido");

			
			// The session is saved before the dashboard opens.
			sessionShoppr.createSession(remember_token, id);
			
			Intent intent = new Intent(mContext, DashboardActivity.class);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right); 
		} catch (JSONException e) {
			e.printStackTrace();
			Util.showDialog("Ocurrio un error", "Error", mContext);
		}
	}
}
