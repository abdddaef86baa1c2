package com.dev.shoppr;

/**
 * A row of the conversations list: the latest message with the other user about a publication.
 */
public class ConversationPreview {

	private String message;
	private String subjectTitle;
	private String timestamp;
	private int subjectId;
	private boolean viewed;
	private int messagesNotViewed;
	private boolean currentUser;
	private String myAvatar;
	private boolean outsideMyAvatar;
	private String receptorName;
	private int receptorId;
	private String receptorAvatar;
	private boolean outsideAvatar;
	private int imageWidth;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubjectTitle() {
		return subjectTitle;
	}

	public void setSubjectTitle(String subjectTitle) {
		this.subjectTitle = subjectTitle;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public int getMessagesNotViewed() {
		return messagesNotViewed;
	}

	public void setMessagesNotViewed(int messagesNotViewed) {
		this.messagesNotViewed = messagesNotViewed;
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(boolean currentUser) {
		this.currentUser = currentUser;
	}

	public String getMyAvatar() {
		return myAvatar;
	}

	public void setMyAvatar(String myAvatar) {
		this.myAvatar = myAvatar;
	}

	public boolean isOutsideMyAvatar() {
		return outsideMyAvatar;
	}

	public void setOutsideMyAvatar(boolean outsideMyAvatar) {
		this.outsideMyAvatar = outsideMyAvatar;
	}

	public String getReceptorName() {
		return receptorName;
	}

	public void setReceptorName(String receptorName) {
		this.receptorName = receptorName;
	}

	public int getReceptorId() {
		return receptorId;
	}

	public void setReceptorId(int receptorId) {
		this.receptorId = receptorId;
	}

	public String getReceptorAvatar() {
		return receptorAvatar;
	}

	public void setReceptorAvatar(String receptorAvatar) {
		this.receptorAvatar = receptorAvatar;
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
}
