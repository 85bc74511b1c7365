package geo.utm

import geometry.GeoAngle
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A point in a transverse Mercator projection: its latitude and longitude, and its easting and
 * northing in metres. Uses the series of Snyder, "Map Projections: A Working Manual" (USGS
 * Professional Paper 1395), which hold to the millimetre within a UTM zone.
 */
class TransverseMercatorCoord private constructor(
    val latitude: GeoAngle,
    val longitude: GeoAngle,
    val easting: Double,
    val northing: Double,
) {
    companion object {
        /** WGS-84, the ellipsoid used when none is given. */
        private const val WGS84_A = 6378137.0
        private const val WGS84_F = 1 / 298.257223563

        /**
         * Projects [latitude]/[longitude] on the ellipsoid with semi-major axis [a] and flattening
         * [f]. Throws IllegalArgumentException for a latitude beyond a pole or a longitude more
         * than 90 degrees from [centralMeridian], where the projection has no value.
         */
        fun fromLatLon(
            latitude: GeoAngle, longitude: GeoAngle, a: Double, f: Double,
            originLatitude: GeoAngle, centralMeridian: GeoAngle,
            falseEasting: Double, falseNorthing: Double, scale: Double,
        ): TransverseMercatorCoord {
            val lat = latitude.radians
            val dLon = normalize(longitude.radians - centralMeridian.radians)
            require(abs(lat) <= PI / 2) { "latitude out of range" }
            require(abs(dLon) <= PI / 2) { "longitude too far from the central meridian" }
            val e2 = 2 * f - f * f
            val ep2 = e2 / (1 - e2)
            val sinLat = sin(lat)
            val cosLat = cos(lat)
            val n = a / sqrt(1 - e2 * sinLat * sinLat)
            val t = tan(lat).pow(2)
            val c = ep2 * cosLat * cosLat
            val aa = dLon * cosLat
            val x = scale * n * (aa + (1 - t + c) * aa.pow(3) / 6 +
                (5 - 18 * t + t * t + 72 * c - 58 * ep2) * aa.pow(5) / 120)
            val y = scale * (meridianArc(lat, a, e2) - meridianArc(originLatitude.radians, a, e2) +
                n * tan(lat) * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * aa.pow(4) / 24 +
                    (61 - 58 * t + t * t + 600 * c - 330 * ep2) * aa.pow(6) / 720))
            return TransverseMercatorCoord(latitude, longitude, falseEasting + x, falseNorthing + y)
        }

        /**
         * The inverse of fromLatLon on WGS-84. The longitude comes back between -PI and PI.
         */
        fun fromEastingNorthing(
            easting: Double, northing: Double,
            originLatitude: GeoAngle, centralMeridian: GeoAngle,
            falseEasting: Double, falseNorthing: Double, scale: Double,
        ): TransverseMercatorCoord {
            val a = WGS84_A
            val e2 = 2 * WGS84_F - WGS84_F * WGS84_F
            val ep2 = e2 / (1 - e2)
            val m = meridianArc(originLatitude.radians, a, e2) + (northing - falseNorthing) / scale
            val mu = m / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2.pow(3) / 256))
            val e1 = (1 - sqrt(1 - e2)) / (1 + sqrt(1 - e2))
            val lat1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
                151 * e1.pow(3) / 96 * sin(6 * mu) + 1097 * e1.pow(4) / 512 * sin(8 * mu)
            val sinLat1 = sin(lat1)
            val cosLat1 = cos(lat1)
            val c1 = ep2 * cosLat1 * cosLat1
            val t1 = tan(lat1).pow(2)
            val w = 1 - e2 * sinLat1 * sinLat1
            val n1 = a / sqrt(w)
            val r1 = a * (1 - e2) / w.pow(1.5)
            val d = (easting - falseEasting) / (n1 * scale)
            val lat = lat1 - n1 * tan(lat1) / r1 * (d * d / 2 -
                (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d.pow(4) / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d.pow(6) / 720)
            val lon = centralMeridian.radians + (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d.pow(5) / 120) / cosLat1
            return TransverseMercatorCoord(
                GeoAngle.fromRadians(lat), GeoAngle.fromRadians(normalize(lon)), easting, northing,
            )
        }

        /** Distance along the meridian from the equator to [lat]. */
        private fun meridianArc(lat: Double, a: Double, e2: Double): Double {
            val e4 = e2 * e2
            val e6 = e4 * e2
            return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat -
                (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * lat) +
                (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * lat) -
                35 * e6 / 3072 * sin(6 * lat))
        }

        private fun normalize(angle: Double): Double = when {
            angle > PI -> angle - 2 * PI
            angle < -PI -> angle + 2 * PI
            else -> angle
        }
    }
}
