/*
 * Loads one page of a conversation with a GET request. The caller passes user_id, subject_id,
 * remember_token and page, in that order, and all four go into the query string. The body is
 * parsed as a JSON array and handed to the ConversationActivity along with the type given at
 * construction. A null body shows an error dialog instead.
 */
package com.dev.shoppr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

class GetMessagesTask extends AsyncTask<String, String, String> {
	
	ProgressDialog loadingMessagesDialog;
	Context mContext;
	/**
	 * Passed unchanged to loadMessages; this task never reads it.
	 */
	int type;

	public GetMessagesTask(Context c, int t) {
		mContext = c;
		type = t;
	}
	
	@Override
	protected void onPreExecute() {
		loadingMessagesDialog = new ProgressDialog(mContext);
		loadingMessagesDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingMessagesDialog.setMessage("Cargando conversación...");
		loadingMessagesDialog.show();
	}
	
	@Override
	protected String doInBackground(String... params) {
		String user_id = params[0];
		String subject_id = params[1];
		String remember_token = params[2];
		String page = params[3];
		// The values are concatenated without URL encoding, so the caller must pass values that
		// are already safe in a query string.
		String url = "http://www.marketplace.example/messages?page=" + page + "&user_id=" + user_id + "&subject_id=" + subject_id + "&remember_token=" + remember_token;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		String response = null;
		InputStream inputStream;
		
		try {
			httpGet.setHeader("Accept", "application/json");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			inputStream = httpEntity.getContent();

			//code to get data from inputstream
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
			    sb.append(line + "\n");
			}
			response = sb.toString();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike and closes the client's connections once reading
			// is done.
			httpClient.getConnectionManager().shutdown();
		}
		return response;
	}
 
	@Override
	protected void onPostExecute(String response) {
	
		// Hidden on every path before the result is handled.
		loadingMessagesDialog.hide();
		
		if( response != null ) {
			try {
				// mContext must be a ConversationActivity or the cast throws; a body that is not a
				// JSON array is only logged, and no dialog appears.
				JSONArray messagesJson = new JSONArray(response);
				((ConversationActivity) mContext ).loadMessages(messagesJson,type);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Util.showDialog("No se pudo cargar la conversación", "Error", mContext);
		}
	}

}
