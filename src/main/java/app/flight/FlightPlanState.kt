package app.flight

import ephemeris.geo.GeoPoint
import ephemeris.geo.OrientedPoint
import geomath.GeoMath
import time.TimeUtils
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The flight planning page's state: a flight path loaded from KML, as points whose altitude is in
 * kilometres and whose heading holds the seconds since departure, its departure and arrival times,
 * and which end follows the clock (linkedTime -1 departure, 1 arrival, 0 none). The plane's
 * position, speed, bearing and vertical speed are those at the clock's time.
 */
object FlightPlanState {
    /** The ground speed assumed for a path whose points carry no times, in km/h. */
    private const val CRUISE_SPEED = 850.0

    private var name: CharSequence? = null
    private var path: MutableList<OrientedPoint>? = null
    private var departure: Long? = null
    private var arrival: Long? = null
    private var linked = 0

    fun getName(): CharSequence? = name

    fun getFlightPath(): MutableList<OrientedPoint>? = path

    fun getLinkedTime(): Int = linked

    fun setLinkedTime(linkedTime: Int) {
        linked = linkedTime
    }

    fun getDepartureTime(): Long? = departure

    fun setDepartureTime(time: Long) {
        departure = time
    }

    fun getArrivalTime(): Long? = arrival

    fun setArrivalTime(time: Long) {
        arrival = time
    }

    fun clear() {
        name = null
        path = null
        departure = null
        arrival = null
        linked = 0
    }

    /**
     * Loads a flight from KML text: the first gx:Track (gx:coord points with their when times,
     * which also fix departure and arrival) or else the first LineString, whose points are timed at
     * [CRUISE_SPEED] along the path. Coordinates are longitude, latitude and altitude in metres.
     * False when the text holds no path of two points or more; the state is left as it was.
     */
    fun importKml(text: String): Boolean {
        val track = Regex("<gx:Track>(.*?)</gx:Track>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)
        val points = ArrayList<OrientedPoint>()
        var start: Long? = null
        if (track != null) {
            val times = Regex("<when>(.*?)</when>").findAll(track).map { java.time.Instant.parse(it.groupValues[1].trim()).toEpochMilli() }.toList()
            val coords = Regex("<gx:coord>(.*?)</gx:coord>").findAll(track).map { it.groupValues[1].trim().split(Regex("\\s+")) }.toList()
            if (times.size != coords.size || coords.size < 2) return false
            start = times[0]
            coords.forEachIndexed { i, c -> points.add(point(c, (times[i] - times[0]) / 1000.0)) }
        } else {
            val line = Regex("<LineString>.*?<coordinates>(.*?)</coordinates>", RegexOption.DOT_MATCHES_ALL).find(text)
                ?: return false
            val coords = line.groupValues[1].trim().split(Regex("\\s+")).map { it.split(",") }
            if (coords.size < 2) return false
            var seconds = 0.0
            coords.forEach { c ->
                val p = point(c, 0.0)
                if (points.isNotEmpty()) seconds += GeoMath.distance(points.last(), p) / CRUISE_SPEED * 3600
                points.add(point(c, seconds))
            }
        }
        clear()
        name = Regex("<name>(.*?)</name>", RegexOption.DOT_MATCHES_ALL).find(text)?.groupValues?.get(1)?.trim()
        path = points
        if (start != null) {
            departure = start
            arrival = start + (points.last().heading * 1000).toLong()
        }
        return true
    }

    private fun point(values: List<String>, seconds: Double) =
        OrientedPoint(values[1].toDouble(), values[0].toDouble(), (values.getOrNull(2)?.toDoubleOrNull() ?: 0.0) / 1000, seconds)

    /** The path's two points around the clock's time and how far between them it is (0-1), or null. */
    private fun segment(): Triple<OrientedPoint, OrientedPoint, Double>? {
        val points = path ?: return null
        val from = departure ?: return null
        val seconds = (TimeUtils.currentTime() - from) / 1000.0
        if (seconds < 0.0 || seconds > points.last().heading) return null
        val i = points.indexOfFirst { it.heading >= seconds }.coerceAtLeast(1)
        val a = points[i - 1]
        val b = points[i]
        val span = b.heading - a.heading
        return Triple(a, b, if (span <= 0.0) 0.0 else (seconds - a.heading) / span)
    }

    /** Where the plane is at the clock's time, between departure and arrival; null outside them. */
    fun getCurrentPosition(): OrientedPoint? {
        val (a, b, f) = segment() ?: return null
        var dLon = b.longitude - a.longitude
        if (dLon > 180.0) dLon -= 360.0 else if (dLon < -180.0) dLon += 360.0
        val lon = (a.longitude + dLon * f + 540.0) % 360.0 - 180.0
        return OrientedPoint(a.latitude + (b.latitude - a.latitude) * f, lon, a.altitude + (b.altitude - a.altitude) * f,
            a.heading + (b.heading - a.heading) * f)
    }

    /** Ground speed at the clock's time, in km/h; 0 outside the flight. */
    fun getSpeed(): Double {
        val (a, b) = segment() ?: return 0.0
        val hours = (b.heading - a.heading) / 3600
        return if (hours <= 0.0) 0.0 else GeoMath.distance(a, b) / hours
    }

    /** The course at the clock's time, in degrees from north. */
    fun getBearing(): Double {
        val (a, b) = segment() ?: return 0.0
        return bearing(a, b)
    }

    /** Climb (positive) or descent at the clock's time, in metres per minute. */
    fun getVerticalSpeed(): Double {
        val (a, b) = segment() ?: return 0.0
        val minutes = (b.heading - a.heading) / 60
        return if (minutes <= 0.0) 0.0 else (b.altitude - a.altitude) * 1000 / minutes
    }

    private fun bearing(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
