package app.time

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToLong

/**
 * Day and time-of-day tests and conversions on epoch milliseconds. A time zone id of null means
 * the device's zone; months count from 1.
 */
object DateRangeChecker {
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    fun now(): Long = System.currentTimeMillis()

    /**
     * True when [time] lies between the two ends, in whichever order they come. A missing end
     * gives false.
     */
    fun isWithin(start: Long?, end: Long?, time: Long): Boolean {
        if (start == null || end == null) return false
        return time in minOf(start, end)..maxOf(start, end)
    }

    /** True when both instants fall on the same calendar day; a missing instant gives false. */
    fun isSameDay(first: Long?, second: Long?, timeZoneId: String? = null): Boolean {
        if (first == null || second == null) return false
        val a = toCalendar(first, timeZoneId)
        val b = toCalendar(second, timeZoneId)
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    /** True when [time] falls on another calendar day than [reference]. */
    fun isOtherDay(time: Long, reference: Long): Boolean = !isSameDay(time, reference)

    /** Whole days of 24 hours from [start] to [end], truncated toward zero. */
    fun daysBetween(start: Long, end: Long): Int = ((end - start) / DAY_MILLIS).toInt()

    fun toCalendar(time: Long, timeZoneId: String?): Calendar =
        Calendar.getInstance(zone(timeZoneId)).apply { timeInMillis = time }

    /** The same for a time that may be missing: null without one. */
    fun toCalendar(time: Long?, timeZoneId: String?): Calendar? = time?.let { toCalendar(it, timeZoneId) }

    /** Hour of day, minute and second of [time]. */
    fun partsOf(time: Long, timeZoneId: String?): Triple<Int, Int, Int> {
        val c = toCalendar(time, timeZoneId)
        return Triple(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }

    /** Year, day of year and hour of day of [time]. */
    fun getYearDayHour(time: Long, timeZoneId: String?): Triple<Int, Int, Int> {
        val c = toCalendar(time, timeZoneId)
        return Triple(c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_YEAR), c.get(Calendar.HOUR_OF_DAY))
    }

    /** Year, month (from 1) and day of year of [time]. */
    fun splitDate(time: Long, timeZoneId: String?): Triple<Int, Int, Int> {
        val c = toCalendar(time, timeZoneId)
        return Triple(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_YEAR))
    }

    fun getYear(time: Long, timeZoneId: String?): Int = toCalendar(time, timeZoneId).get(Calendar.YEAR)

    /** The day of [time] at [hour]:[minute]:[second], milliseconds cleared. */
    fun buildTime(time: Long, hour: Int, minute: Int, second: Int, timeZoneId: String?): Long =
        toCalendar(time, timeZoneId).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** The time of day of [time] placed on the day of [reference]. */
    fun clampToRange(time: Long, reference: Long, timeZoneId: String?): Long {
        val c = toCalendar(time, timeZoneId)
        return toCalendar(reference, timeZoneId).apply {
            set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, c.get(Calendar.MINUTE))
            set(Calendar.SECOND, c.get(Calendar.SECOND))
            set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND))
        }.timeInMillis
    }

    /**
     * The instant of a civil date and time in UTC, less [zoneOffsetHours] and [dstHours] for a
     * local time east of Greenwich.
     */
    fun toMillis(
        year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Double = 0.0,
        zoneOffsetHours: Double = 0.0, dstHours: Int = 0,
    ): Long {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(year, month - 1, day, hour, minute, 0)
        }
        return c.timeInMillis + (second * 1000).roundToLong() -
            ((zoneOffsetHours + dstHours) * 3_600_000).roundToLong()
    }

    private fun zone(timeZoneId: String?): TimeZone =
        if (timeZoneId == null) TimeZone.getDefault() else TimeZone.getTimeZone(timeZoneId)
}
