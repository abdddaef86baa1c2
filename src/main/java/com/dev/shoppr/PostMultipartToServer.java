/*
 * Sends a multipart POST to the url passed to the GetFromServer constructor; only the request
 * built in getRequest differs, and the callback handling is inherited.
 */
package com.dev.shoppr;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Posts a multipart form (files and fields); answers reach the callback as in GetFromServer.
 */
public class PostMultipartToServer extends GetFromServer {

	MultipartEntityBuilder builder;

	public PostMultipartToServer(Context context, String url, MultipartEntityBuilder builder, Callback cb) {
		super(context, url, cb);
		this.builder = builder;
	}

	@Override
	protected HttpUriRequest getRequest() throws IOException {
		HttpPost httpPost = new HttpPost(url);
		// The builder is read only here, so whatever it holds when getRequest runs is what gets
		// sent.
		httpPost.setEntity(builder.build());
		return httpPost;
	}
}
