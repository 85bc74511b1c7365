package astro

import celestial.CelestialEvent
import celestial.CelestialPositions
import ephemeris.EphemerisCalculator
import ephemeris.EphemerisResult
import org.shredzone.commons.suncalc.MoonPosition
import org.shredzone.commons.suncalc.SunPosition
import java.util.Date
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Position of the sun, the moon or a fixed sky target for an observer, and the tilt of the
 * body's daily path across the sky. instance() is the shared calculator for targets (stars, the
 * Milky Way centre); forSun() and forMoon() are the ones for the sun and the moon. Each
 * calculator keeps the latitude it last calculated for, which tilt() uses.
 */
class TiltCalculator private constructor(private val body: Int) {
    private var target: CelestialEvent? = null
    private var latitude = Double.NaN

    fun setTarget(target: CelestialEvent?) {
        this.target = target
    }

    /**
     * Calculates for latitude/longitude (degrees) at millis what flags ask for (see
     * EphemerisResult): the body's azimuth and altitude, with refraction when asked; the moon's
     * phase and distance.
     */
    fun calculate(latitude: Double, longitude: Double, millis: Long, flags: Int): EphemerisResult {
        this.latitude = latitude
        val result = EphemerisResult()
        val date = Date(millis)
        val refraction = flags and EphemerisResult.refractionFlag() != 0
        if (flags and EphemerisResult.positionFlag() != 0) {
            when (body) {
                SUN -> {
                    val sun = SunPosition.compute().at(latitude, longitude).on(date).execute()
                    result.azimuth = sun.azimuth
                    result.altitude = if (refraction) sun.altitude else sun.trueAltitude
                }
                MOON -> {
                    val moon = MoonPosition.compute().at(latitude, longitude).on(date).execute()
                    result.azimuth = moon.azimuth
                    result.altitude = if (refraction) moon.altitude else moon.trueAltitude
                }
                else -> target?.let {
                    val position = targetPosition(it, latitude, longitude, millis)
                    result.azimuth = position[0]
                    result.altitude = position[1] + if (refraction) CelestialPositions.refraction(position[1]) else 0.0
                }
            }
        }
        if (flags and EphemerisResult.phaseFlag() != 0) {
            result.phase = EphemerisCalculator.lunation(millis)
        }
        if (flags and EphemerisResult.distanceFlag() != 0) {
            result.distance = MoonPosition.compute().at(latitude, longitude).on(date).execute().distance / 1000.0
        }
        return result
    }

    /**
     * The angle in degrees between the horizon and the body's daily path at a position
     * (elevation, azimuth), for the latitude last calculated for: positive while the body
     * climbs, negative while it sinks; 45 at rising due east at latitude 45.
     */
    fun tilt(elevation: Double, azimuth: Double): Double {
        val phi = Math.toRadians(latitude)
        val h = Math.toRadians(elevation)
        val a = Math.toRadians(azimuth)
        // Star direction and the pole axis in (north, east, up); the daily motion is pole x star.
        val r = doubleArrayOf(cos(h) * cos(a), cos(h) * sin(a), sin(h))
        val p = doubleArrayOf(cos(phi), 0.0, sin(phi))
        val v = doubleArrayOf(p[1] * r[2] - p[2] * r[1], p[2] * r[0] - p[0] * r[2], p[0] * r[1] - p[1] * r[0])
        val up = -sin(h) * cos(a) * v[0] - sin(h) * sin(a) * v[1] + cos(h) * v[2]
        val along = -sin(a) * v[0] + cos(a) * v[1]
        return Math.toDegrees(atan2(up, along))
    }

    companion object {
        private const val TARGET = 0
        private const val SUN = 1
        private const val MOON = 2

        private val shared = TiltCalculator(TARGET)
        private val sun = TiltCalculator(SUN)
        private val moon = TiltCalculator(MOON)

        fun instance(): TiltCalculator = shared

        fun forSun(): TiltCalculator = sun

        fun forMoon(): TiltCalculator = moon

        /** Azimuth and true altitude of a J2000 target, precessed to the date, as [azimuth, altitude]. */
        internal fun targetPosition(target: CelestialEvent, latitude: Double, longitude: Double, millis: Long): DoubleArray {
            val ofDate = CelestialPositions.precess(target.ra, target.dec, millis)
            return CelestialPositions.toHorizontal(ofDate[0], ofDate[1], latitude, longitude, millis)
        }
    }
}
