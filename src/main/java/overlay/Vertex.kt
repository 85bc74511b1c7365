package overlay

import ephemeris.geo.GeoPoint

/** A corner of a marker's area or line shape. */
class Vertex(val latitude: Double, val longitude: Double) {
    fun toGeoPoint(): GeoPoint = GeoPoint.create(latitude, longitude)
}
