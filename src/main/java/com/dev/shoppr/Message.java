package com.dev.shoppr;

/**
 * One message of a conversation about a publication (the subject).
 */
public class Message {

	private int id;
	private String content;
	private int authorId;
	private int receptorId;
	private int subjectId;
	private String timestamp;
	private String timeAgo;
	private User author;
	private Publication attachedPublication;
	private boolean currentUser;
	private boolean newMessage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public int getReceptorId() {
		return receptorId;
	}

	public void setReceptorId(int receptorId) {
		this.receptorId = receptorId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimeAgo() {
		return timeAgo;
	}

	public void setTimeAgo(String timeAgo) {
		this.timeAgo = timeAgo;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public Publication getAttachedPublication() {
		return attachedPublication;
	}

	public void setAttachedPublication(Publication attachedPublication) {
		this.attachedPublication = attachedPublication;
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(boolean currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isNewMessage() {
		return newMessage;
	}

	public void setNewMessage(boolean newMessage) {
		this.newMessage = newMessage;
	}
}
