// Stand-in for the Facebook SDK 3.x Session, for running the app under Robolectric.
// Opening logs in at once (on the main looper) with the fixed device account of Request.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	// Callbacks of resumed UiLifecycleHelpers: they follow whichever session is active.
	static final List<StatusCallback> activeCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();

	/**
	 * The context is ignored here, unlike the SDK's Session, which reads the application id from
	 * it.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * The previous active session is left as it is, while the SDK closes it when another session
	 * becomes active.
	 */
	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public boolean isPermissionGranted(String permission) {
		return permissions.contains(permission);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		if (request.callback != null)
			callbacks.add(request.callback);
		state = SessionState.OPENING;
		grant(request.permissions, SessionState.OPENED);
	}

	/**
	 * No state check is made here; the SDK throws when new permissions are asked for on a session
	 * that is not open.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (request.callback != null)
			callbacks.add(request.callback);
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	// The account grants what is asked, with a new token, as the login dialog would on "OK".
	private void grant(final List<String> asked, final SessionState newState) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (asked != null)
					for (String p : asked)
						if (!permissions.contains(p))
							permissions.add(p);
				accessToken = "CAAB" + UUID.randomUUID().toString().replace("-", "");
				state = newState;
				List<StatusCallback> all = new ArrayList<StatusCallback>(callbacks);
				if (activeSession == Session.this)
					all.addAll(activeCallbacks);
				for (StatusCallback cb : all)
					cb.call(Session.this, newState, null);
			}
		});
	}

	// No login activity is ever started, so there is no result to take.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		List<String> permissions;
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
