// Stand-in for Google Play services' LocationListener, for running the app under Robolectric.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
