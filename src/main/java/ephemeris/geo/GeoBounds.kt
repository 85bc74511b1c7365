package ephemeris.geo

/**
 * A latitude/longitude box.
 */
class GeoBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    fun contains(latitude: Double, longitude: Double): Boolean =
        latitude in south..north && longitude in west..east

    companion object {
        /** Half the side of the box around a point: 0.01°, about a kilometre. */
        private const val AROUND = 0.01

        fun around(latitude: Double, longitude: Double): GeoBounds =
            GeoBounds(latitude - AROUND, longitude - AROUND, latitude + AROUND, longitude + AROUND)
    }
}
