/*
 * Email-and-password login form: when both fields are non-empty, doLogin posts them as
 * session[email] and session[password] to the storefront's sessions endpoint through PostToServer.
 * The callback opens a progress dialog before the request, dismisses it on the result, and either
 * passes the returned user object to Util.goToDashboard or shows the server's error message.
 * Create it with newInstance, which also sets the static SessionManager shared by every instance.
 */
package com.dev.shoppr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	static SessionManager session;
	EditText emailInput;
	EditText passwordInput;
	Button loginButton;
	String url = "https://www.storefront.example/sessions";
	private Context mContext;
	ProgressDialog progressDialog;
	
	public static LoginFragment newInstance(Context context){
		LoginFragment fragment = new LoginFragment();
		
		// onCreateView replaces this context with the hosting activity, so the passed context is
		// used only until the view is built.
		fragment.mContext = context;
		session = new SessionManager(context);
		
		return fragment;
	}
	
	/**
	 * Android needs a public no-argument constructor to recreate the fragment; newInstance is for
	 * the first creation.
	 */
	public LoginFragment(){}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.login_option_fragment, container, false);
		
		emailInput = (EditText) view.findViewById(R.id.emailText);
		passwordInput = (EditText) view.findViewById(R.id.passwordText);
		
		loginButton = (Button) view.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(loginButtonClick);
		
		return view;
	}
	
	private View.OnClickListener loginButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			doLogin();
		}
	};
	
	private void doLogin(){
		// If either field is empty the click does nothing and shows no message; whitespace counts
		// as text.
		if(!emailInput.getText().toString().isEmpty() && ! passwordInput.getText().toString().isEmpty()){
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("session[email]", emailInput.getText().toString()));				
			data.add(new BasicNameValuePair("session[password]", passwordInput.getText().toString()));
			
			PostToServer login = new PostToServer(mContext, url, data, cb);
			login.execute();
		}
	}
	
	private Callback cb = new Callback() {
		
		@Override
		public void onResult(String result) {
			
			// The null check covers a result arriving without onPreExecute having created the
			// dialog.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			if(result != null){
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The server marks failure with an "error" key and its text in "message";
					// otherwise a "user" object is expected.
					if(!jsonObject.has("error")){
						JSONObject userJson = jsonObject.getJSONObject("user");
						Util.goToDashboard(userJson, mContext, 0);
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
		
		@Override
		public void onPreExecute() {
			progressDialog = Util.showProgressDialog(mContext, "Entrando a Shoppr...");
		}
		
		@Override
		public void onError(int errorCode) {
			
		}
	};
}
