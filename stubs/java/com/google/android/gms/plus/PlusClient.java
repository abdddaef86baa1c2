// Stand-in for Google Play services' PlusClient, for running the app under Robolectric.
// connect() signs in at once (onConnected on the main looper) with a fixed device account.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	private static final Person ME = new Person() {
		public String getId() { return "108000000000000000001"; }
		public String getDisplayName() { return "Martín Soto"; }
		public String getNickname() { return "martinsoto"; }
		public Image getImage() {
			return new Image() {
				public String getUrl() { return "https://lh3.googleusercontent.com/martinsoto/photo.jpg?sz=50"; }
			};
		}
	};

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connecting, connected;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connecting || connected)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Person getCurrentPerson() {
		return connected ? ME : null;
	}

	/**
	 * The fixed name is returned even while not connected, where Play services throws
	 * IllegalStateException.
	 */
	public String getAccountName() {
		return "martin.soto@example.com";
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		/**
		 * The failure listener is dropped, so connecting never fails here, unlike Play services,
		 * which reports a needed sign-in through it.
		 */
		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		public PlusClient build() {
			return new PlusClient(callbacks);
		}
	}
}
