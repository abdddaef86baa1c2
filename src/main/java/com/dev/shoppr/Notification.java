/*
 * Plain holder of one notification's display fields, filled through its setters and read through
 * its getters. No setter checks, converts or ties one field to another, so a fresh instance holds
 * null strings, false and zero until each is set.
 */
package com.dev.shoppr;

/**
 * A new publication that matches one of the user's offers or searches.
 */
public class Notification {

	private String authorName;
	private String avatarUrl;
	private boolean outsideAvatar;
	private int imageWidth;
	private String content;
	/**
	 * Kept as a bare int; nothing in this class limits its values or relates it to objectId.
	 */
	private int type;
	private int objectId;
	/**
	 * The timestamp stays as text; this class neither parses nor orders it.
	 */
	private String timestamp;

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public boolean isOutsideAvatar() {
		return outsideAvatar;
	}

	public void setOutsideAvatar(boolean outsideAvatar) {
		this.outsideAvatar = outsideAvatar;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
