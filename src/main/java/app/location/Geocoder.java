/*
 * Declares two callback-based lookups: one turns a GeoPoint into two strings and one turns text
 * into a list of Address, and each callback also receives an Exception.
 */
package app.location;

import android.content.Context;
import android.location.Address;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import ephemeris.geo.GeoPoint;

public interface Geocoder {
	void reverseGeocoding(Context context, GeoPoint location, Function3<String, String, Exception, Unit> callback);
	void geocoding(Context context, String text, Function2<List<Address>, Exception, Unit> callback);
}
