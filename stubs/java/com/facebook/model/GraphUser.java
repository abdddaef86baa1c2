// Stand-in for the Facebook SDK 3.x GraphUser, for running the app under Robolectric.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getFirstName();

	String getLastName();

	String getLink();

	String getUsername();
}
