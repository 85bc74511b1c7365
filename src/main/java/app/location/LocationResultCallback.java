/*
 * Declares one callback that receives a GeoPoint together with a TargetType value.
 */
package app.location;

import ephemeris.geo.GeoPoint;

public interface LocationResultCallback {
	void onResult(GeoPoint location, TargetType targetType);
}
