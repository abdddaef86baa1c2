// Stand-in for the Facebook SDK 3.x LoginButton, for running the app under Robolectric.
// A click opens a new active session for read with the set permissions (the device account logs in).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Session session = new Session(getContext());
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(null).setPermissions(readPermissions));
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
