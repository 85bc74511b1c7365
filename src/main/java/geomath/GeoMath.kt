package geomath

import android.content.Context
import android.graphics.Bitmap
import ephemeris.geo.GeoPoint
import overlay.ElevationProviderGoogleBase
import overlay.KmlPolygon
import java.io.ByteArrayOutputStream
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distances, bearings and destination points on the earth, taken as a sphere of mean radius.
 *
 * Distances are in kilometres and heights in kilometres, as the app keeps them, except where a
 * member says metres (the Android-style distanceBetween, and the transit geometry: earthRadiusAt,
 * slantDistance, fillAltAz). Angles are in degrees; bearings run clockwise from north in [0, 360).
 */
object GeoMath {
    /** Mean earth radius in kilometres. */
    private const val EARTH_RADIUS_KM = 6371.0088
    private const val WGS84_A = 6378.137
    private const val WGS84_B = 6356.752314245

    /** The central angle between [a] and [b], in radians (haversine). */
    private fun centralAngle(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2).pow(2)
        return 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** The initial bearing from [a] to [b]. */
    private fun bearing(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        return AngleUtils.normalize(Math.toDegrees(atan2(y, x)))
    }

    /** The elevation angle at height [h1] over a, of the point at height [h2] a central angle away. */
    private fun elevationAngle(theta: Double, h1: Double, h2: Double, radius: Double): Double {
        val r1 = radius + h1
        val r2 = radius + h2
        return Math.toDegrees(atan2(r2 * cos(theta) - r1, r2 * sin(theta)))
    }

    /** The great-circle distance from [a] to [b] in kilometres. */
    fun distance(a: GeoPoint, b: GeoPoint): Double = EARTH_RADIUS_KM * centralAngle(a, b)

    /**
     * From [a] at height [h1] to [b] at height [h2] (kilometres): out[0] the distance in
     * kilometres, out[1] the initial bearing and, when out has room, out[2] the elevation angle of
     * b seen from a.
     */
    fun computeInverse(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) {
        val theta = centralAngle(a, b)
        out[0] = EARTH_RADIUS_KM * theta
        if (out.size > 1) out[1] = bearing(a, b)
        if (out.size > 2) out[2] = elevationAngle(theta, h1, h2, EARTH_RADIUS_KM)
    }

    fun computeDistance(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) = computeInverse(a, h1, b, h2, out)

    fun inverse(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) = computeInverse(a, h1, b, h2, out)

    fun lineOfSight(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) = computeInverse(a, h1, b, h2, out)

    /** The elevation angle of [b] at height [h2] seen from [a] at height [h1] (kilometres). */
    fun computeAltitudeAngle(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double): Double =
        elevationAngle(centralAngle(a, b), h1, h2, EARTH_RADIUS_KM)

    /** As android.location.Location.distanceBetween: [metres, initial bearing, final bearing]. */
    fun distanceBetween(a: GeoPoint, b: GeoPoint): DoubleArray =
        doubleArrayOf(distance(a, b) * 1000, bearing(a, b), AngleUtils.normalize(bearing(b, a) + 180))

    fun distanceAndBearing(a: GeoPoint, b: GeoPoint): DoubleArray = distanceBetween(a, b)

    /** The point [distance] kilometres from [start] on [bearing], as [latitude, longitude]. */
    fun destination(start: GeoPoint, distance: Double, bearing: Double): DoubleArray {
        val delta = distance / EARTH_RADIUS_KM
        val lat1 = Math.toRadians(start.latitude)
        val lng1 = Math.toRadians(start.longitude)
        val b = Math.toRadians(bearing)
        val lat2 = asin(sin(lat1) * cos(delta) + cos(lat1) * sin(delta) * cos(b))
        val lng2 = lng1 + atan2(sin(b) * sin(delta) * cos(lat1), cos(delta) - sin(lat1) * sin(lat2))
        return doubleArrayOf(Math.toDegrees(lat2), (Math.toDegrees(lng2) + 540) % 360 - 180)
    }

    fun destinationAt(start: GeoPoint, distance: Double, bearing: Double): DoubleArray = destination(start, distance, bearing)

    fun destinationPoint(start: GeoPoint, distance: Double, bearing: Double): DoubleArray = destination(start, distance, bearing)

