package app.ephemeris

import app.time.DateFormatter
import time.TimeUtils
import java.util.Calendar

/**
 * The date range the ephemeris searches (the Milky Way seeker's) run over, and the transits the
 * last search found. The range starts on the clock's day and runs a year until it is set.
 */
object OverlayController {
    private const val DEFAULT_DAYS = 365

    private var start: Long? = null
    private var end: Long? = null

    /** The transits of the last seeker search, in time order. */
    var transits: List<Map<String, Any>?>? = null
        private set

    /** The start of the range: the start of its first day. */
    fun rangeStart(): Long = start ?: defaultStart()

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

    private fun dayOf(time: Long): Calendar = TimeUtils.now().apply { timeInMillis = time }

    private fun defaultStart(): Long = DateFormatter.startOfDay(TimeUtils.now()).timeInMillis
}
