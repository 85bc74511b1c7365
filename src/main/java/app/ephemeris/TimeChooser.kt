package app.ephemeris

import android.app.DatePickerDialog
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.TimePickerHelper
import time.TimeUtils
import java.util.Calendar

/**
 * The time dialogs of the flight and rocket pages: a departure (start true) or arrival time,
 * starting from the one the page holds, in the clock's time zone.
 */
object TimeChooser {
    private fun calendar(time: Long): Calendar = Calendar.getInstance(TimeUtils.timeZone).apply { timeInMillis = time }

    private fun title(start: Boolean): String =
        MainActivity.getInstance().getString(if (start) StringRes.text_departure_time else StringRes.text_arrival_time)

    /** A date, then a time of that day. */
    fun choose(start: Boolean, current: () -> Long, onChosen: (Long) -> Unit) {
        val activity = MainActivity.getInstance()
        val day = calendar(current())
        val dialog = DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            day.set(year, month, dayOfMonth)
            chooseWithSlider(start, { day.timeInMillis }, onChosen)
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.setTitle(title(start))
        dialog.show()
    }

    /** A time of the day of the current one, set on the dial (to the second). */
    fun chooseWithSlider(start: Boolean, current: () -> Long, onChosen: (Long) -> Unit) {
        val time = calendar(current())
        TimePickerHelper.showTimePicker(
            MainActivity.getInstance(), title(start), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND),
            { (hour, minute, second) ->
                time.set(Calendar.HOUR_OF_DAY, hour)
                time.set(Calendar.MINUTE, minute)
                time.set(Calendar.SECOND, second)
                time.set(Calendar.MILLISECOND, 0)
                onChosen(time.timeInMillis)
            }, null, null, true
        )
    }
}
