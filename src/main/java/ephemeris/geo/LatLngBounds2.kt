/*
 * Latitude/longitude box given by its southwest and northeast corners; a west longitude greater
 * than the east one means the box crosses the 180° meridian. contains tests latitude inclusively
 * and longitude under that wrap rule. extend and Builder.include grow a box to cover a point by
 * moving whichever longitude edge needs the smaller step. extend returns a new box and leaves this
 * one unchanged.
 */
package ephemeris.geo

import kotlin.math.max
import kotlin.math.min

class LatLngBounds2(val southwest: GeoPoint, val northeast: GeoPoint) {
    fun contains(point: GeoPoint): Boolean {
        val south = southwest.latitude
        val north = northeast.latitude
        // Both latitude limits are inclusive: with south 10 and north 20, a point at latitude 20
        // goes on to the longitude test.
        return if (south <= point.latitude && point.latitude <= north) this.containsLongitude(point.longitude) else false
    }

    /**
     * With west 170 and east -170 the box wraps: 175 and -175 are inside, 0 is not.
     */
    private fun containsLongitude(longitude: Double): Boolean {
        return if (southwest.longitude <= northeast.longitude) {
            southwest.longitude <= longitude && longitude <= northeast.longitude
        } else {
            southwest.longitude <= longitude || longitude <= northeast.longitude
        }
    }

    fun extend(point: GeoPoint): LatLngBounds2 {
        var minLat = southwest.latitude
        var maxLat = northeast.latitude
        var minLng = southwest.longitude
        var maxLng = northeast.longitude
        val lat = point.latitude
        minLat = min(minLat, lat)
        maxLat = max(maxLat, lat)
        val lng = point.longitude
        if (!this.containsLongitude(lng)) {
            // westDistance is how far the west edge must move west to reach lng, and eastDistance
            // how far the east edge must move east. For bounds 10 to 20, point 5 gives 5 against
            // 345 and moves the west edge, while point 25 gives 345 against 5 and moves the east
            // edge. Ties move the east edge.
            val westDistance = computeEastDistance(minLng, lng)
            val eastDistance = computeWestDistance(maxLng, lng)
            if (westDistance < eastDistance) {
                minLng = lng
            } else {
                maxLng = lng
            }
        }

        return LatLngBounds2(GeoPoint.create(minLat, minLng), GeoPoint.create(maxLat, maxLng))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other == null) {
            return false
        } else {
            val g = other as LatLngBounds2
            return southwest == g.southwest && northeast == g.northeast
        }
    }

    override fun hashCode(): Int {
        return this.southwest.hashCode() * 31 + northeast.hashCode()
    }

    override fun toString(): String {
        return "LatLngBounds{southwest=$southwest, northeast=$northeast}"
    }

    class Builder {
        /**
         * Infinite starting values let the first include set both latitude limits; build before
         * any include gives infinite latitudes and NaN longitudes.
         */
        private var minLatitude = Double.POSITIVE_INFINITY
        private var maxLatitude = Double.NEGATIVE_INFINITY
        /**
         * NaN means no longitude has been seen yet; the first include sets both edges to its
         * longitude.
         */
        private var westLongitude = Double.NaN
        private var eastLongitude = Double.NaN

        fun include(point: GeoPoint): Builder {
            minLatitude = min(minLatitude, point.latitude)
            maxLatitude = max(maxLatitude, point.latitude)
            val lng = point.longitude
            if (this.westLongitude.isNaN()) {
                this.westLongitude = lng
                this.eastLongitude = lng
            } else {
                var inRange = false
                if (this.westLongitude <= this.eastLongitude) {
                    inRange = this.westLongitude <= lng && lng <= this.eastLongitude
                } else {
                    inRange = this.westLongitude <= lng || lng <= this.eastLongitude
                }

                if (!inRange) {
                    // Same edge choice as in extend, so both grow a box the same way.
                    if (computeEastDistance(this.westLongitude, lng) < computeWestDistance(this.eastLongitude, lng)) {
                        this.westLongitude = lng
                    } else {
                        this.eastLongitude = lng
                    }
                }
            }

            return this
        }

        fun build(): LatLngBounds2 {
            return LatLngBounds2(GeoPoint.create(this.minLatitude, this.westLongitude), GeoPoint.create(this.maxLatitude, this.eastLongitude))
        }
    }

    companion object {
        /**
         * For longitudes within -180 to 180, adding 360 keeps the dividend non-negative, so the
         * result lies from 0 up to below 360: (10, 5) gives 5 and (5, 10) gives 355.
         */
        private fun computeEastDistance(longitude1: Double, longitude2: Double): Double {
            return (longitude1 - longitude2 + 360.0) % 360.0
        }

        private fun computeWestDistance(longitude1: Double, longitude2: Double): Double {
            return (longitude2 - longitude1 + 360.0) % 360.0
        }
    }
}
