package tools

import java.util.Calendar

/**
 * Compares the calendar days of two calendars, each read in its own zone; a missing calendar
 * matches no day.
 */
object DayChecker {
    fun isSameDay(a: Calendar?, b: Calendar?): Boolean =
        a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /** True when a falls on the day after b. */
    fun isNextDay(a: Calendar?, b: Calendar): Boolean = isSameDay(a, shifted(b, 1))

    /** True when a falls on the day before b. */
    fun isPreviousDay(a: Calendar?, b: Calendar): Boolean = isSameDay(a, shifted(b, -1))

    private fun shifted(calendar: Calendar, days: Int): Calendar =
        (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, days) }
}
