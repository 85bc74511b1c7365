package app.ephemeris

import android.os.AsyncTask
import com.github.amsacode.predict4java.GroundStationPosition
import com.github.amsacode.predict4java.PassPredictor
import com.github.amsacode.predict4java.SatelliteFactory
import com.github.amsacode.predict4java.TLE
import elevation.ElevationAvailability
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import settings.AppSettings
import time.TimeUtils
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * The satellite transit page's state and search: the satellite (the first element set the TLE
 * source gives), the days ahead and the distance (km) the observer would travel, the target (0 sun
 * and moon, 1 sun, 2 moon, 3 a star), the satellite's passes over the observer and the transits
 * found among them. Positions come from SGP4/SDP4 propagation of the element set.
 */
object SatelliteStore {
    private val nextDaysValues = intArrayOf(1, 2, 3, 5, 7, 10, 14, 30)
    private val rangeValues = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 20.0, 50.0)

    /** The pass sweep is widened by this much (degrees) on either side when matched with a body. */
    private const val AZIMUTH_MARGIN = 5.0

    /** The International Space Station's span in km, for its apparent size. */
    private const val ISS_SIZE = 0.109

    /** The search steps through each pass a second at a time. */
    private const val STEP = 1000L

    private var nextDays = 3
    private var range = 10.0
    private var targetType = 0
    private var observer: GeoPoint? = null
    private var tle: TLE? = null
    private var passes: List<Map<String, Any>>? = null
    private var result: TransitSearchResult? = null
    private var task: AsyncTask<*, *, *>? = null
    private var lastStart: Long? = null
    private var lastEnd: Long? = null

    fun satelliteName(): String? = tle?.name?.trim()

    fun satelliteSource(): TleSource = TleSource.current()

    fun nextDays(): Int = nextDays

    fun nextDaysIndex(days: Int): Int = nextDaysValues.indexOf(days).coerceAtLeast(0)

    /** The days ahead at [index] of the range_values_next_days choices. */
    fun setNextDaysIndex(index: Int) {
        nextDays = nextDaysValues[index]
    }

    fun range(): Double = range

    fun setRange(range: Double) {
        this.range = range
    }

    fun rangeValues(): DoubleArray = rangeValues

    fun targetType(): Int = targetType

    fun setTargetType(type: Int) {
        targetType = type
    }

    fun isStarTarget(): Boolean = targetType == 3
    fun isPrimaryEnabled(): Boolean = targetType == 0 || targetType == 1
    fun isSecondaryEnabled(): Boolean = targetType == 0 || targetType == 2
    fun isTertiaryEnabled(): Boolean = targetType == 3

    fun location(): GeoPoint? = observer

    fun setObserverLocation(location: GeoPoint) {
        observer = location
    }

    /** The search runs from the clock's time over the days ahead, a pass list step of a minute. */
    fun startTime(): Long = TimeUtils.currentTime()

    fun endTime(): Long = startTime() + nextDays * 86_400_000L

    fun interval(): Long = 60_000L

    fun setLastStartTime(time: Long) {
        lastStart = time
    }

    fun setLastEndTime(time: Long) {
        lastEnd = time
    }

    fun transitResult(): TransitSearchResult? = result

    fun setTransitResult(result: TransitSearchResult?) {
        this.result = result
    }

    fun setSearchResult(result: TransitSearchResult?) = setTransitResult(result)

    fun clearTransits() {
        result = null
    }

    /** The apparent size (degrees) of the satellite in the selected transit; 0 when not known. */
    fun angularSize(): Double = result?.selected()?.angularSize ?: 0.0

    fun currentTask(): AsyncTask<*, *, *>? = task

    fun setCurrentTask(task: AsyncTask<*, *, *>?) {
        this.task = task
    }

    fun isSearching(): Boolean = task != null

    fun satellites(): List<Map<String, Any>>? = passes

    /**
     * Reads the element set from [source] and lists the satellite's passes over [latLng] from the
     * start to the end time, each under the "availability" key (ResultKeys.availabilityKey()).
     */
    fun loadSatellites(latLng: GeoPoint, source: TleSource) {
        val set = loadTle(source) ?: run {
            passes = null
            return
        }
        val ground = GroundStationPosition(latLng.latitude, latLng.longitude, 0.0)
        val predictor = PassPredictor(set, ground)
        val satellite = SatelliteFactory.createSatellite(set)
        val hours = ((endTime() - startTime()) / 3_600_000L).toInt()
        passes = predictor.getPasses(Date(startTime()), hours, false).map { pass ->
            val aos = pass.aosAzimuth.toDouble()
            val los = pass.losAzimuth.toDouble()
            val culmination = satellite.getPosition(ground, pass.tca).azimuth * 180.0 / Math.PI
            // The sweep runs clockwise from one end to the other through the culmination.
            val clockwise = (culmination - aos + 360.0) % 360.0 <= (los - aos + 360.0) % 360.0
            val entry = ElevationAvailability(set, pass.startTime.time, pass.endTime.time,
                if (clockwise) aos else los, if (clockwise) los else aos, AZIMUTH_MARGIN)
            mapOf<String, Any>("availability" to entry)
        }
    }

    /** Reads the element sets from [source] and keeps the first, the satellite followed; null when there is none. */
    fun loadTle(source: TleSource): TLE? {
        val sets = URL(source.url).openStream().use { TLE.importSat(it) }
        sets.firstOrNull()?.let { tle = it }
        return sets.firstOrNull()
    }

    /**
     * When the element set holds (its epoch, epoch ms), null before one is read. The epoch is
     * written as two digits of the year (57-99 the 1900s, else the 2000s) and the day of the year,
     * counted from 1 with its fraction.
     */
    fun tleEpoch(): Long? {
        val epoch = tle?.epoch ?: return null
        val yy = (epoch / 1000).toInt()
        val start = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        start.clear()
        start.set(if (yy < 57) 2000 + yy else 1900 + yy, Calendar.JANUARY, 1)
        return start.timeInMillis + ((epoch % 1000 - 1) * 86_400_000L).toLong()
    }

    /**
     * The transit in [entry]'s pass of the body of [mode] ([calculator]: 0 sun, 1 moon, 2 star) seen
     * from [latLng], or null: the moment the satellite comes closest to the body's centre, while
     * both are above the horizon, if the observer can get under it by moving no more than the
     * range across the satellite's path. [startTime] bounds the search from below.
     */
    fun findTransit(entry: ElevationAvailability, latLng: GeoPoint, mode: Int, startTime: Long,
                    calculator: (GeoPoint, Long, Int) -> RangeBearing?): SatelliteTransit? {
        val satellite = SatelliteFactory.createSatellite(entry.tle)
        val ground = GroundStationPosition(latLng.latitude, latLng.longitude, 0.0)
        var best: Triple<Long, Double, Double>? = null
        var bestBody: RangeBearing? = null
        var t = maxOf(entry.time(), startTime)
        while (t <= entry.end) {
            val position = satellite.getPosition(ground, Date(t))
            val body = calculator(latLng, t, mode)
            val elevation = Math.toDegrees(position.elevation)
            if (body != null && body.elevation > 0.0 && elevation > 0.0) {
                val separation = separation(Math.toDegrees(position.azimuth), elevation, body.bearing, body.elevation)
                if (best == null || separation < best.second) {
                    best = Triple(t, separation, position.range)
                    bestBody = body
                }
            }
            t += STEP
        }
        val (time, separation, distance) = best ?: return null
        // Moving d km across the path moves the satellite d / distance radians in the sky.
        val shift = Math.toRadians(separation) * distance
        if (shift > range) return null
        val before = satellite.getPosition(ground, Date(time - STEP))
        val after = satellite.getPosition(ground, Date(time + STEP))
        val speed = separation(Math.toDegrees(before.azimuth), Math.toDegrees(before.elevation),
            Math.toDegrees(after.azimuth), Math.toDegrees(after.elevation)) / (2 * STEP)
        val duration = if (speed > 0.0) 2 * bestBody!!.slope / speed else 0.0
        val size = if (entry.tle.catnum == 25544) Math.toDegrees(ISS_SIZE / distance) else 0.0
        return SatelliteTransit(mode, time, duration, separation, shift, size)
    }

    /** The angle (degrees) between two sky positions given as azimuth and elevation in degrees. */
    private fun separation(az1: Double, el1: Double, az2: Double, el2: Double): Double {
        val e1 = Math.toRadians(el1)
        val e2 = Math.toRadians(el2)
        val c = sin(e1) * sin(e2) + cos(e1) * cos(e2) * cos(Math.toRadians(az1 - az2))
        return Math.toDegrees(acos(c.coerceIn(-1.0, 1.0)))
    }
}
