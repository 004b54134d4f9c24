// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.tools;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class Loc {

	/** The first address the geocoder knows for the point, or null when there is none. */
	@SuppressWarnings("deprecation")
	public static Address getAddress(Context context, double latitude, double longitude) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		} catch (IOException e) {
			return null;
		}
	}
}
