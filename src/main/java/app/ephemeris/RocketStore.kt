package app.ephemeris

import app.sky.AltAz
import ephemeris.geo.AltitudePoint
import ephemeris.geo.OrientedPoint
import geomath.GeoMath
import settings.AppSettings
import time.TimeUtils
import kotlin.math.atan

/**
 * The rocket transit page's state: the trajectory loaded from CSV (points of longitude, latitude,
 * altitude in metres and seconds after launch, kept in the heading), the launch time and whether
 * it follows the clock (active), the rocket's length (km), and the transit paths computed for the
 * sun and the moon with the task computing them.
 */
object RocketStore {
    /** Rockets and their lengths in kilometres. */
    private val rockets: Map<String?, Double?> = linkedMapOf(
        "Falcon 9" to 0.070, "Falcon Heavy" to 0.070, "Starship" to 0.121, "SLS Block 1" to 0.098,
        "Soyuz-2" to 0.0463, "Electron" to 0.018
    )

    private var name: String? = null
    private var trajectory: MutableList<OrientedPoint>? = null
    private var launch: Long? = null
    private var active = false
    private var length = 0.070
    private var result: ResultHolder? = null
    private var task: MilkyWaySeekerTask? = null

    /**
     * Loads a trajectory CSV as ResultLoader reads it: two header lines, then longitude, latitude,
     * altitude (m) and seconds after launch per line. A first time of an epoch in seconds also
     * sets the launch time. False without two points; the store is left as it was.
     */
    fun importCsv(name: String?, text: String): Boolean {
        val (start, points) = ResultLoader.parseLocations(text.lines(), true, true)
        if (points.size < 2) return false
        this.name = name
        trajectory = points
        result = null
        if (start != null && start >= 1.0) launch = (start * 1000).toLong()
        return true
    }

    fun rocketName(): String? = name

    fun trajectoryItems(): MutableList<OrientedPoint>? = trajectory

    fun clearTrajectory() {
        trajectory = null
        name = null
        result = null
    }

    fun launchTime(): Long? = launch

    fun setLaunchTime(time: Long) {
        launch = time
    }

    fun clearLaunchTime() {
        launch = null
        active = false
    }

    fun isActive(): Boolean = active

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun rocketLength(): Double = length

    fun setRocketLength(length: Double) {
        this.length = length
    }

    fun rocketMap(): Map<String?, Double?> = rockets

    /** Seconds from the clock's time to the launch: negative once launched; null without a launch time. */
    fun countdownSeconds(): Number? = launch?.let { (it - TimeUtils.currentTime()) / 1000 }

    /** The rocket where it is at the clock's time, its altitude in kilometres; null outside the flight. */
    fun altitudePoint(): AltitudePoint? {
        val points = trajectory ?: return null
        val from = launch ?: return null
        val seconds = (TimeUtils.currentTime() - from) / 1000.0
        if (seconds < points.first().heading || seconds > points.last().heading) return null
        val i = points.indexOfFirst { it.heading >= seconds }.coerceAtLeast(1)
        val p = ResultLoader.interpolateLatLngAlt(points[i - 1], points[i], seconds)
        return AltitudePoint(p.latitude, p.longitude, p.altitude / 1000)
    }

    /**
     * The rocket in the sky at the clock's time seen from the current location: its azimuth,
     * elevation and apparent half length (degrees).
     */
    fun currentAltAz(): AltAz? {
        val points = trajectory ?: return null
        val from = launch ?: return null
        val observer = AppSettings.currentLocation() ?: return null
        val time = TimeUtils.currentTime()
        val altAz = ResultLoader.computeAltAzAt(points, from, observer, time, 0.0) ?: return null
        val rocket = altitudePoint() ?: return null
        val distance = DoubleArray(2)
        GeoMath.slantDistance(observer, 0.0, rocket, rocket.altitude * 1000, distance)
        return AltAz(altAz.azimuth, altAz.altitude, Math.toDegrees(atan(length * 500 / distance[0])))
    }

    fun currentHolder(): ResultHolder? = result

    fun setResult(holder: ResultHolder?) {
        result = holder
    }

    /** Drops the computed paths. */
    fun clear() {
        result = null
    }

    /** True once the whole flight lies before the clock's time: nothing of it is left to photograph. */
    fun isExpired(): Boolean {
        val from = launch ?: return false
        val points = trajectory ?: return false
        return from + (points.last().heading * 1000).toLong() < TimeUtils.currentTime()
    }

    fun getTask(): MilkyWaySeekerTask? = task

    fun setTask(task: MilkyWaySeekerTask?) {
        this.task = task
    }
}
