/*
 * Shows a milky way panel filled from SkyCache. show must run first: it inflates the layout and
 * binds position, elevation, azimuth and time-range handlers whose lambdas read SkyCache each time
 * they are invoked, so they pick up later cache changes. updateViews then refreshes text and
 * visibility from the current SkyCache values. When both rise and set times exist, it shows the
 * time window, the current position and the azimuth and elevation ranges. Otherwise it hides those
 * rows and shows a message instead.
 */
package app.ephemeris

import android.view.View
import android.widget.TextView
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.StringRes
import app.time.DateRangeChecker
import time.TimeUtils

class MilkyWayPanel {

    /**
     * Set by show; centerLabel reads it with !!, so the label is only valid after show.
     */
    private var activity: MainActivity? = null
    private var view: View? = null

    /**
     * A getter, so the label is fetched again on each access instead of being cached.
     */
    private val centerLabel: Any
        get() = LabelProvider.getLabel(activity!!, StringRes.text_milkyway_center)

    fun updateViews() {
        // Before show there is no view and nothing is updated.
        val view = this.view ?: return

        val startTime = SkyCache.riseTime
        val endTime = SkyCache.setTime
        val milkyWayNotVisible = view.findViewById<TextView>(IdRes.milkyway_not_visible)
        val row1 = view.findViewById<View>(IdRes.row1)
        val row2 = view.findViewById<View>(IdRes.row2)
        val heightHint = view.findViewById<View>(IdRes.hint_height)
        val separator3 = view.findViewById<View>(IdRes.text_azimuth_range_separator2)
        val separator4 = view.findViewById<View>(IdRes.text_elevation_range_separator2)
        val azimuthText = view.findViewById<TextView>(IdRes.text_azimuth)
        val elevationText = view.findViewById<TextView>(IdRes.text_elevation)
        val timeRangeStartText = view.findViewById<TextView>(IdRes.text_time_range_start_day)
        val timeRangeEndText = view.findViewById<TextView>(IdRes.text_time_range_end_day)
        val azimuthRangeStartText = view.findViewById<TextView>(IdRes.text_azimuth_range_start)
        val azimuthRangeEndText = view.findViewById<TextView>(IdRes.text_azimuth_range_end)
        val elevationRangeStartText = view.findViewById<TextView>(IdRes.text_elevation_range_start)
        val elevationRangeEndText = view.findViewById<TextView>(IdRes.text_elevation_range_end)

        // Both times are needed; if either is null the panel falls back to the message branch.
        if (startTime != null && endTime != null) {
            milkyWayNotVisible.visibility = View.GONE
            milkyWayNotVisible.isSelected = false
            row1.visibility = View.VISIBLE
            row2.visibility = View.VISIBLE

            // A single now value is used for every comparison below, so all fields agree on the
            // same instant.
            val now = TimeUtils.getCalendar().timeInMillis
            // The final flag marks a time that falls on a different day from now.
            BinderHolder.setTimeText(view, IdRes.text_time_range_start, TimeTextBinder.formatTime(now, startTime, timeRangeStartText),
                DateRangeChecker.isOtherDay(startTime, now))
            BinderHolder.setTimeText(view, IdRes.text_time_range_end, TimeTextBinder.formatTime(now, endTime, timeRangeEndText),
                DateRangeChecker.isOtherDay(endTime, now))

            // The duration is the plain difference of the two timestamps, so a window from 21:00
            // to 03:00 the next day spans 6 hours.
            val duration = StringUtils.formatDuration(endTime - startTime)
            view.findViewById<TextView>(IdRes.text_time_range_duration).text = duration
            azimuthText.text = StringUtils.formatAzimuth(SkyCache.result.azimuth)
            elevationText.text = StringUtils.formatElevation(SkyCache.result.elevation)
            // The current azimuth and elevation and their separators are shown only while now lies
            // inside the window.
            val visibility = if (DateRangeChecker.isWithin(startTime, endTime, now))
                View.VISIBLE
            else
                View.GONE
            azimuthText.visibility = visibility
            separator3.visibility = visibility
            elevationText.visibility = visibility
            separator4.visibility = visibility

            azimuthRangeStartText.text = StringUtils.formatAzimuth(SkyCache.azimuthRise)
            azimuthRangeEndText.text = StringUtils.formatAzimuth(SkyCache.azimuthSet)
            elevationRangeStartText.text = StringUtils.formatElevation(SkyCache.minAltitude)
            elevationRangeEndText.text = StringUtils.formatElevation(SkyCache.maxAltitude)
        } else {
            // A null unavailable flag is treated like false; only true selects the sun-never-sets
            // message.
            if (SkyCache.unavailable != null) {
                if (SkyCache.unavailable!!) {
                    milkyWayNotVisible.text = view.context.getString(StringRes.text_sun_never_set)
                } else {
                    milkyWayNotVisible.text = view.context.getString(StringRes.text_milky_way_invisible)
                }
            } else {
                milkyWayNotVisible.text = view.context.getString(StringRes.text_milky_way_invisible)
            }
            milkyWayNotVisible.visibility = View.VISIBLE
            milkyWayNotVisible.isSelected = true
            row1.visibility = View.GONE
            row2.visibility = View.GONE
            heightHint.visibility = View.GONE
        }
    }

    fun getView(): View? {
        return view
    }

    /**
     * The !! throws if activity is null even though the parameter is nullable; inflate is given no
     * parent.
     */
    fun show(activity: MainActivity?) {
        this.activity = activity
        val container = activity!!.layoutInflater.inflate(LayoutRes.ephemeris_milkyway, null)
        this.view = container

        if (container != null) {
            // One lambda is shared by all bindings and evaluates centerLabel on every call.
            val label = { centerLabel }
            TimeTextBinder.bindPosition(container, IdRes.milkyway_text,
                { SkyCache.result.azimuth },
                { SkyCache.result.elevation }, label
            )
            TimeTextBinder.bindElevation(container, label, IdRes.text_elevation,
                { SkyCache.result.elevation }, null)
            TimeTextBinder.bindElevation(container, label, IdRes.text_elevation_range_start,
                { SkyCache.minAltitude }, null)
            TimeTextBinder.bindElevation(container, label, IdRes.text_elevation_range_end,
                { SkyCache.maxAltitude }, null)
            TimeTextBinder.bindAzimuth(container, label, IdRes.text_azimuth,
                { SkyCache.result.azimuth }, null)
            TimeTextBinder.bindAzimuth(container, label, IdRes.text_azimuth_range_start,
                { SkyCache.azimuthRise }, null)
            TimeTextBinder.bindAzimuth(container, label, IdRes.text_azimuth_range_end,
                { SkyCache.azimuthSet }, null)
            // Both time-range bindings receive rise and set; the last flag tells the start binding
            // (true) from the end binding (false).
            TimeTextBinder.bindTimeRange(container, IdRes.text_time_range_start,
                { SkyCache.riseTime }, { SkyCache.setTime }, true)
            TimeTextBinder.bindTimeRange(container, IdRes.text_time_range_end,
                { SkyCache.riseTime }, { SkyCache.setTime }, false)
        }
    }
}
