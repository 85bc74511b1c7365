package ephemeris.geo

/**
 * A latitude and longitude in the coordinates of a map that shifts points (BD-09).
 */
class GeoPoint2(val latitude: Double, val longitude: Double)
