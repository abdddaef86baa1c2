package com.dev.shoppr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a publication, with its author.
 */
public class Comment {

	private int id;
	private String content;
	private String timestamp;
	private User user;

	public Comment(JSONObject comment) throws JSONException {
		id = comment.getInt("id");
		content = comment.getString("content");
		timestamp = comment.getString("timestamp");
		user = new User(comment.getJSONObject("user"));
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public int getUserId() {
		return user.getId();
	}

	public String getAuthorName() {
		return user.getFullName();
	}

	public String getAuthorUsername() {
		return user.getUsername();
	}

	public String getAvatarUrl() {
		return user.getAvatarUrl();
	}

	public boolean isOutsideAvatar() {
		return user.isOutsideAvatar();
	}
}
