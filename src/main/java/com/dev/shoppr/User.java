/*
 * Holds a user profile, built from a server JSON object, by hand, or from a Parcel. The JSON
 * constructor requires the core fields. It reads the avatar and its size only when avatar_path is
 * not null, and reads the social-connection, notification and token fields only when their keys
 * are present. Parcelling carries only id, full name, username, avatar URL, image size,
 * outsideAvatar, following and the two counts. Email, name, lastname, the connection and
 * notification flags and rememberToken are not written, so a User read back from a Parcel has them
 * at their defaults.
 */
package com.dev.shoppr;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    
    private int id;
    private String fullName;
    private String username;
    private String avatarUrl;
    private int imageWidth;
    private int imageHeight;
    private boolean outsideAvatar;
    private boolean following;
    private int followers;
    private int followeds;
    private String name;
    private String lastname;
    private String email;
    /**
     * Explicit false defaults; the JSON constructor overwrites each one only when its key is
     * present.
     */
    private boolean isConnectedToFacebook = false;
    private boolean isConnectedToTwitter = false;
    private boolean isConnectedToGoogle = false;
    private boolean notificatePostsEnabled;
    private boolean notificateMessagesEnabled;
    private boolean notificateCommentsEnabled;
    /**
     * Set only from JSON when remember_token is present, or through the setter.
     */
    private String rememberToken;

    public User() {

    }

    /**
     * Fills only the display fields; the rest stay at their defaults of 0, false or null.
     */
    public User(int id, String fullName, String username, String avatarUrl,
            int width, int height) {
        super();
        this.id = id;
        this.fullName = fullName;
        this.username = username;
        this.avatarUrl = avatarUrl;
        imageWidth = width;
        imageHeight = height;
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together; each boolean comes back from one byte, any non-zero value meaning true.
     */
    public User(Parcel parcel){
        id = parcel.readInt();
        fullName = parcel.readString();
        username = parcel.readString();
        avatarUrl = parcel.readString();
        imageWidth = parcel.readInt();
        imageHeight = parcel.readInt();
        outsideAvatar = parcel.readByte() != 0;
        following = parcel.readByte() != 0;
        followers = parcel.readInt();
        followeds = parcel.readInt();
    }
    
    /**
     * Each required key missing, or not convertible to the requested type, throws JSONException
     * and the constructor fails. Example: "avatar_path": null leaves avatarUrl null and width and
     * height 0.
     */
    public User(JSONObject userJson) throws JSONException{
    	
    	this.setId(userJson.getInt("id"));
    	this.setEmail(userJson.getString("email"));
    	this.setFullName(userJson.getString("full_name"));
    	this.setUsername(userJson.getString("username"));
    	this.setOutsideAvatar(userJson.getBoolean("outside_avatar"));
    	this.setFollowing(userJson.getBoolean("following"));
    	this.setFollowers(userJson.getInt("followers"));
    	this.setFolloweds(userJson.getInt("followeds"));
    	this.setName(userJson.getString("name"));
    	this.setLastname(userJson.getString("lastname"));
    	// isNull is true both for an absent key and for an explicit JSON null, so either case
    	// skips all three avatar fields; once a path is present, width and height become required.
    	if (!userJson.isNull("avatar_path")) {
    	    this.setAvatarUrl(userJson.getString("avatar_path"));
    	    this.setImageWidth(userJson.getInt("width"));
    	    this.setImageHeight(userJson.getInt("height"));
    	}
    	
    	// has() is also true for a key holding JSON null, and getBoolean then throws
    	// JSONException.
    	if(userJson.has("isConnectedFacebook")) this.isConnectedToFacebook = userJson.getBoolean("isConnectedFacebook");
    	if(userJson.has("isConnectedGoogle")) this.isConnectedToGoogle = userJson.getBoolean("isConnectedGoogle");
    	if(userJson.has("isConnectedTwitter")) this.isConnectedToTwitter = userJson.getBoolean("isConnectedTwitter");
    	if(userJson.has("notificate_posts")) this.notificatePostsEnabled = userJson.getBoolean("notificate_posts");
    	if(userJson.has("notificate_messages")) this.notificateMessagesEnabled = userJson.getBoolean("notificate_messages");
    	if(userJson.has("notificate_comments")) this.notificateCommentsEnabled = userJson.getBoolean("notificate_comments");
    	if(userJson.has("remember_token")) this.rememberToken = userJson.getString("remember_token");
    }
    
    public boolean isNotificatePostsEnabled() {
        return notificatePostsEnabled;
    }

    public void setNotificatePostsEnabled(boolean notificatePostsEnabled) {
        this.notificatePostsEnabled = notificatePostsEnabled;
    }

    public boolean isNotificateMessagesEnabled() {
        return notificateMessagesEnabled;
    }

    public void setNotificateMessagesEnabled(boolean notificateMessagesEnabled) {
        this.notificateMessagesEnabled = notificateMessagesEnabled;
    }

    public boolean isNotificateCommentsEnabled() {
        return notificateCommentsEnabled;
    }

    public void setNotificateCommentsEnabled(boolean notificateCommentsEnabled) {
        this.notificateCommentsEnabled = notificateCommentsEnabled;
    }

    public boolean isConnectedToFacebook() {
		return isConnectedToFacebook;
	}

	public void setConnectedToFacebook(boolean isConnectedToFacebook) {
		this.isConnectedToFacebook = isConnectedToFacebook;
	}

	public boolean isConnectedToTwitter() {
		return isConnectedToTwitter;
	}

	public void setConnectedToTwitter(boolean isConnectedToTwitter) {
		this.isConnectedToTwitter = isConnectedToTwitter;
	}

	public boolean isConnectedToGoogle() {
		return isConnectedToGoogle;
	}

	public void setConnectedToGoogle(boolean isConnectedToGoogle) {
		this.isConnectedToGoogle = isConnectedToGoogle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getFollowers() {
		return followers;
	}

	public void setFollowers(int followers) {
		this.followers = followers;
	}

	public int getFolloweds() {
		return followeds;
	}

	public void setFolloweds(int followeds) {
		this.followeds = followeds;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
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

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Booleans are written as a 1 or 0 byte to match readByte in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeInt(id);
        dest.writeString(fullName);
        dest.writeString(username);
        dest.writeString(avatarUrl);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeByte((byte) (outsideAvatar ? 1 : 0));
        dest.writeByte((byte) (following ? 1 : 0));
        dest.writeInt(followers);
        dest.writeInt(followeds);
        
    }
    
    /**
     * The framework looks this field up by the name CREATOR when unparcelling; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static Parcelable.Creator<User> CREATOR = 
            new Parcelable.Creator<User>(){
        
        @Override
        public User createFromParcel(Parcel source){
        
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
        
            // Elements start null; the framework fills them.
            return new User[size];
        }
    };

	/**
	 * Null unless the JSON held remember_token or the setter was called, and always null after a
	 * Parcel round trip.
	 */
	public String getRememberToken() {
		return rememberToken;
	}

	public void setRememberToken(String rememberToken) {
		this.rememberToken = rememberToken;
	}
}
