/*
 * Holds one marketplace publication: title, description, prize, author, type, state, counters,
 * distance and images. It is built either from a server JSON object or from a Parcel, and
 * writeToParcel together with the Parcel constructor lets it travel between screens. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so adding a field means
 * changing both in step.
 */
package com.dev.shoppr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publication implements Parcelable{
	
	private int  	id;
	private String 	title;
	private String 	description;
	private String 	prize;
	private User user;
	private boolean isLiking;
	private int type;
	private boolean acceptChange;
	private int state;
	
	
	private int viewCount;
	
	/**
	 * Set to -1 by the JSON constructor when the server sends no distance or a JSON null.
	 */
	private double distance;
	
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isAcceptChange() {
		return acceptChange;
	}

	public void setAcceptChange(boolean acceptChange) {
		this.acceptChange = acceptChange;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isLiking() {
		return isLiking;
	}

	public void setLiking(boolean isLiking) {
		this.isLiking = isLiking;
	}

	

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	/**
	 * Stays null after either the no-argument or the four-argument constructor, which hasImages
	 * allows for.
	 */
	List<Image> images;
	
	
	public Publication(){
		id = 0;
	}
	public Publication(int id, String title, String description, String prize) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.prize = prize;
	}
	public int getId() {
		return id;
	}
	public void setPrize(String prize) {
		this.prize = prize;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPrize() {
		return prize;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(prize);
		// Booleans are written as one byte, 1 or 0, and the reader treats any nonzero byte as
		// true.
		dest.writeParcelable(user, flags);
		dest.writeByte((byte) (isLiking ? 1 : 0));
		dest.writeInt(type);
		dest.writeByte((byte) (acceptChange ? 1 : 0));
		dest.writeInt(state);
		dest.writeInt(viewCount);
		dest.writeDouble(distance);
		
		// Must stay last, since the Parcel constructor reads the list after the distance.
		dest.writeList(images);
		
	}
		
	public static Parcelable.Creator<Publication> CREATOR = new Parcelable.Creator<Publication>() {
		
		@Override
		public Publication[] newArray(int size) {
			return new Publication[size];
		}
		
		@Override
		public Publication createFromParcel(Parcel source) {
			return new Publication(source);
		}	
	};
	
	public Publication(Parcel parcel){
		id	= parcel.readInt();
		title = parcel.readString();
		description = parcel.readString();
		prize = parcel.readString();
		user = parcel.readParcelable(User.class.getClassLoader());
		isLiking = parcel.readByte() != 0;
		type = parcel.readInt();
		acceptChange = parcel.readByte() != 0;
		state = parcel.readInt();
		viewCount = parcel.readInt();
		distance  = parcel.readDouble();
		// The list is created before readList because readList adds into an existing list.
		images = new ArrayList<Image>();
		
		parcel.readList(images, Image.class.getClassLoader());
	}
	
	/**
	 * The getters used here throw JSONException when "name", "description", "prize", "id",
	 * "publication_type", "accept_change", "state", "view_counter" or "images" is absent. The
	 * server's "name" becomes the title.
	 */
	public Publication(JSONObject publication) throws JSONException{
		this.setTitle(publication.getString("name"));
	   	this.setDescription(publication.getString("description"));
	   	this.setPrize(publication.getString("prize"));
	   	this.setId(publication.getInt("id"));
	   	this.setType(publication.getInt("publication_type"));
	   	this.setAcceptChange(publication.getBoolean("accept_change"));
	   	this.setState(publication.getInt("state"));
	   	this.setViewCount(publication.getInt("view_counter"));
	   	
	   	// The author is optional; without "user" the field stays null.
	   	if(publication.has("user")){
		   	JSONObject jsonUser = publication.getJSONObject("user");
			user = new User(jsonUser);
			this.setUser(user);
	   	}
	   	
	   	// isNull is true both when "distance" is missing and when it is JSON null, so either case
	   	// stores -1.
	   	if(!publication.isNull("distance")){
		   	this.setDistance(publication.getDouble("distance"));
	   	}
	   	else{
	   		this.setDistance(-1);
	   	}
	   	  
		JSONArray jsonArray = publication.getJSONArray("images");
		  
		  images = new ArrayList<Image>();
		  for(int j=0; j< jsonArray.length(); j++){
			  // Each array element wraps its image in an "image" key; an empty array gives an
			  // empty, non-null list.
			  JSONObject img_json = jsonArray.getJSONObject(j).getJSONObject("image");
			  images.add(new Image(img_json));

		  }
	}
	
	public List<Image> getImages(){
		return images;
	}
	
	/**
	 * False both when images is null and when it is empty.
	 */
	public boolean hasImages(){
		return (images != null && images.size() > 0);
	}

	

	
	
	
	
}
