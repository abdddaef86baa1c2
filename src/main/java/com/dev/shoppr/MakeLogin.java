/*
 * Posts an email and password as form fields to a sessions endpoint on a background thread, then
 * on the UI thread parses the JSON reply. It either opens the dashboard with the user's first and
 * last name or shows an error dialog. doInBackground hands onPostExecute the raw response text, or
 * null if the request threw. The context given to the constructor must be an Activity, because
 * goToDashboard casts it to run the screen transition.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller passes the email then the password to execute(); the String result is the whole
 * response body.
 */
class MakeLogin extends AsyncTask<String, String, String> {
	private Context mContext;

	public MakeLogin(Context context) {
		mContext = context;
	}

	/**
	 * Needs at least two arguments; a missing one throws outside the two caught exception types.
	 */
	@Override
	protected String doInBackground(String... args) {

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("https://203.0.113.10:3000/sessions");
		List<NameValuePair> data = new ArrayList<NameValuePair>(2);
		String result = null;

		try {
			// The bracketed key names are sent literally, and UrlEncodedFormEntity percent-encodes
			// them along with the values.
			data.add(new BasicNameValuePair("session[email]", args[0]));
			data.add(new BasicNameValuePair("session[password]", args[1]));
			httpPost.setEntity(new UrlEncodedFormEntity(data));
			// Asks for a JSON body, which is what onPostExecute parses.
			httpPost.setHeader("Accept", "application/json");

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line terminators, so each line gets "\n" added back; a body "a\r\nb"
			// becomes "a\nb\n", which JSONObject still parses.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			result = sb.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The HTTP status is not checked, so an error status whose body is JSON still reaches
		// onPostExecute as text.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			try {
				JSONObject jObj = new JSONObject(result);
				// Only the presence of an "error" key decides the branch, not its value; an error
				// reply without "message" throws and falls to the generic dialog.
				if (!jObj.has("error")) {
					JSONObject user = jObj.getJSONObject("user");
					goToDashboard(user);
				} else {
					String messageError = jObj.getString("message");
					showDialog(false, messageError);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showDialog(false, "Ocurrio un error");
			}
		} else {
			showDialog(false, "Ocurrio un error");
		}

	}

	/**
	 * Any missing field throws before the Intent is built, so a partial user object shows the
	 * error dialog instead of navigating.
	 */
	private void goToDashboard(JSONObject user) {
		try {
			// Required fields; their values are not used yet
			user.getString("remember_token");
			user.getInt("id");
			JSONObject usuarioJson = user.getJSONObject("usuario");
			String nombre = usuarioJson.getString("nombre");
			String apellido = usuarioJson.getString("apellido");

			Intent intent = new Intent(mContext, DashboardActivity.class);
			intent.putExtra("nombre", nombre);
			intent.putExtra("apellido", apellido);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		} catch (JSONException e) {
			e.printStackTrace();
			showDialog(false, "Ocurrio un error");
		}
	}

	/**
	 * The Boolean is unboxed, so a null flag would throw; the title is "Error" whenever it is
	 * false.
	 */
	private void showDialog(Boolean success, String message) {
		AlertDialog alert;
		alert = new AlertDialog.Builder(mContext).create();
		if (success) {
			alert.setTitle("Bienvenido");
		} else {
			alert.setTitle("Error");
		}
		alert.setMessage(message);
		alert.show();
	}
}
