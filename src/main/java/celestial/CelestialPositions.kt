package celestial

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Positions of fixed sky objects: galactic to equatorial coordinates, precession, sidereal time
 * and equatorial to horizontal coordinates. Angles are in degrees, times in epoch milliseconds.
 * The formulas are the standard ones (Meeus, Astronomical Algorithms, chapters 12, 13 and 21).
 */
object CelestialPositions {
    // North galactic pole and the galactic longitude of the north celestial pole, J2000.
    private const val RA_NGP = 192.85948
    private const val DEC_NGP = 27.12825
    private const val L_NCP = 122.93192

    /**
     * Galactic longitude and latitude to J2000 right ascension and declination, as
     * [ra, dec]. (0, 0), the galactic centre, gives about 266.40, -28.94.
     */
    fun convertCoordinates(l: Double, b: Double): DoubleArray {
        val bRad = Math.toRadians(b)
        val dl = Math.toRadians(L_NCP - l)
        val decNgp = Math.toRadians(DEC_NGP)
        val sinDec = sin(decNgp) * sin(bRad) + cos(decNgp) * cos(bRad) * cos(dl)
        val ra = RA_NGP + Math.toDegrees(
            atan2(cos(bRad) * sin(dl), cos(decNgp) * sin(bRad) - sin(decNgp) * cos(bRad) * cos(dl))
        )
        return doubleArrayOf(normalize(ra), Math.toDegrees(asin(sinDec)))
    }

    internal fun julianDay(millis: Long): Double = millis / 86400000.0 + 2440587.5

    /** Greenwich mean sidereal time in degrees. */
    internal fun siderealTime(millis: Long): Double {
        val d = julianDay(millis) - 2451545.0
        val t = d / 36525.0
        return normalize(280.46061837 + 360.98564736629 * d + 0.000387933 * t * t - t * t * t / 38710000.0)
    }

    /** J2000 right ascension and declination precessed to the date of millis, as [ra, dec]. */
    internal fun precess(ra: Double, dec: Double, millis: Long): DoubleArray {
        val t = (julianDay(millis) - 2451545.0) / 36525.0
        val zeta = Math.toRadians((2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3600.0)
        val z = Math.toRadians((2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3600.0)
        val theta = Math.toRadians((2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3600.0)
        val a = Math.toRadians(ra)
        val d = Math.toRadians(dec)
        val aa = cos(d) * sin(a + zeta)
        val bb = cos(theta) * cos(d) * cos(a + zeta) - sin(theta) * sin(d)
        val cc = sin(theta) * cos(d) * cos(a + zeta) + cos(theta) * sin(d)
        return doubleArrayOf(normalize(Math.toDegrees(atan2(aa, bb) + z)), Math.toDegrees(asin(cc)))
    }

    /**
     * Right ascension and declination (of date) seen from latitude/longitude at millis, as
     * [azimuth, altitude]: azimuth from north through east, altitude without refraction.
     */
    internal fun toHorizontal(ra: Double, dec: Double, latitude: Double, longitude: Double, millis: Long): DoubleArray {
        val h = Math.toRadians(siderealTime(millis) + longitude - ra)
        val phi = Math.toRadians(latitude)
        val d = Math.toRadians(dec)
        val alt = asin(sin(phi) * sin(d) + cos(phi) * cos(d) * cos(h))
        val az = atan2(-cos(d) * sin(h), sin(d) * cos(phi) - cos(d) * cos(h) * sin(phi))
        return doubleArrayOf(normalize(Math.toDegrees(az)), Math.toDegrees(alt))
    }

    /** Atmospheric refraction in degrees for a true altitude (Saemundsson), 0 well below the horizon. */
    internal fun refraction(altitude: Double): Double {
        if (altitude < -1.9) return 0.0
        return 1.02 / tan(Math.toRadians(altitude + 10.3 / (altitude + 5.11))) / 60.0
    }

    internal fun normalize(degrees: Double): Double {
        val d = degrees % 360.0
        return if (d < 0) d + 360.0 else d
    }
}
