package com.dev.shoppr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An outside identity (provider and its user id) linked to the user's account.
 */
public class Authentication {

	private String provider;
	private String uid;

	public Authentication(JSONObject authentication) throws JSONException {
		provider = authentication.getString("provider");
		uid = authentication.getString("uid");
	}

	public String getProvider() {
		return provider;
	}

	public String getUid() {
		return uid;
	}
}
