package com.dorvodor.photographertools.common.controls

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * A time picker dialog with seconds (TimePicker); OK hands the picked hour, minute and second to
 * the listener. The 24-hour flag is kept for the caller's form: the wheels always count 0-23.
 */
class CustomTimePickerDialog(
    context: Context, private val listener: TimePickerListener, hour: Int, minute: Int, second: Int,
    @Suppress("UNUSED_PARAMETER") is24HourView: Boolean
) : AlertDialog(context) {
    fun interface TimePickerListener {
        fun onTimeSet(view: TimePicker?, h: Int, m: Int, s: Int)
    }

    val timePicker = TimePicker(context)

    init {
        timePicker.currentHour = hour
        timePicker.currentMinute = minute
        timePicker.currentSecond = second
        setView(timePicker)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
            listener.onTimeSet(timePicker, timePicker.currentHour, timePicker.currentMinute, timePicker.currentSecond)
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
    }
}
