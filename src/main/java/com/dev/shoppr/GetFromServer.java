package com.dev.shoppr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the server for a JSON answer on behalf of the signed-in user and hands it to the callback:
 * onResult for a 2xx status, onError with the status otherwise, or 0 when the server can't be
 * reached. The callback may be null.
 */
public class GetFromServer extends AsyncTask<Void, Void, String> {

	Context mContext;
	String url;
	Callback cb;
	int status = 0;

	public GetFromServer(Context context, String url, Callback cb) {
		mContext = context;
		this.url = url;
		this.cb = cb;
	}

	protected HttpUriRequest getRequest() throws IOException {
		return new HttpGet(url);
	}

	@Override
	protected void onPreExecute() {
		if (cb != null)
			cb.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		SharedPreferences pref = mContext.getSharedPreferences("shopprPref", Context.MODE_PRIVATE);
		String result = null;

		try {
			HttpUriRequest request = getRequest();
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", pref.getString("remember_token", ""));

			HttpResponse response = httpClient.execute(request);
			status = response.getStatusLine().getStatusCode();
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			status = 0;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (cb == null)
			return;

		if (status >= 200 && status < 300)
			cb.onResult(result);
		else
			cb.onError(status);
	}
}
