/*
 * Shows a time of day as three number wheels placed side by side. Each property reads or sets the
 * value of one wheel directly, with no conversion between units.
 */
package com.dorvodor.photographertools.common.controls

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker

/**
 * A time of day with seconds: three wheels, hour (0-23), minute and second (0-59).
 */
class TimePicker(context: Context) : LinearLayout(context) {
    private val hours = wheel(23)
    private val minutes = wheel(59)
    private val seconds = wheel(59)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(hours)
        addView(minutes)
        addView(seconds)
    }

    /**
     * Each wheel starts at 0 and shows two digits, so 5 appears as "05".
     */
    private fun wheel(max: Int): NumberPicker = NumberPicker(context).apply {
        minValue = 0
        maxValue = max
        setFormatter { String.format("%02d", it) }
    }

    var currentHour: Int
        get() = hours.value
        set(value) {
            hours.value = value
        }

    var currentMinute: Int
        get() = minutes.value
        set(value) {
            minutes.value = value
        }

    var currentSecond: Int
        get() = seconds.value
        set(value) {
            seconds.value = value
        }
}
