package tasks

import ephemeris.geo.GeoPoint

/**
 * A lookup of one point's height in the offline store, with the caller's paid flag.
 */
class ElevationRequest(val point: GeoPoint, val paid: Boolean)
