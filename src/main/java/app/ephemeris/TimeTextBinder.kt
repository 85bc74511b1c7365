package app.ephemeris

import android.content.Context
import android.view.View
import android.widget.TextView
import app.time.DateFormatter
import app.time.DateRangeChecker
import app.time.ToastHelper
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils
import text.StringFormatter
import time.TimeUtils

/**
 * Binds the value views of the ephemeris pages: a tap on a position, angle or time shows what it
 * is in a toast, a long press on a time moves the app clock there. The bound readers are called at
 * each tap, so they give the current values. Labels are plain texts or LabelProvider case maps.
 */
object TimeTextBinder {
    /** A tap shows the label with the azimuth and elevation, as "Sun: Azimuth 120°, elevation 30°". */
    fun bindPosition(root: View, id: Int, azimuth: () -> Double?, elevation: () -> Double?, label: () -> Any?) {
        root.findViewById<View>(id)?.setOnClickListener { v ->
            val text = StringFormatter.format(v.context.getString(StringRes.text_milky_way_center), angle(azimuth()), angle(elevation()))
            ToastHelper.show(v.context, v, withLabel(v.context, labelText(label()), text))
        }
    }

    /** A long press on a target's name shows where it stands. */
    fun bindDirection(root: View, id: Int, azimuth: () -> Double?, elevation: () -> Double?) {
        root.findViewById<View>(id)?.setOnLongClickListener { v ->
            ToastHelper.show(v.context, v, StringFormatter.format(v.context.getString(StringRes.text_milky_way_center), angle(azimuth()), angle(elevation())))
            true
        }
    }

    /**
     * The azimuth and elevation fields: a tap shows the label and what the field holds, titled
     * azimuthTitle / elevationTitle (Azimuth and Elevation when null).
     */
    fun bindPositionFields(
        root: View, azimuthId: Int, azimuth: () -> Double?, elevationId: Int, elevation: () -> Double?,
        label: () -> Any?, azimuthTitle: Int?, elevationTitle: Int?
    ) {
        bindAzimuth(root, label, azimuthId, azimuth, azimuthTitle)
        bindElevation(root, label, elevationId, elevation, elevationTitle)
    }

    fun bindAzimuth(root: View, label: () -> Any?, id: Int, azimuth: () -> Double?, title: Int?) =
        bindAngle(root, label, id, azimuth, title ?: StringRes.toast_inclination)

    fun bindElevation(root: View, label: () -> Any?, id: Int, elevation: () -> Double?, title: Int? = null) =
        bindAngle(root, label, id, elevation, title ?: StringRes.toast_height)

    private fun bindAngle(root: View, label: () -> Any?, id: Int, value: () -> Double?, title: Int) {
        root.findViewById<View>(id)?.setOnClickListener { v ->
            val text = v.context.getString(title) + " " + angle(value())
            ToastHelper.show(v.context, v, withLabel(v.context, labelText(label()), text))
        }
    }

    /** A rise or set azimuth: a tap shows "Sun azimuth (Sunrise): 112°". */
    fun bindRiseSetAzimuth(root: View, title: Int, eventTitle: Int, id: Int, azimuth: () -> Double?) {
        root.findViewById<View>(id)?.setOnClickListener { v ->
            val name = v.context.getString(title) + " (" + v.context.getString(eventTitle) + ")"
            ToastHelper.show(v.context, v, withLabel(v.context, name, angle(azimuth())))
        }
    }

    /** A time: a tap shows its title, date and time; a long press moves the clock to it. */
    fun bindTime(root: View, title: Int, id: Int, time: () -> Long?) {
        val view = root.findViewById<View>(id) ?: return
        view.setOnClickListener { v ->
            val text = DateFormatter.formatDateAndTime(v.context, time(), TimeUtils.timeZone)
            ToastHelper.show(v.context, v, withLabel(v.context, v.context.getString(title), text))
        }
        view.setOnLongClickListener { moveClock(time()) }
    }

