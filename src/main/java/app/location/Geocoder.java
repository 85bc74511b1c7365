package app.location;

import android.content.Context;

import callback.BiFunction;
import callback.ReverseGeocodeCallback;

import ephemeris.geo.GeoPoint;

/**
 * Both lookups answer through their callback, not a return value.
 */
public interface Geocoder {
	void reverseGeocoding(Context context, GeoPoint location, ReverseGeocodeCallback callback);
	void geocoding(Context context, String text, BiFunction callback);
}
