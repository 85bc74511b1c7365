package app.ephemeris

import app.time.DateFormatter
import time.TimeUtils
import java.util.Calendar

/**
 * The date range the ephemeris searches (the Milky Way seeker's) run over, and the transits the
 * last search found. Unless set, the range starts on the clock's day when first taken and runs a
 * year; it stays as taken until it is set or reset.
 */
object OverlayController {
    private const val DEFAULT_DAYS = 365

    private var start: Long? = null
    private var end: Long? = null

    /**
     * The finder's target (the finder page, CloudFilter.Finder): the body (as the event it shows
     * at), the azimuth and elevation it is wanted at, and the scale of the view drawn around it.
     */
    var event: celestial.CelestialEvent? = null
        private set
    var azimuth = Double.NaN
        private set
    var elevation = Double.NaN
        private set
    var scale = 1.0
        private set

    fun setEvent(event: celestial.CelestialEvent) {
        this.event = event
    }

    fun setAzimuth(azimuth: Double) {
        this.azimuth = azimuth
    }

    fun setElevation(elevation: Double) {
        this.elevation = elevation
    }

    fun setScale(scale: Double) {
        this.scale = scale
    }

    /** The transits of the last seeker search, in time order. */
    var transits: List<Map<String, Any>?>? = null
        private set

    /** The start of the range: the start of its first day. */
    fun rangeStart(): Long = start ?: defaultStart().also { start = it }

    /** The end of the range: the end of its last day. */
    fun rangeEnd(): Long = end ?: (rangeStart() + DEFAULT_DAYS * 86400000L - 1)

    /** Moves the start to the day of time; an end before it moves along, keeping the length. */
    fun setRangeStart(time: Long) {
        val length = rangeEnd() - rangeStart()
        start = DateFormatter.startOfDay(dayOf(time)).timeInMillis
        if (rangeEnd() < start!!) end = start!! + length
    }

    /** Moves the end to the end of the day of time; a start after it moves along, keeping the length. */
    fun setRangeEnd(time: Long) {
        val length = rangeEnd() - rangeStart()
        end = DateFormatter.endOfDay(dayOf(time)).timeInMillis
        if (rangeStart() > end!!) start = end!! - length
    }

    /** Takes the range back to a year from the clock's day. */
    fun resetRange() {
        start = null
        end = null
    }

    fun updateTransits(transits: List<Map<String, Any>?>?) {
        this.transits = transits
    }

    /** The landmark at index of the landmark list is chosen: the clock goes to its time and the pages show it. */
    fun selectLandmark(activity: com.dorvodor.photographertools.common.MainActivity, index: Int) {
        val row = LandmarkStore.result?.results()?.getOrNull(index) ?: return
        (row[astro.ResultKeys.timeKey()] as Long?)?.let { TimeUtils.setTime(it, false) }
        activity.getTimeControl().refreshAll()
    }

    private fun dayOf(time: Long): Calendar = TimeUtils.now().apply { timeInMillis = time }

    private fun defaultStart(): Long = DateFormatter.startOfDay(TimeUtils.now()).timeInMillis
}
