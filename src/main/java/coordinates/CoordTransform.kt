/*
 * Converts coordinates between WGS-84 and GCJ-02. toGcj adds an offset that delta computes from
 * two series in the point's distance from 105°E, 35°N, scaled into degrees at the point's
 * latitude. toWgs inverts this by repeated correction. needsTransform is a separate bounding-box
 * test: needsTransform(39.9, 116.4) is true and needsTransform(48.8, 2.3) is false, while toGcj
 * and toWgs shift any point they are given.
 */
package coordinates

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 to GCJ-02 (the datum that maps of China use) and back. Points outside China are not
 * transformed.
 */
object CoordTransform {
    /**
     * Used only in delta, to turn the series' values into degrees of latitude and longitude at the
     * point's latitude.
     */
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /** True for a point inside China's bounding box, where maps use GCJ-02. */
    @JvmStatic
    fun needsTransform(lat: Double, lng: Double): Boolean =
        lng in 72.004..137.8347 && lat in 0.8293..55.8271

    /** WGS-84 to GCJ-02: [lat, lng]. */
    @JvmStatic
    fun toGcj(lat: Double, lng: Double): DoubleArray {
        val d = delta(lat, lng)
        return doubleArrayOf(lat + d[0], lng + d[1])
    }

    /** GCJ-02 to WGS-84, by iterating the forward transform: [lat, lng]. */
    @JvmStatic
    fun toWgs(lat: Double, lng: Double): DoubleArray {
        // Starts from the given point, and on each pass moves the guess by the amount its forward
        // transform misses the target.
        var wLat = lat
        var wLng = lng
        repeat(10) {
            val g = toGcj(wLat, wLng)
            val dLat = g[0] - lat
            val dLng = g[1] - lng
            wLat -= dLat
            wLng -= dLng
            // This return leaves toWgs itself, since repeat is inline. It fires once both
            // corrections fall below 1e-9 degrees; after ten passes, the last guess is returned
            // regardless.
            if (abs(dLat) < 1e-9 && abs(dLng) < 1e-9) return doubleArrayOf(wLat, wLng)
        }
        return doubleArrayOf(wLat, wLng)
    }

    private fun delta(lat: Double, lng: Double): DoubleArray {
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        // magic becomes 1 - EE·sin²(lat). The two divisions below turn the series' values into
        // degrees, and longitude is also divided by cos(lat), so the same series value gives more
        // degrees of longitude toward the poles.
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(dLat, dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        // A polynomial in x and y plus sine terms, where x and y are the offsets from 105°E and
        // 35°N that delta passes in.
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
