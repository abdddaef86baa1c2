/*
 * Sends the name/value pairs as a url-encoded POST body and reuses GetFromServer for everything
 * except building the request.
 */
package com.dev.shoppr;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Posts url-encoded fields; answers reach the callback as in GetFromServer.
 */
public class PostToServer extends GetFromServer {

	List<NameValuePair> data;

	public PostToServer(Context context, String url, List<NameValuePair> data, Callback cb) {
		super(context, url, cb);
		this.data = data;
	}

	@Override
	protected HttpUriRequest getRequest() throws IOException {
		HttpPost httpPost = new HttpPost(url);
		// Encodes with UTF-8 so accented values keep their characters. This constructor can throw
		// UnsupportedEncodingException, which is an IOException, and that is why getRequest
		// declares it.
		httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
		return httpPost;
	}
}
