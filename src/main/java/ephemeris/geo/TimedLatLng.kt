package ephemeris.geo

/**
 * A point passed at a given time (epoch milliseconds), such as a point of a transit path.
 */
class TimedLatLng(latitude: Double, longitude: Double, val time: Long) : GeoPoint(latitude, longitude)
