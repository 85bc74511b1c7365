package ephemeris.geo

import com.planitphoto.photo.StringUtils

/**
 * Latitude/longitude value in map coordinates.
 */
class LatLng2(val latitude: Double, val longitude: Double) {
    /** Short names of latitude and longitude. */
    val lat: Double get() = latitude
    val lon: Double get() = longitude

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LatLng2) return false
        val point: LatLng2 = other
        // compareTo is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
        // matches Double.hashCode.
        return latitude.compareTo(point.latitude) == 0 && longitude.compareTo(point.longitude) == 0
    }

    override fun hashCode(): Int {
        return latitude.hashCode() * 31 + longitude.hashCode()
    }

    override fun toString(): String {
        return "${StringUtils.formatCoordinate(latitude)}, ${StringUtils.formatCoordinate(longitude)}"
    }

    companion object {
        fun of(latitude: Double, longitude: Double): LatLng2 = LatLng2(latitude, longitude)

        /** A WGS-84 point in map (GCJ-02) coordinates: fromMapCoordinates. */
        fun wgs2gcj(point: LatLng2): LatLng2 = fromMapCoordinates(point.latitude, point.longitude)

        /**
         * Converts coordinates into map coordinates; coordinates that need no transform
         * are kept unchanged.
         */
        fun fromMapCoordinates(latitude: Double, longitude: Double): LatLng2 {
            val coordinates = GeoPoint.toMapCoordinates(latitude, longitude)
            // A null result means the point needs no transform, so the input is kept unchanged.
            return if (coordinates != null) LatLng2(coordinates[0], coordinates[1]) else LatLng2(latitude, longitude)
        }
    }
}
