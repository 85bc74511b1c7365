package time

import app.clock.SliderListener
import java.util.Calendar
import java.util.TimeZone

/**
 * The app clock: the time the panels and the map show, in the time zone of the place shown.
 *
 * The clock is live (it follows the real time each time refresh is called) until a time is set;
 * setTimeLocked(true) or setFrozen(false) make it live again. Every calendar it hands out is a
 * copy, so changing one never moves the clock. Times are kept between minDate and maxDate.
 */
object TimeUtils {
    private val listeners = ArrayList<SliderListener>()
    private var millis = System.currentTimeMillis()
    private var live = true

    /** The time zone of the place shown. */
    var timeZone: TimeZone = TimeZone.getDefault()

    val timeZoneID: String
        get() = timeZone.id

    /** Moves a live clock to the real time. */
    fun refresh() {
        if (live) millis = System.currentTimeMillis()
    }

    /** The same as refresh: a live clock starts at the real time. */
    fun initialize() = refresh()

    /** Whether the clock follows the real time. */
    fun isLive(): Boolean = live

    /** The clock's time in milliseconds. */
    fun currentTime(): Long = millis

    fun nowMillis(): Long = millis

    /** A new calendar in the clock's zone, at the clock's time. */
    fun now(): Calendar {
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = millis
        return calendar
    }

    fun calendar(): Calendar = now()

    fun getCalendar(): Calendar = now()

    fun currentCalendar(): Calendar = now()

    fun nowCalendar(): Calendar = now()

    /** The earliest time the clock accepts: 1 January 1900 in its zone. */
    fun minDate(): Calendar = dayIn(1900, Calendar.JANUARY, 1)

    /** The latest day the clock accepts: 31 December 2100 in its zone. */
    fun maxDate(): Calendar = dayIn(2100, Calendar.DECEMBER, 31)

    private fun dayIn(year: Int, month: Int, day: Int): Calendar {
        val calendar = Calendar.getInstance(timeZone)
        calendar.clear()
        calendar.set(year, month, day)
        return calendar
    }

    /** Sets the clock to [time], which stops it following the real time, and tells the listeners. */
    fun setTime(time: Long, fromUser: Boolean) {
        live = false
        val end = maxDate()
        end.add(Calendar.DAY_OF_MONTH, 1)
        millis = time.coerceIn(minDate().timeInMillis, end.timeInMillis - 1)
        notifyListeners(fromUser)
    }

    /** The user picked [time]. */
    fun setTimeMillis(time: Long) = setTime(time, true)

    /** Shows [time], such as that of a selected result. */
    fun showTime(time: Long) = setTime(time, false)

    /** Sets the date (month from 0, as Calendar counts) and keeps the time of day. */
    fun setDate(year: Int, month: Int, day: Int) {
        val calendar = now()
        calendar.set(year, month, day)
        setTime(calendar.timeInMillis, true)
    }

    /** Sets the time of day and keeps the date. */
    fun setTimeOfDay(hour: Int, minute: Int, second: Int) {
        val calendar = now()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        setTime(calendar.timeInMillis, true)
    }

    /** A frozen clock keeps its time; an unfrozen one follows the real time again. */
    fun setFrozen(frozen: Boolean) {
        refresh()
        live = !frozen
    }

    /** Locks the clock to the real time (or releases it, keeping the time reached). */
    fun setTimeLocked(locked: Boolean) {
        live = locked
        refresh()
        notifyListeners(false)
    }

    /** Tells the listeners the clock moved, as after a change made elsewhere. */
    fun invalidate() = notifyListeners(false)

    fun addListener(listener: SliderListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun register(listener: SliderListener) = addListener(listener)

    private fun notifyListeners(fromUser: Boolean) {
        for (listener in ArrayList(listeners)) {
            listener.onTimeChanged(fromUser)
            listener.onTimeChangeFinished(fromUser)
        }
    }
}
