package app.ephemeris

import astro.TiltCalculator
import ephemeris.EphemerisResult
import ephemeris.geo.GeoPoint
import kotlin.math.asin

/**
 * Where a body stands seen from a point: its distance (range, metres), azimuth (bearing) and
 * elevation in degrees, refraction included, and its apparent radius (slope, degrees). The body is
 * the sun (mode 0), the moon (1) or the chosen sky target (2: a star, at no distance worth counting).
 */
class RangeBearing(
    @JvmField val range: Double,
    @JvmField val bearing: Double,
    @JvmField val elevation: Double,
    @JvmField val slope: Double
) {
    fun range(): Double = range

    fun bearing(): Double = bearing

    companion object {
        private const val SUN_DISTANCE = 149_597_870_700.0
        private const val SUN_RADIUS = 696_000_000.0
        private const val MOON_RADIUS = 1_737_400.0
        private const val STAR_DISTANCE = 1.0e20

        /** The body of [mode] seen from [latLng] at [time]; null for another mode or no position. */
        fun calculate(latLng: GeoPoint, time: Long, mode: Int): RangeBearing? {
            val flags = EphemerisResult.positionFlag() or EphemerisResult.refractionFlag()
            return when (mode) {
                0 -> TiltCalculator.forSun().calculate(latLng.latitude, latLng.longitude, time, flags).let {
                    RangeBearing(SUN_DISTANCE, it.azimuth(), it.altitude(), Math.toDegrees(asin(SUN_RADIUS / SUN_DISTANCE)))
                }
                1 -> TiltCalculator.forMoon().calculate(latLng.latitude, latLng.longitude, time, flags or EphemerisResult.distanceFlag()).let {
                    val range = it.distance() * 1_000_000.0
                    RangeBearing(range, it.azimuth(), it.altitude(), Math.toDegrees(asin(MOON_RADIUS / range)))
                }
                2 -> TiltCalculator.instance().calculate(latLng.latitude, latLng.longitude, time, flags).let {
                    RangeBearing(STAR_DISTANCE, it.azimuth(), it.altitude(), 0.0)
                }
                else -> null
            }?.takeIf { !it.bearing.isNaN() && !it.elevation.isNaN() }
        }
    }
}