    /**
     * One end of a time window: a tap shows the window with its length, a long press moves the
     * clock to this end (the start when isStart).
     */
    fun bindTimeRange(root: View, id: Int, start: () -> Long?, end: () -> Long?, isStart: Boolean) {
        val view = root.findViewById<View>(id) ?: return
        view.setOnClickListener { v ->
            val from = start()
            val to = end()
            if (from != null && to != null) {
                val text = StringUtils.joinRange(
                    DateFormatter.formatDateAndTime(v.context, from, TimeUtils.timeZone),
                    DateFormatter.formatDateAndTime(v.context, to, TimeUtils.timeZone),
                    v.context.getString(StringRes.separator_range)
                )
                ToastHelper.show(v.context, v, StringUtils.concat(text, " (", StringUtils.formatDuration(to - from), ")"))
            }
        }
        view.setOnLongClickListener { moveClock(if (isStart) start() else end()) }
    }

    /** A switch: a tap turns it on or off. */
    fun bindToggle(root: View, id: Int) {
        root.findViewById<View>(id)?.setOnClickListener { v -> v.isSelected = !v.isSelected }
    }

    /** Takes a value view back to its plain state. */
    fun resetValueView(root: View, id: Int) {
        root.findViewById<View>(id)?.isSelected = false
    }

    /**
     * The time of day of time in the clock's zone ("--" without a time); dayView, when given, shows
     * the day offset from now (as "+1" or "-2") or nothing on the same day.
     */
    fun formatTime(now: Long, time: Long?, dayView: TextView?): CharSequence {
        if (time == null) {
            dayView?.visibility = View.GONE
            return "--"
        }
        if (dayView != null) {
            val days = dayOffset(now, time)
            dayView.text = if (days == 0) "" else String.format("%+d", days)
            dayView.visibility = if (days == 0) View.GONE else View.VISIBLE
        }
        return timeOfDay(time)
    }

    /** The time of day of time, marked when it falls on the day after or before reference; "--" without a time. */
    fun formatTime(reference: Long?, time: Long?): CharSequence {
        if (time == null) return "--"
        val text = timeOfDay(time)
        if (reference == null) return text
        return when (dayOffset(reference, time)) {
            0 -> text
            1 -> markNextDay(text)
            -1 -> markPreviousDay(text)
            else -> text
        }
    }

    fun markNextDay(text: CharSequence): CharSequence = StringUtils.concat(text, "⁺¹")

    fun markPreviousDay(text: CharSequence): CharSequence = StringUtils.concat(text, "⁻¹")

    private fun timeOfDay(time: Long): CharSequence =
        DateFormatter.formatTime(null, DateRangeChecker.toCalendar(time, TimeUtils.timeZoneID))

    // Calendar days from reference to time in the clock's zone.
    private fun dayOffset(reference: Long, time: Long): Int {
        val a = DateFormatter.startOfDay(DateRangeChecker.toCalendar(reference, TimeUtils.timeZoneID))
        val b = DateFormatter.startOfDay(DateRangeChecker.toCalendar(time, TimeUtils.timeZoneID))
        return Math.round((b.timeInMillis - a.timeInMillis) / 86400000.0).toInt()
    }

    private fun moveClock(time: Long?): Boolean {
        if (time == null) return false
        TimeUtils.setTime(time, true)
        return true
    }

    private fun angle(value: Double?): String =
        if (value == null || value.isNaN()) "--" else StringUtils.formatAzimuth(value)

    private fun withLabel(context: Context, label: CharSequence, text: CharSequence): String =
        StringFormatter.format(context.getString(StringRes.concat_colon), text, label)

    /** A label's base form: LabelProvider gives case maps with the base under "". */
    private fun labelText(label: Any?): String = when (label) {
        is Map<*, *> -> label[""]?.toString() ?: ""
        null -> ""
        else -> label.toString()
    }
}
