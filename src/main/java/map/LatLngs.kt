package map

import ephemeris.geo.GeoPoint

object LatLngs {
    /** The map's point for a latitude and longitude (WGS-84). */
    fun toLatLng(latitude: Double, longitude: Double): GeoPoint = GeoPoint.create(latitude, longitude)
}
