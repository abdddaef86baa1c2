// Stand-in for the Facebook SDK 3.x Request, for running the app under Robolectric.
// The "me" request answers, on the main looper, with the fixed device account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	static final GraphUser ME = new GraphUser() {
		public String getId() { return "100001"; }
		public String getFirstName() { return "Lucía"; }
		public String getLastName() { return "Fernández"; }
		public String getLink() { return "https://www.facebook.com/lucia.fernandez"; }
		public String getUsername() { return "lucia.fernandez"; }
	};

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	// Without an open session the graph answers with an error: no user.
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(session.isOpened() ? ME : null, new Response());
			}
		});
	}
}
