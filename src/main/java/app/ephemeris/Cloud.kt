package app.ephemeris

import ephemeris.geo.GeoPoint
import geomath.GeoMath
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos

/**
 * The cloud page's state: the heights of the low, medium and high cloud layers (km; negative for
 * no such layer), the light source chosen, and where the sight line toward the sun, the moon and
 * the Milky Way centre meets each layer: the point under it and its distance over the ground (km),
 * found on a round earth. A body below the horizon, or a missing layer, gives NaN and no point.
 * For each layer the hint distance is how far its clouds can be seen, where the layer meets the
 * horizon; the bottom angle the sun's elevation at which the layer overhead loses the last light,
 * and the bottom distance how far toward the sun the lit part of the layer now begins (0 while the
 * layer overhead is lit, NaN while the sun is up).
 */
object Cloud {
    enum class CloudMode { Sun, Moon, MWC, Auto }

    private const val EARTH_RADIUS = 6371.0

    private var mode = CloudMode.Auto
    private val heights = doubleArrayOf(2.0, 4.0, 6.0)
    private var location: GeoPoint? = null
    /** Azimuth and elevation of the sun, the moon and the Milky Way centre. */
    private val positions = Array(3) { doubleArrayOf(Double.NaN, Double.NaN) }
    private var sunElevation = Double.NaN

    /** Takes the observer's place and the bodies' azimuths and elevations (degrees). */
    fun update(location: GeoPoint?, sunAzimuth: Double, sunElevation: Double, moonAzimuth: Double, moonElevation: Double,
               mwcAzimuth: Double, mwcElevation: Double) {
        this.location = location
        this.sunElevation = sunElevation
        positions[0] = doubleArrayOf(sunAzimuth, sunElevation)
        positions[1] = doubleArrayOf(moonAzimuth, moonElevation)
        positions[2] = doubleArrayOf(mwcAzimuth, mwcElevation)
    }

    fun cloudMode(): CloudMode = mode

    fun setCloudMode(mode: CloudMode) {
        this.mode = mode
    }

    fun lowCloudHeight(): Double = heights[0]
    fun mediumCloudHeight(): Double = heights[1]
    fun highCloudHeight(): Double = heights[2]

    fun setLowCloudHeight(height: Double) {
        heights[0] = height
    }

    fun setMediumCloudHeight(height: Double) {
        heights[1] = height
    }

    fun setHighCloudHeight(height: Double) {
        heights[2] = height
    }

    /** The central angle (radians) from the observer to where the sight line at [elevation] meets [height]. */
    private fun sightAngle(elevation: Double, height: Double): Double {
        if (height < 0.0 || elevation.isNaN() || elevation < 0.0) return Double.NaN
        val e = Math.toRadians(elevation)
        return Math.PI / 2 - e - asin(EARTH_RADIUS * cos(e) / (EARTH_RADIUS + height))
    }

    private fun distance(body: Int, layer: Int): Double = EARTH_RADIUS * sightAngle(positions[body][1], heights[layer])

    private fun point(body: Int, layer: Int): GeoPoint? {
        val d = distance(body, layer)
        val from = location ?: return null
        if (d.isNaN()) return null
        val p = GeoMath.destination(from, d, positions[body][0])
        return GeoPoint(p[0], p[1])
    }

    fun sunLowDistance(): Double = distance(0, 0)
    fun sunMediumDistance(): Double = distance(0, 1)
    fun sunHighDistance(): Double = distance(0, 2)
    fun moonLowDistance(): Double = distance(1, 0)
    fun moonMediumDistance(): Double = distance(1, 1)
    fun moonHighDistance(): Double = distance(1, 2)
    fun mwcLowDistance(): Double = distance(2, 0)
    fun mwcMediumDistance(): Double = distance(2, 1)
    fun mwcHighDistance(): Double = distance(2, 2)

    fun sunLowPoint(): GeoPoint? = point(0, 0)
    fun sunMediumPoint(): GeoPoint? = point(0, 1)
    fun sunHighPoint(): GeoPoint? = point(0, 2)
    fun moonLowPoint(): GeoPoint? = point(1, 0)
    fun moonMediumPoint(): GeoPoint? = point(1, 1)
    fun moonHighPoint(): GeoPoint? = point(1, 2)
    fun mwcLowPoint(): GeoPoint? = point(2, 0)
    fun mwcMediumPoint(): GeoPoint? = point(2, 1)
    fun mwcHighPoint(): GeoPoint? = point(2, 2)

    /** The central angle (radians) from a point under the layer to where the layer meets its horizon. */
    private fun horizonAngle(layer: Int): Double =
        if (heights[layer] < 0.0) Double.NaN else acos(EARTH_RADIUS / (EARTH_RADIUS + heights[layer]))

    private fun hintDistance(layer: Int): Double = EARTH_RADIUS * horizonAngle(layer)

    fun lowHintDistance(): Double = hintDistance(0)
    fun mediumHintDistance(): Double = hintDistance(1)
    fun highHintDistance(): Double = hintDistance(2)

    private fun bottomDistance(layer: Int): Double {
        if (sunElevation.isNaN() || sunElevation >= 0.0) return Double.NaN
        return EARTH_RADIUS * maxOf(0.0, Math.toRadians(-sunElevation) - horizonAngle(layer))
    }

    private fun bottomAngle(layer: Int): Double = -Math.toDegrees(horizonAngle(layer))

    fun lowBottomDistance(): Double = bottomDistance(0)
    fun mediumBottomDistance(): Double = bottomDistance(1)
    fun highBottomDistance(): Double = bottomDistance(2)
    fun lowBottomAngle(): Double = bottomAngle(0)
    fun mediumBottomAngle(): Double = bottomAngle(1)
    fun highBottomAngle(): Double = bottomAngle(2)
}
