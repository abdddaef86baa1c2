package com.dev.shoppr;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A publication's picture: its path on the server and its size in pixels.
 */
public class Image implements Parcelable {

	private String imageUrl;
	private int width;
	private int height;

	public Image(JSONObject image) throws JSONException {
		imageUrl = image.getString("url");
		width = image.getInt("width");
		height = image.getInt("height");
	}

	public Image(Parcel parcel) {
		imageUrl = parcel.readString();
		width = parcel.readInt();
		height = parcel.readInt();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

		@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
