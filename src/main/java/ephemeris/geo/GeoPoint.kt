/*
 * Holds a fixed latitude and longitude in degrees and caches their radian values on first use for
 * the sine and cosine helpers. The companion supplies factories, formatting, parsing and
 * coordinate conversion. createAdjusted and toEarthCoordinates go through CoordTransform.toWgs,
 * while toMapCoordinates, toLatLngOf and toLatLng go through CoordTransform.toGcj, each only when
 * CoordTransform.needsTransform reports the point needs it. The other companion functions forward
 * to these.
 */
package ephemeris.geo

import com.planitphoto.photo.StringUtils
import coordinates.CoordTransform
import kotlin.math.cos
import kotlin.math.sin

open class GeoPoint(
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Double.MAX_VALUE marks "not yet computed"; no real latitude has that value, so the getter
     * converts once and then returns the stored radians.
     */
    var latitudeRadians = Double.MAX_VALUE
        get() {
            if (field == Double.MAX_VALUE) field = Angles.toRadians(latitude)
            return field
        }
        private set
    /**
     * Same marker as latitudeRadians, filled by longitudeRadians() on its first call.
     */
    private var longitudeRadians = Double.MAX_VALUE

    /** Short names of latitude and longitude. */
    val lat: Double get() = latitude
    val lng: Double get() = longitude

    fun latitudeRadians(): Double {
        if (latitudeRadians == Double.MAX_VALUE) {
            latitudeRadians = Angles.toRadians(latitude)
        }
        return latitudeRadians
    }

    fun longitudeRadians(): Double {
        if (longitudeRadians == Double.MAX_VALUE) {
            longitudeRadians = Angles.toRadians(longitude)
        }
        return longitudeRadians
    }

    /**
     * Only the radians are cached; each trigonometric helper recomputes its sine or cosine on
     * every call.
     */
    fun cosLatitude(): Double {
        return cos(this.latitudeRadians())
    }

    fun sinLatitude(): Double {
        return sin(this.latitudeRadians())
    }

    fun cosLongitude(): Double {
        return cos(this.longitudeRadians())
    }

    fun sinLongitude(): Double {
        return sin(this.longitudeRadians())
    }

    /**
     * Subclasses override this to return rounded copies of their own type.
     */
    open fun copy(): GeoPoint {
        return create(latitude, longitude)
    }

    /**
     * Coordinates are compared with Double.compareTo, so NaN equals NaN and 0.0 differs from -0.0,
     * consistent with Double.hashCode below; subclass fields such as altitude and heading take no
     * part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other == null) {
            return false
        } else {
            val d1 = other as GeoPoint
            return d1.latitude.compareTo(latitude) == 0 && d1.longitude.compareTo(longitude) == 0
        }
    }

    override fun hashCode(): Int {
        return latitude.hashCode() * 31 + longitude.hashCode()
    }

    override fun toString(): String {
        return StringUtils.formatCoordinate(latitude).toString() + ", " + StringUtils.formatCoordinate(longitude)
    }

    companion object {
        fun create(latitude: Double, longitude: Double): GeoPoint {
            return GeoPoint(latitude, longitude)
        }

        // The names callers use for create, createAdjusted, toLatLngOf and toLatLng.
        fun of(latitude: Double, longitude: Double): GeoPoint = create(latitude, longitude)
        fun byCj(latitude: Double, longitude: Double): GeoPoint = create(latitude, longitude)
        fun fromMapCoordinate(latitude: Double, longitude: Double): GeoPoint = createAdjusted(latitude, longitude)
        fun cjToC84(latitude: Double, longitude: Double): GeoPoint = createAdjusted(latitude, longitude)
        fun fromLatLng2(latitude: Double, longitude: Double): GeoPoint = createAdjusted(latitude, longitude)
        fun fromGcj(latitude: Double, longitude: Double): GeoPoint = createAdjusted(latitude, longitude)
        fun fromProjected(latitude: Double, longitude: Double): GeoPoint = createAdjusted(latitude, longitude)
        fun toMapCoordinate(point: GeoPoint): LatLng2 = toLatLngOf(point)
        fun toMarkerCoordinate(latitude: Double, longitude: Double): LatLng2 = toLatLng(latitude, longitude)
        /**
         * Converts into map coordinates with toLatLngOf and wraps the result back into a GeoPoint
         * without any further transform.
         */
        fun c84ToCj(point: GeoPoint): GeoPoint = toLatLngOf(point).let { create(it.latitude, it.longitude) }

        /**
         * When a transform applies, the array from toWgs is read as latitude first, longitude
         * second.
         */
        fun createAdjusted(latitude: Double, longitude: Double): GeoPoint {
            val len = CoordTransform.needsTransform(latitude, longitude)
            return if (len) {
                val d = CoordTransform.toWgs(latitude, longitude)
                create(d[0], d[1])
            } else {
                create(latitude, longitude)
            }
        }

        fun formatRounded(point: GeoPoint): String {
            return StringUtils.formatRounded(point.latitude).toString() + ", " + StringUtils.formatRounded(point.longitude)
        }

        fun formatCoordinates(latitude: Double, longitude: Double): String {
            return StringUtils.formatCoordinate(latitude).toString() + ", " + StringUtils.formatCoordinate(longitude)
        }

        fun parse(value: String): GeoPoint? {
            // split on commas, dropping trailing empty parts
            val parts = Regex(",").split(value, 0).dropLastWhile { it.isEmpty() }
            return if (parts.size == 2) {
                create(parts[0].toDouble(), parts[1].toDouble())
            } else {
                null
            }
        }

        /**
         * Returns null rather than the input when no transform is needed, so callers such as
         * LatLng2.fromMapCoordinates fall back to the original values.
         */
        fun toMapCoordinates(latitude: Double, longitude: Double): DoubleArray? {
            val len = CoordTransform.needsTransform(latitude, longitude)
            return if (len) {
                val d = CoordTransform.toGcj(latitude, longitude)
                doubleArrayOf(d[0], d[1])
            } else {
                null
            }
        }

        /**
         * Unlike toMapCoordinates, always returns a value, passing the point through unchanged
         * when no transform is needed.
         */
        fun toLatLngOf(point: GeoPoint): LatLng2 {
            val len = CoordTransform.needsTransform(point.latitude, point.longitude)
            return if (len) {
                val d = CoordTransform.toGcj(point.latitude, point.longitude)
                LatLng2(d[0], d[1])
            } else {
                LatLng2(point.latitude, point.longitude)
            }
        }

        fun toLatLng(latitude: Double, longitude: Double): LatLng2 {
            val len = CoordTransform.needsTransform(latitude, longitude)
            return if (len) {
                val d = CoordTransform.toGcj(latitude, longitude)
                LatLng2(d[0], d[1])
            } else {
                LatLng2(latitude, longitude)
            }
        }

        /**
         * Opposite direction to toMapCoordinates, through toWgs, with the same null result when no
         * transform applies.
         */
        fun toEarthCoordinates(latitude: Double, longitude: Double): DoubleArray? {
           val len = CoordTransform.needsTransform(latitude, longitude)
            return if (len) {
                val d = CoordTransform.toWgs(latitude, longitude)
                doubleArrayOf(d[0], d[1])
            } else {
                null
            }
        }
    }
}
