/*
 * Stand-in for material-calendarview's DayViewDecorator, which the first commit calls as one
 * function: it decorates the day's facade and answers whether it did. Written from its caller
 * (common.CalendarPanel); not the library's code.
 */
package com.prolificinteractive.materialcalendarview

fun interface DayViewDecorator {
    fun decorate(day: CalendarDay, view: DayViewFacade): Boolean
}
