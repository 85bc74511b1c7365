package app.ephemeris

import app.time.DateRangeChecker
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.TimePickerHelper
import time.TimeUtils

/**
 * The sequence page's begin and end time pickers: the picked time of day goes on the day of the
 * time it replaces (today's clock day when none is set), and the other end follows at the
 * sequence's duration.
 */
object SequenceTimeEditor {
    fun editStartTime() = edit(SequenceState.beginTime, StringRes.text_sequence_start_time) {
        SequenceState.setBeginTime(it)
        SequenceState.setMode(1)
    }

    fun editEndTime() = edit(SequenceState.end, StringRes.text_sequence_end_time) {
        SequenceState.setEndTime(it)
        SequenceState.setMode(2)
    }

    private fun edit(time: Long?, titleRes: Int, apply: (Long) -> Unit) {
        val activity = MainActivity.instance
        val day = time ?: TimeUtils.currentTime()
        val zone = TimeUtils.timeZoneID
        val parts = DateRangeChecker.partsOf(day, zone)
        TimePickerHelper.showTimePicker(activity, activity.getString(titleRes), parts.first, parts.second, parts.third, { picked ->
            activity.runInEphemerisSession {
                apply(DateRangeChecker.buildTime(day, picked[0], picked[1], if (picked.size == 3) picked[2] else 0, zone))
            }
        }, null, null)
    }
}
