package com.dev.shoppr;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a position and shows it in the given text view.
 */
public class GetAddressTask extends AsyncTask<Location, Void, String> {

	Context mContext;
	TextView addressText;

	public GetAddressTask(Context context, TextView textView) {
		mContext = context;
		addressText = textView;
	}

	@Override
	protected String doInBackground(Location... params) {
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		Location location = params[0];

		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0)
						sb.append(", ");
					sb.append(address.getAddressLine(i));
				}
				if (sb.length() > 0)
					return sb.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "Location not available";
	}

	@Override
	protected void onPostExecute(String address) {
		addressText.setText(address);
	}
}
