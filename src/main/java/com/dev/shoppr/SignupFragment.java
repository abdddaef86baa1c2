/*
 * Collects email, password, first name and last name in a sign-up form, checks the required fields
 * locally, and posts them as form pairs through PostToServer with the cb callback. cb opens a
 * progress dialog before the request and closes it when a result comes back. On success it hands
 * the returned user JSON to Util.goToDashboard; on failure it maps each error key from the server
 * onto the matching label through showError. Views are bound in onCreateView, so doSignup, isValid
 * and showError depend on that having run first. nextStep stores the user's token and id in the
 * shopprPref preferences and opens CompleteProfileActivity with a slide transition.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment {
    
    private EditText emailText, passwordText, nameText, lastnameText;
    /**
     * Each label sits beside its input; showError fills and shows it, and isValid hides it again
     * once that field passes.
     */
    private TextView errorEmail, errorPassword, errorName, errorLastname;
    
	private Button signupButton;
    /**
     * Endpoint for the sign-up POST, assigned only in the constructor.
     */
    private String url;
    /**
     * The hosting activity, set again in onCreateView, so a fragment that the system rebuilds by
     * the no-arg constructor uses its new activity.
     */
    private Context mContext;
    /**
     * Created by cb.onPreExecute and dismissed in cb.onResult; null until the first request
     * starts.
     */
    private ProgressDialog progressDialog;

    /**
     * The framework recreates fragments through this no-arg constructor, so the endpoint is set
     * here rather than in newInstance.
     */
    public SignupFragment() {
        url = "https://www.marketplace.example/users";
    }
    
    /**
     * Builds the fragment with the context used for requests, dialogs and preferences.
     */
    public static SignupFragment newInstance(Context context) {

        SignupFragment signupFragment = new SignupFragment();
        
        signupFragment.mContext = context;

        return signupFragment;
    }
    
    /**
     * Sets the text of a field's error label and shows it. error is the field key and type picks
     * the message: 0 is used for errors reported by the server, 1 for empty fields. For "name"
     * only the visibility changes, keeping the label's layout text, and any other key does
     * nothing. Example: showError("password", 0) shows the mismatch message under the password
     * field.
     */
    protected void showError(String error, int type){
    	if(error.equals("email")){
    		if(type == 0)
    			errorEmail.setText("Ese email ya esta registrado");
    		else if(type == 1)
    			errorEmail.setText("El email no puede estar vacio");
    		errorEmail.setVisibility(View.VISIBLE);
    	}else if(error.equals("password")){
    		if(type == 0)
    			errorPassword.setText("Los passwords no coinciden");
    		else if(type == 1)
    			errorPassword.setText("El password no puede estar vacio");
    		errorPassword.setVisibility(View.VISIBLE);
    	}else if(error.equals("name")){
    		errorName.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Builds the form body only when isValid passes, so an invalid form sends nothing and leaves
     * the labels isValid set. The single password field is sent as both password and confirmation;
     * name and last name go under the usuario keys.
     */
    protected void doSignup(){
        List<NameValuePair> data = new ArrayList<NameValuePair>();

    	if(isValid()){
	    	data.add(new BasicNameValuePair("user[email]", emailText.getText().toString().trim()));
	        data.add(new BasicNameValuePair("user[password]", passwordText.getText().toString()));
	        data.add(new BasicNameValuePair("user[password_confirmation]", passwordText.getText().toString()));
	        data.add(new BasicNameValuePair("usuario[nombre]", nameText.getText().toString()));
	        data.add(new BasicNameValuePair("usuario[apellido]", lastnameText.getText().toString()));
	        
	        PostToServer doSignup = new PostToServer(mContext, url, data, cb);
	        doSignup.execute();
    	}
    }
    
    /**
     * Checks email, password and first name for emptiness. It shows each failing field's error and
     * hides the label of each field that passed, so a later submit clears errors fixed since the
     * last one. All checks run even after one fails, so every empty field is flagged at once.
     * Example: an empty email and a filled password give false, show the email error and hide the
     * password one.
     */
    private boolean isValid(){
		
    	boolean valid1 = true, valid2 = true, valid3 = true, valid4 = true;
    	
		// The email is checked trimmed, as it is sent.
		if(emailText.getText().toString().trim().isEmpty()){
			showError("email", 1);
			valid1 = false;
		}
		if(passwordText.getText().toString().isEmpty()){
			showError("password", 1);
			valid2 = false;
		}
		if(nameText.getText().toString().isEmpty()){
			showError("name", 1);
			valid3 = false;
		}
		
		if(valid1) errorEmail.setVisibility(View.INVISIBLE);
		if(valid2) errorPassword.setVisibility(View.INVISIBLE);
		if(valid3) errorName.setVisibility(View.INVISIBLE);
		
		if(valid1 && valid2 && valid3 && valid4)
			return true;
		else
			return false;
	}
    
    /**
     * Handles the sign-up request around the network call: a progress dialog before it and parsing
     * of the JSON reply after it.
     */
    private Callback cb = new Callback(){

		@Override
		public void onResult(String result) {
			
			// The dialog may not exist yet or may already be gone, so it is dismissed only while
			// showing.
			if(progressDialog != null && progressDialog.isShowing())
	    		progressDialog.dismiss();
			
			JSONObject jsonParse;
	        try {
	            if(result != null) {
	                jsonParse = new JSONObject(result);
	                // A reply without an "error" key counts as success and must carry a "user"
	                // object; if that object is absent, JSONException falls through to the generic
	                // dialog below.
	                if(!jsonParse.has("error")) {
	                	
	                	JSONObject userJson = jsonParse.getJSONObject("user");
	                	Util.goToDashboard(userJson, mContext, 1);
	                	
	                } else {
	                    // Each entry in "errors" is passed as a field key with type 0; only the
	                    // keys showError knows about produce a visible label.
	                    JSONArray errorsJson = jsonParse.getJSONArray("errors");
	                    
	                    for(int i = 0; i < errorsJson.length(); i++) {
	                        String error = errorsJson.getString(i);
	                        showError(error, 0);
	                    }
	                }
	            }
	        } catch(JSONException e) {
	            // Malformed JSON, or a reply missing "user" or "errors", ends here with a generic
	            // error dialog.
	            e.printStackTrace();
	            Util.showDialog("Ocurrio un error", "Error", mContext);
	        }

		}

		@Override
		public void onError(int errorCode) {

		}

		@Override
		public void onPreExecute() {
			
			// Kept in the field so onResult can dismiss it.
			progressDialog = Util.showProgressDialog(mContext,
					"Registrando en Shoppr...");
		}
    };
    
    /**
     * Every tap runs validation again and, if it passes, starts a new request.
     */
    private View.OnClickListener signupClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v){               
            doSignup();
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        
        mContext = getActivity();
        View view = inflater.inflate(R.layout.signup_option_fragment, container, false);
        
        emailText = (EditText)view.findViewById(R.id.emailText);
        // The email variation makes the soft keyboard offer an email layout.
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordText = (EditText)view.findViewById(R.id.passwordText);
        nameText = (EditText)view.findViewById(R.id.nameText);
        lastnameText = (EditText)view.findViewById(R.id.lastnameText);
        signupButton = (Button)view.findViewById(R.id.signupButton);
        
        signupButton.setOnClickListener(signupClickListener);
        
        errorEmail = (TextView)view.findViewById(R.id.errorEmail);
        errorPassword = (TextView)view.findViewById(R.id.errorPassword);
        errorName = (TextView)view.findViewById(R.id.errorName);
        errorLastname = (TextView)view.findViewById(R.id.errorLastname);
        
        return view;
    }
    
    /**
     * Reads remember_token and id from the user JSON, saves them, then opens
     * CompleteProfileActivity with a right-to-left slide. If either key is missing, JSONException
     * is thrown before anything is saved or started, and only the stack trace is printed. mContext
     * must be an Activity for the transition cast.
     */
    public void nextStep(JSONObject user){
    	
    	try {
			
			String remember_token = user.getString("remember_token");
			int id = user.getInt("id");
			
			// The token and id saved here are what SubmitMessageTask later reads from the
			// same "shopprPref" file.
			SharedPreferences pref = mContext.getSharedPreferences("shopprPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			
			editor.putString("remember_token", remember_token);
			editor.putInt("id", id);
			// commit writes synchronously, so the values are stored before the next activity
			// starts.
			editor.commit();			
			
			Intent intent = new Intent(mContext, CompleteProfileActivity.class);

			mContext.startActivity(intent);
			
			((Activity) mContext).overridePendingTransition(R.anim.right_to_left,
	                R.anim.left_to_right);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
    }
}