    /** The WGS-84 distance from the earth's centre to the surface at [latitude] radians, in km. */
    fun earthRadius(latitude: Double): Double {
        val a2c = WGS84_A * WGS84_A * cos(latitude)
        val b2s = WGS84_B * WGS84_B * sin(latitude)
        val ac = WGS84_A * cos(latitude)
        val bs = WGS84_B * sin(latitude)
        return sqrt((a2c * a2c + b2s * b2s) / (ac * ac + bs * bs))
    }

    /** As earthRadius, in metres. */
    fun earthRadiusAt(latitude: Double): Double = earthRadius(latitude) * 1000

    /** Straight-line distance in metres and elevation angle from [a] at [h1] to [b] at [h2] (metres). */
    fun slantDistance(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) {
        val radius = EARTH_RADIUS_KM * 1000
        val theta = centralAngle(a, b)
        val r1 = radius + h1
        val r2 = radius + h2
        out[0] = sqrt(r1 * r1 + r2 * r2 - 2 * r1 * r2 * cos(theta))
        if (out.size > 1) out[1] = elevationAngle(theta, h1, h2, radius)
    }

    /** The elevation angle (out[0]) and azimuth (out[1]) of [b] at [h2] seen from [a] at [h1] (metres). */
    fun fillAltAz(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, out: DoubleArray) {
        out[1] = bearing(a, b)
        out[0] = elevationAngle(centralAngle(a, b), h1, h2, EARTH_RADIUS_KM * 1000)
    }

    /**
     * The point [distance] kilometres away on [bearing] from [observer], as [latitude, longitude]:
     * where the elevation chart ends along the light's direction.
     */
    fun computeEquatorial(observer: GeoPoint, distance: Double, bearing: Double): DoubleArray =
        destination(observer, distance, bearing)

    /**
     * The height in kilometres over [b] of a ray leaving [a] at height [h1] with elevation angle
     * [angle], the earth's curve included. [h2] is b's own height, which the ray height is taken
     * over.
     */
    fun computeAltitude(a: GeoPoint, h1: Double, b: GeoPoint, h2: Double, angle: Double): Double {
        val theta = centralAngle(a, b)
        val r1 = EARTH_RADIUS_KM + h1
        val e = Math.toRadians(angle)
        // The ray and the radius through b meet at the angle pi/2 - e - theta.
        return r1 * cos(e) / cos(e + theta) - EARTH_RADIUS_KM - h2
    }

    /** The sizes, in metres, of the areas around a point whose elevation tiles can be fetched. */
    fun getResolutions(): DoubleArray = doubleArrayOf(1000.0, 2000.0, 5000.0, 10000.0, 20000.0, 50000.0)

    /** [bitmap] compressed in [format] at [quality]; empty when there is no bitmap. */
    fun compressBitmap(context: Context, bitmap: Bitmap?, quality: Int, format: Bitmap.CompressFormat): ByteArray {
        if (bitmap == null) return ByteArray(0)
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        return out.toByteArray()
    }

    fun encodeBitmap(context: Context, bitmap: Bitmap?, quality: Int, format: Bitmap.CompressFormat): ByteArray =
        compressBitmap(context, bitmap, quality, format)

    /** The length in metres of the paths among a marker's shapes (ModelData.shapes). */
    fun length(shapes: List<Any>): Double {
        var km = 0.0
        for (shape in shapes) {
            if (shape is ElevationProviderGoogleBase) {
                val v = shape.getVertices()
                for (i in 1 until v.size) km += distance(v[i - 1].toGeoPoint(), v[i].toGeoPoint())
            }
        }
        return km * 1000
    }

    /** The area in square metres of the rings among a marker's shapes (spherical excess). */
    fun area(shapes: List<Any>): Double {
        var total = 0.0
        for (shape in shapes) {
            if (shape is KmlPolygon) {
                val v = shape.getVertices()
                var sum = 0.0
                for (i in v.indices) {
                    val a = v[i]
                    val b = v[(i + 1) % v.size]
                    sum += Math.toRadians(b.longitude - a.longitude) * (2 + sin(Math.toRadians(a.latitude)) + sin(Math.toRadians(b.latitude)))
                }
                total += kotlin.math.abs(sum) * EARTH_RADIUS_KM * EARTH_RADIUS_KM * 1e6 / 2
            }
        }
        return total
    }
}
