/*
 * Shows a 24-hour time picker and reports the chosen time to callback as an array of hour, minute
 * and second. The platform TimePickerDialog has no seconds, so it always reports 0 for them, while
 * CustomTimePickerDialog passes its own seconds. When both buttonText and action are given, a
 * neutral button reads the dialog's current time, reports it to callback and then runs action.
 */
package com.dorvodor.photographertools.common

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TimePicker
import com.dorvodor.photographertools.common.controls.CustomTimePickerDialog

object TimePickerHelper {
    fun showTimePicker(
        ctx: Context, title: String?, hour: Int, minute: Int, second: Int, callback: (Array<Int>) -> Unit,
        buttonText: String?, action: (() -> Unit)?, useCustom: Boolean = false
    ) {
        if (!useCustom) {
            val onTypeChanged = TimePickerDialog.OnTimeSetListener { v, h, m ->
                notifyTimeSet(callback, v, h, m)
            }
            // The final true selects 24-hour display.
            val tpDlg = TimePickerDialog(ctx, onTypeChanged, hour, minute, true)

            if (title != null) {
                tpDlg.setTitle(title)
            }

            // The handler calls the time-set listener itself before action, so callback receives
            // the time shown when the button is pressed.
            if (buttonText != null && action != null) {
                tpDlg.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText) { di, i ->
                    onDialogPositive(tpDlg, onTypeChanged, action, di, i)
                }
            }
            tpDlg.show()
        } else {
            val onTypeChanged = TimePickerCallback(callback)
            val tpDlg = CustomTimePickerDialog(ctx, onTypeChanged, hour, minute, second, true)

            if (title != null) {
                tpDlg.setTitle(title)
            }

            if (buttonText != null && action != null) {
                tpDlg.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText) { di, i ->
                    onCustomDialogPositive(tpDlg, onTypeChanged, action, di, i)
                }
            }
            tpDlg.show()
        }
    }

    /**
     * Adapts CustomTimePickerDialog's listener to callback, packing h, m and s in that order and
     * ignoring the view.
     */
    class TimePickerCallback(private val callback: (Array<Int>) -> Unit) : CustomTimePickerDialog.TimePickerListener {
        override fun onTimeSet(
            view: com.dorvodor.photographertools.common.controls.TimePicker?, h: Int, m: Int, s: Int
        ) {
            callback(arrayOf(h, m, s))
        }
    }

    private fun onDialogPositive(
        tpDlg: TimePickerDialog, onTimeSetListener: TimePickerDialog.OnTimeSetListener,
        action: () -> Unit, di: DialogInterface?, i: Int
    ) {
        // The platform dialog exposes the picker's hour and minute through the Bundle from
        // onSaveInstanceState, under "hour" and "minute".
        val timePicker = tpDlg.onSaveInstanceState()
        val hour = timePicker.getInt("hour")
        val minute = timePicker.getInt("minute")
        onTimeSetListener.onTimeSet(null, hour, minute)
        action()
    }

    private fun onCustomDialogPositive(
        tpDlg: CustomTimePickerDialog, onTimeSetListener: TimePickerCallback,
        action: () -> Unit, di: DialogInterface?, i: Int
    ) {
        val timePicker = tpDlg.timePicker
        onTimeSetListener.onTimeSet(null, timePicker.currentHour,
            timePicker.currentMinute, timePicker.currentSecond)
        action()
    }

    /**
     * v is ignored and the second is fixed at 0, so 14:05 reaches callback as [14, 5, 0].
     */
    private fun notifyTimeSet(callback: (Array<Int>) -> Unit, v: TimePicker?, h: Int, m: Int) {
        callback(arrayOf(h, m, 0))
    }
}
