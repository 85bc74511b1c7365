/*
 * Stand-in for material-calendarview's DayViewFacade: what decorators put on a day, a background
 * and the icons drawn under the day's number (addBottomDrawable, which the served library lacks).
 * Written from its caller (common.CalendarPanel); not the library's code.
 */
package com.prolificinteractive.materialcalendarview

import android.graphics.drawable.Drawable

class DayViewFacade {
    var background: Drawable? = null
        private set
    private val bottomDrawables = ArrayList<Drawable>()

    fun setBackgroundDrawable(drawable: Drawable) {
        background = drawable
    }

    fun addBottomDrawable(drawable: Drawable) {
        bottomDrawables.add(drawable)
    }

    fun getBottomDrawables(): List<Drawable> = bottomDrawables
}
