// Stand-in for Google Play services' Person, for running the app under Robolectric.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();

	String getDisplayName();

	String getNickname();

	Image getImage();

	interface Image {
		String getUrl();
	}
}
