/*
 * Stand-in for material-calendarview's CalendarDay (a day of the month calendar; month counts
 * from 0 as java.util.Calendar does). The first commit calls members the served 1.4.3 library
 * lacks, so the calendar is a stand-in. Written from its caller (common.CalendarPanel); not the
 * library's code.
 */
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

data class CalendarDay(val year: Int, val month: Int, val day: Int) {
    companion object {
        /** The day a calendar stands on, in the calendar's own zone; null for null. */
        @JvmStatic
        fun from(calendar: Calendar?): CalendarDay? =
            calendar?.let { CalendarDay(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH)) }
    }
}
