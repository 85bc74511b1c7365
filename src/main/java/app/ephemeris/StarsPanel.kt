/*
 * Builds and refreshes the star panel of the ephemeris screen. bindView inflates the layout once
 * and attaches every click and long-click handler, and refresh later rewrites the views from
 * StarsState, AppSettings and ExposureSettings. The handlers change StarsState (star-trail mode,
 * trail rule, start and end times) or open a picker or settings screen, and then call the shared
 * time control's updateUi. refresh first normalises the stored start and end times so the start
 * does not lie after the end. It then shows either the star-trail rows (times, duration, trail
 * length) or the avoid-trail rows (rule, shutter limit, focal length, and aperture for the NPF
 * rule).
 */
package app.ephemeris

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import time.TimeUtils
import app.ephemeris.StarsState.StarTrailRule
import text.StringFormatter
import app.names.NebulaFormatter
import settings.AppSettings
import astro.TiltCalculator
import app.time.ColorHelper
import app.time.DialogHelper
import app.time.TextViewHelper
import app.time.ToastHelper
import camera.ElevationSamples
import app.time.DateRangeChecker
import solar.MarkerTool
import solar.Nebula
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.CameraSettingsDialogs
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerPictureManager
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.PrefActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.TimePickerHelper
import com.dorvodor.photographertools.common.controls.FixTextView
import ephemeris.ExposureSettings
import com.dorvodor.photographertools.common.list.StarsListActivity
import java.text.MessageFormat

class StarsPanel {
    /**
     * Set only by bindView; any handler or refresh that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    /**
     * Null until bindView inflates the layout. refresh checks it and returns early, but the bind
     * helpers dereference it with !! and so must only run after inflation.
     */
    var rootView: View? = null
        private set

    /**
     * A null activity throws NullPointerException at the !! before anything is inflated. The
     * layout is inflated with a null parent, so the caller must attach rootView itself. The tilt
     * target is set from the selected event before the four bind steps run.
     */
    fun bindView(targetActivity: MainActivity?) {
        this.activity = targetActivity!!
        this.rootView = targetActivity.layoutInflater.inflate(LayoutRes.ephemeris_stars, null)

        if (rootView != null) {
            val selectedEvent = StarsState.selectedEvent()

            TiltCalculator.instance().setTarget(selectedEvent)

            bindSelectedStar()
            bindStarCoordinatesAndHint()
            bindStarCameraSettings()
            bindStarDateTimeControls()
        }
    }

    /**
     * Tapping the star name opens the star list so another star can be picked.
     */
    private fun bindSelectedStar() {
        val selectedStarText = rootView!!.findViewById<TextView>(IdRes.star)
        selectedStarText.setOnClickListener { openStarsList(it) }
    }

    private fun bindStarCoordinatesAndHint() {
        val selectedStarText = rootView!!.findViewById<TextView>(IdRes.star)

        // Azimuth, elevation and name are passed as lambdas, so each use reads StarsState and the
        // name view at that moment rather than their values at bind time.
        TimeTextBinder.bindPositionFields(
            rootView!!,
            IdRes.star_azimuth,
            { azimuthOf() },
            IdRes.star_elevation,
            { elevationOf() },
            { lookupStarName(selectedStarText) },
            StringRes.toast_dec,
            StringRes.toast_ra
        )
        TimeTextBinder.bindDirection(
            rootView!!,
            IdRes.star,
            { azimuthOf() },
            { elevationOf() })
    }

    /**
     * Passes the title and the Stars result type ordinal. The pick comes back through the
     * activity's onActivityResult with request code 1015, so that code must match where the result
     * is handled.
     */
    private fun openStarsList(view: View) {
        val intent = Intent(activity, StarsListActivity::class.java)
        intent.putExtra("EXTRA_TITLE", activity.getString(StringRes.title_star))
        intent.putExtra("EXTRA_RESULT_TYPE", ResultType.Stars.ordinal)
        activity.startActivityForResult(intent, 1015)
    }

    /**
     * Reads whatever label refresh last wrote into the star view and hands it to
     * LabelProvider.buildStringVariants.
     */
    private fun lookupStarName(view: View) =
        LabelProvider.buildStringVariants(activity, (view as TextView).text.toString())

    /**
     * The focal-length view gets showCameraPicker as its tap handler through bindCameraSettings.
     * The shutter view only shows an explanatory toast and opens no picker.
     */
    private fun bindStarCameraSettings() {
        val apertureView = rootView!!.findViewById<View>(IdRes.text_startrail_aperture)
        val shutterView = rootView!!.findViewById<View>(IdRes.text_startrail_shutter_speed)

        rootView!!.findViewById<View>(IdRes.text_startrail).setOnClickListener { onStarTrailClick(it) }
        bindCameraSettings({ showCameraPicker(it) }, apertureView)
        shutterView.setOnClickListener { onShutterSpeedClick(it) }
        rootView!!.findViewById<View>(IdRes.toggle_trails)
            .setOnClickListener(ListenerFactory.clickListener { onStarTrailToggle(it) })
    }

    /**
     * The time zone ID is read once here. The start and end handlers capture it and pass it to
     * clampToRange when a picked time is applied.
     */
    private fun bindStarDateTimeControls() {
        val selectedTimeZoneId = TimeUtils.timeZoneID

        bindStartTimeControls(selectedTimeZoneId)
        bindEndTimeControls(selectedTimeZoneId)
        bindDurationControl()
    }

    private fun bindStartTimeControls(selectedTimeZoneId: String?) {
        val startTimeView = rootView!!.findViewById<View>(IdRes.text_start_time)

        startTimeView.setOnLongClickListener(ListenerFactory.longClickListener { onStartTimeLongClick(it) })
        startTimeView.setOnClickListener(ListenerFactory.clickListener { showStartTimePicker(selectedTimeZoneId, it) })
    }

    private fun bindEndTimeControls(selectedTimeZoneId: String?) {
        val endTimeView = rootView!!.findViewById<View>(IdRes.text_end_time)

        endTimeView.setOnLongClickListener(ListenerFactory.longClickListener { onEndTimeLongClick(it) })
        endTimeView.setOnClickListener(ListenerFactory.clickListener { showEndTimePicker(selectedTimeZoneId, it) })
    }

    private fun bindDurationControl() {
        rootView!!.findViewById<View>(IdRes.text_duration).setOnClickListener { showDurationPicker(it) }
    }

    /**
     * Focal length gets the tap action passed in plus a long-press slider. Aperture gets a picker
     * on tap and a slider on long press, and returns the slider helper's Boolean so Android knows
     * whether the long press was consumed.
     */
    private fun bindCameraSettings(
        onFocalLengthClick: (View) -> Unit,
        apertureView: View
    ) {
        val focalLengthView = rootView!!.findViewById<View>(IdRes.text_focal_length)

        focalLengthView.setOnClickListener { onFocalLengthClick(it) }
        focalLengthView.setOnLongClickListener(ListenerFactory.longClickListener { onFocalLengthLongClick(it) })
        apertureView.setOnClickListener { onApertureClick(it) }
        apertureView.setOnLongClickListener { onApertureLongClick(it) }
    }

    private fun showCameraPicker(view: View) {
        CameraSettingsDialogs.showFocalLengthPicker(activity, 2)
    }

    private fun onFocalLengthLongClick(view: View): Boolean {
        return CameraSettingsDialogs.showFocalLengthSlider(activity)
    }

    private fun onApertureClick(view: View) {
        CameraSettingsDialogs.showAperturePicker(activity)
    }

    private fun onApertureLongClick(view: View): Boolean {
        return CameraSettingsDialogs.showApertureSlider(activity)
    }

    /**
     * Fills the toast_avoid_star_trail template with two values. The first is
     * AppSettings.durationSeconds() formatted by formatFocalLength. The second is
     * ExposureSettings.shutterSeconds() times 1000, the same figure refresh shows after "< " in
     * the shutter view.
     */
    private fun onShutterSpeedClick(view: View) {
        val message = StringFormatter.format(
            activity.getString(StringRes.toast_avoid_star_trail),
            StringUtils.formatFocalLength(AppSettings.durationSeconds()),
            StringUtils.formatDecimal(ExposureSettings.shutterSeconds() * 1000)
        )
        ToastHelper.show(activity, view, message)
    }

    /**
     * Behaviour depends on the mode. In star-trail mode it only reports: a toast saying the night
     * is unsuitable when rangeStart is null, otherwise the duration and trail length. Outside
     * star-trail mode it opens the rule chooser.
     */
    private fun onStarTrailClick(view: View) {
        if (StarsState.isStarTrail()) {
            if (StarsState.rangeStart() == null) {
                ToastHelper.show(activity, view, activity.getString(StringRes.toast_star_not_good))
            } else {
                ToastHelper.show(
                    activity,
                    view,
                    StringFormatter.format(
                        activity.getString(StringRes.toast_star_trail_angle),
                        StringUtils.formatDecimal(StarsState.duration()),
                        StringUtils.formatTrail(StarsState.trailLength(), 1)
                    )
                )
            }
        } else {
            // Rule labels come from the avoid_star_trail array and limits from
            // StarTrailRule.values() in ordinal order. The array must therefore list rules in enum
            // order so that row i matches rule i.
            val rules = activity.resources.getStringArray(ArrayRes.avoid_star_trail)
            // Each limit is ruleLimit times 1000 after "< "; for example, a limit of 0.025 becomes
            // 25.0 before formatDecimal.
            val values = StarTrailRule.values().map {
                "< " + StringUtils.formatDecimal(1000.0 * StarsState.ruleLimit(it))
            }
            // The title is the label_colon template filled with the focal-length label, followed
            // by the formatted AppSettings.durationSeconds() value.
            val title = StringFormatter.format(
                activity.getString(StringRes.label_colon),
                activity.getString(StringRes.label_focal_length),
            ) + StringUtils.formatFocalLength(AppSettings.durationSeconds())

            // The chooser returns the row index, which is used directly as a StarTrailRule
            // ordinal. The extra button opens camera settings through openSettings.
            DialogHelper.showChoiceDialog(activity, rules, values.toTypedArray(), title,
                LayoutRes.row_two_lines_center_desc_second,
                { selectedRule ->
                    if (selectedRule == StarTrailRule.CoC.ordinal) {
                        val hintsPreferences = activity.preferences()
                        DialogHelper.showHintDialog(
                            activity,
                            hintsPreferences,
                            activity.resources.getStringArray(ArrayRes.avoid_star_trail)[StarTrailRule.CoC.ordinal],
                            activity.resources.getString(StringRes.hint_coc_rule),
                            "hintsCoC",
                            { dialog, which ->
                                activity.runInEphemerisSession {
                                    // selectedRule is captured from the chooser, so the callback
                                    // sets the rule that was picked even if it runs later.
                                    StarsState.setRule(StarTrailRule.values()[selectedRule])
                                    MainActivity.shared.current()!!.getTimeControl().updateUi()
                                }
                            }
                        )
                    } else if (selectedRule == StarTrailRule.NPF.ordinal) {
                        val hintsPreferences = activity.preferences()
                        DialogHelper.showHintDialog(
                            activity,
                            hintsPreferences,
                            activity.resources.getStringArray(ArrayRes.avoid_star_trail)[StarTrailRule.NPF.ordinal],
                            activity.resources.getString(StringRes.hint_npf_rule),
                            "hintsNPF",
                            { dialog, which ->
                                activity.runInEphemerisSession {
                                    StarsState.setRule(StarTrailRule.values()[selectedRule])
                                    MainActivity.shared.current()!!.getTimeControl().updateUi()
                                }
                            }
                        )
                    } else {
                        StarsState.setRule(StarTrailRule.values()[selectedRule])
                        MainActivity.shared.current()!!.getTimeControl().updateUi()
                    }
                }, StringRes.menu_settings_camera,
                { openSettings() }, StringRes.action_cancel)
        }
    }

    /**
     * Opens PrefActivity with the Category extra 8 and request code 1003, both passed through as
     * they stand.
     */
    private fun openSettings() {
        val intent = Intent(activity, PrefActivity::class.java)
        intent.putExtra("Category", 8)
        activity.startActivityForResult(intent, 1003)
    }

    /**
     * The mode is flipped first so the toast and the later updateUi see the new value: turning
     * star-trail mode on shows toast_toggle_star_trail_mode, and turning it off shows the avoid
     * message. Animation is cancelled and the stars, foreground and scale layers are invalidated
     * before updateUi.
     */
    private fun onStarTrailToggle(view: View): Boolean {
        activity.runInEphemerisSession {
            StarsState.setStarTrail(!StarsState.isStarTrail())
            ToastHelper.show(
                activity,
                view,
                activity.getString(if (StarsState.isStarTrail()) StringRes.toast_toggle_star_trail_mode else StringRes.toast_toggle_avoid_star_trail_mode)
            )

            activity.cancelAnimation()
            activity.invalidateLayers(
                IdRes.layer_stars,
                IdRes.layer_foreground,
                IdRes.layer_scale
            )
            MainActivity.shared.current()!!.getTimeControl().updateUi()
        }

        return true
    }

    /**
     * Returns false without opening anything while the clock is locked. Otherwise the picker opens
     * on the explicit start, or on rangeStart in auto mode; if both are null the !! throws.
     * partsOf splits that instant into three parts in the current zone, and these seed the picker.
     */
    private fun showStartTimePicker(selectedTimeZoneId: String?, view: View): Boolean {
        if (activity.checkClockLocked()) return false

        val date = StarsState.startTime() ?: StarsState.rangeStart()
        val caldate = DateRangeChecker.partsOf(date!!, TimeUtils.timeZoneID)

        activity.let {
            TimePickerHelper.showTimePicker(
                it,
                it.getString(StringRes.title_choose_start_exposure_time),
                caldate.first, caldate.second, caldate.third,
                { time -> applyStartTime(selectedTimeZoneId, time) },
                it.getString(StringRes.text_auto),
                {
                    // The Auto button clears the explicit start, so the panel falls back to
                    // rangeStart, and shows toast_earliest_time.
                    activity.runInEphemerisSession {
                        StarsState.setStartTime(null)
                        ToastHelper.show(
                            activity,
                            view,
                            activity.getString(StringRes.toast_earliest_time)
                        )
                        MainActivity.shared.current()!!.getTimeControl().updateUi()
                    }
                }
            )
        }

        return true
    }

    /**
     * Does nothing unless both range ends are known. A null start is first seeded with rangeStart
     * so buildTime has a date to put the picked time on. A two-entry picker result gets second 0,
     * so [21, 30] becomes 21:30:00. The result is clamped against the end (or rangeEnd) and then
     * shifted by one day, 86,400,000 ms, when needed.
     */
    private fun applyStartTime(selectedTimeZoneId: String?, time: Array<Int>) {
        activity.runInEphemerisSession {
            if (StarsState.rangeStart() != null && StarsState.rangeEnd() != null) {
                if (StarsState.startTime() == null) StarsState.setStartTime(StarsState.rangeStart()!!)
                val second = if (time.size == 3) time[2] else 0
                StarsState.setStartTime(
                    DateRangeChecker.buildTime(
                        StarsState.startTime()!!,
                        time[0],
                        time[1],
                        second,
                        TimeUtils.timeZoneID
                    )
                )
                val end = StarsState.endTime() ?: StarsState.rangeEnd()
                if (end != null) {
                    StarsState.setStartTime(
                        DateRangeChecker.clampToRange(
                            StarsState.startTime()!!,
                            end,
                            selectedTimeZoneId!!,
                        )
                    )

                    // keep the start within the day before the end
                    if (StarsState.startTime()!! > end) {
                        // Example: end at 01:00 and picked start at 23:00 on the same date. The
                        // start is after the end, so it moves to 23:00 on the previous day, two
                        // hours before the end.
                        StarsState.setStartTime(StarsState.startTime()!! - 24 * 60 * 60 * 1000L)
                    } else if (end - StarsState.startTime()!! > 24 * 60 * 60 * 1000L) {
                        // Example: end at 01:00 on day 2 and start at 22:00 on day 0 are 27 hours
                        // apart. The start moves to 22:00 on day 1, three hours before the end.
                        StarsState.setStartTime(StarsState.startTime()!! + 24 * 60 * 60 * 1000L)
                    }
                }

                MainActivity.shared.current()!!.getTimeControl().updateUi()
            }
        }
    }

    /**
     * Does nothing while the clock is locked. Otherwise it cancels animation, passes the current
     * start (explicit or rangeStart) to activity.refreshElevationQuota, invalidates TimeUtils and
     * updates the time control. The !! throws if both start values are null.
     */
    private fun onStartTimeLongClick(@Suppress("UNUSED_PARAMETER") view: View): Boolean {
        if (activity.checkClockLocked()) return false
        val date = StarsState.startTime() ?: StarsState.rangeStart()
        activity.cancelAnimation()
        activity.refreshElevationQuota(date!!)
        TimeUtils.invalidate()

        MainActivity.shared.current()!!.getTimeControl().updateUi()

        return true
    }

    /**
     * Mirrors showStartTimePicker for the end: the picker is seeded from endTime or rangeEnd, and
     * Auto clears endTime so rangeEnd is used, with toast_latest_time.
     */
    private fun showEndTimePicker(selectedTimeZoneId: String?, view: View): Boolean {
        if (activity.checkClockLocked()) return false

        val date = StarsState.endTime() ?: StarsState.rangeEnd()
        val caldate = DateRangeChecker.partsOf(date!!, TimeUtils.timeZoneID)

        activity.let {
            TimePickerHelper.showTimePicker(
                it,
                it.getString(StringRes.title_choose_end_exposure_time),
                caldate.first, caldate.second, caldate.third,
                { time -> applyEndTime(selectedTimeZoneId, time) },
                it.getString(StringRes.text_auto),
                {
                    activity.runInEphemerisSession {
                        StarsState.setEndTime(null)
                        ToastHelper.show(activity, view, activity.getString(StringRes.toast_latest_time))
                        MainActivity.shared.current()!!.getTimeControl().updateUi()
                    }
                }
            )
        }

        return true
    }

    /**
     * Mirrors applyStartTime. A null end is seeded from rangeEnd, the picked time is applied to
     * that date, and the result is clamped against the start (or rangeStart). It is then shifted
     * by one day, when needed, so it falls within the day after the start.
     */
    private fun applyEndTime(selectedTimeZoneId: String?, time: Array<Int>) {
        activity.runInEphemerisSession {
            if (StarsState.rangeStart() != null && StarsState.rangeEnd() != null) {
                if (StarsState.endTime() == null) StarsState.setEndTime(StarsState.rangeEnd()!!)
                val second = if (time.size == 3) time[2] else 0
                StarsState.setEndTime(
                    DateRangeChecker.buildTime(
                        StarsState.endTime()!!,
                        time[0],
                        time[1],
                        second,
                        TimeUtils.timeZoneID
                    )
                )
                val start = StarsState.startTime() ?: StarsState.rangeStart()
                if (start != null) {
                    StarsState.setEndTime(
                        DateRangeChecker.clampToRange(
                            StarsState.endTime()!!,
                            start,
                            selectedTimeZoneId!!
                        )
                    )

                    // keep the end within the day after the start
                    if (StarsState.endTime()!! < start) {
                        // Example: start at 23:00 and picked end at 01:00 on the same date. The
                        // end is before the start, so it moves to 01:00 the next day, two hours
                        // after the start.
                        StarsState.setEndTime(StarsState.endTime()!! + 24 * 60 * 60 * 1000L)
                    } else if (StarsState.endTime()!! - start > 24 * 60 * 60 * 1000L) {
                        // Example: start at 22:00 on day 0 and end at 23:00 on day 1 are 25 hours
                        // apart. The end moves back to 23:00 on day 0, one hour after the start.
                        StarsState.setEndTime(StarsState.endTime()!! - 24 * 60 * 60 * 1000L)
                    }
                }

                MainActivity.shared.current()!!.getTimeControl().updateUi()
            }
        }
    }

    /**
     * Mirrors onStartTimeLongClick for the end, using endTime or rangeEnd.
     */
    private fun onEndTimeLongClick(@Suppress("UNUSED_PARAMETER") view: View): Boolean {
        if (activity.checkClockLocked()) return false

        val date = StarsState.endTime() ?: StarsState.rangeEnd()
        activity.cancelAnimation()
        activity.refreshElevationQuota(date!!)
        TimeUtils.invalidate()

        MainActivity.shared.current()!!.getTimeControl().updateUi()

        return true
    }

    /**
     * The picked row index goes to applyDuration. Auto clears both explicit times, so the range
     * ends are used for both.
     */
    private fun showDurationPicker(@Suppress("UNUSED_PARAMETER") view: View) {
        activity.let {
            DialogHelper.showRangeDialog(
                it, ArrayRes.range_times, StringRes.title_choose_exposure_time,
                { duration -> applyDuration(duration) },
                StringRes.action_cancel, {},
                StringRes.text_auto,
                {
                    StarsState.setStartTime(null)
                    StarsState.setEndTime(null)
                    MainActivity.shared.current()!!.getTimeControl().updateUi()
                }, -1, null)
        }
    }

    /**
     * Sets only the end: it becomes the start (or rangeStart) plus exposureSteps[duration] seconds
     * converted to milliseconds. For example, index 9 gives 120.0, so the end is 120,000 ms after
     * the start. An index outside 0 to 16, or a missing range end, leaves everything unchanged.
     */
    private fun applyDuration(duration: Int) {
        activity.runInEphemerisSession {
            if (StarsState.rangeStart() != null && StarsState.rangeEnd() != null && duration >= 0 && duration < exposureSteps.size) {
                // Resetting the end to the start first makes the next line add the step to the
                // start, not to any previous end.
                StarsState.setEndTime((StarsState.startTime() ?: StarsState.rangeStart())!!)
                StarsState.setEndTime(StarsState.endTime()!! + exposureSteps[duration].toInt() * 1000L)
                MainActivity.shared.current()!!.getTimeControl().updateUi()
            }
        }
    }

    private fun azimuthOf() = StarsState.azimuth()

    private fun elevationOf() = StarsState.elevation()

    /**
     * Does nothing before bindView. The first half writes StarsState: an explicit start is clamped
     * against the end (explicit or rangeEnd) and stepped back a day at a time until it is not
     * after it. An explicit end is then clamped against that corrected start and stepped forward
     * until it is not before it. The second half formats the views from the results.
     */
    fun refresh() {
        val root = rootView ?: return

        val startTrail = root.findViewById<TextView>(IdRes.text_startrail)
        val toggleTrails = root.findViewById<View>(IdRes.toggle_trails)
        startTrail.isSelected = StarsState.isStarTrail()
        toggleTrails.isSelected = StarsState.isStarTrail()
        // now feeds the time labels. nowDay, the current calendar's time, is used only for the
        // same-day checks.
        val now = TimeUtils.nowMillis()
        val nowDay = TimeUtils.nowCalendar().timeInMillis
        var startRange = StarsState.startTime() ?: StarsState.rangeStart()
        var endRange = StarsState.endTime() ?: StarsState.rangeEnd()
        val timeZoneId = TimeUtils.timeZoneID

        // Skipped when no explicit start is set or no end exists at all, so an auto-mode start is
        // never rewritten.
        if (StarsState.startTime() != null && endRange != null) {
            StarsState.setStartTime(
                DateRangeChecker.clampToRange(
                    StarsState.startTime()!!,
                    endRange,
                    timeZoneId!!
                )
            )

            // the start may not lie after the end
            while (StarsState.startTime()!! > endRange) {
                StarsState.setStartTime(StarsState.startTime()!! - 24 * 60 * 60 * 1000L)
            }

            // The end check below uses this corrected start.
            startRange = StarsState.startTime()
        }

        if (StarsState.endTime() != null && startRange != null) {
            StarsState.setEndTime(
                DateRangeChecker.clampToRange(
                    StarsState.endTime()!!,
                    startRange,
                    timeZoneId!!
                )
            )

            // the end may not lie before the start
            while (StarsState.endTime()!! < startRange) {
                StarsState.setEndTime(StarsState.endTime()!! + 24 * 60 * 60 * 1000L)
            }

            endRange = StarsState.endTime()
        }

        val parser = TimeControl

        // Labels for explicit times go through formatLabel, so they read differently from the auto
        // fallback, and the view is marked selected only for an explicit time.
        if (startRange != null) {
            val startTimeDayView = root.findViewById<TextView>(IdRes.text_start_time_day)
            var label = TimeTextBinder.formatTime(
                now, startRange, startTimeDayView
            )
            val isToday = DateRangeChecker.isSameDay(startRange, nowDay)

            if (StarsState.startTime() != null) {
                label = parser.formatLabel(label)
            }

            parser.bindTime(
                root,
                IdRes.text_start_time,
                label,
                isToday,
                true
            )
            root.findViewById<TextView>(IdRes.text_start_time)
                .isSelected = StarsState.startTime() != null
        }

        if (endRange != null) {
            val endTimeDayView = root.findViewById<TextView>(IdRes.text_end_time_day)
            var label = TimeTextBinder.formatTime(now, endRange, endTimeDayView)
            val isToday = DateRangeChecker.isSameDay(endRange, nowDay)

            if (StarsState.endTime() != null) label = parser.formatLabel(label)

            parser.bindTime(
                root,
                IdRes.text_end_time,
                label,
                isToday,
                true
            )
            root.findViewById<TextView>(IdRes.text_end_time).isSelected =
                StarsState.endTime() != null
        }

        // Without a selected event, the name, coordinate and detail views keep their last text.
        val e = StarsState.selectedEvent()

        if (e != null) {
            if (e is Nebula) {
                TextViewHelper.setText(
                    root, IdRes.star, NebulaFormatter.format(PlanItApp.resourceProvider, e)
                )
            } else {
                // A positive nameRes gives the localised string. Otherwise a null or blank
                // designation falls back to "HIP " plus the HIP number, and any other designation
                // is trimmed, so " Vega " shows as "Vega".
                val name = if (e.nameRes() > 0) {
                    activity.resources.getString(e.nameRes())
                } else if (e.designation().isNullOrBlank()) "HIP ${e.hipNumber()}" else e.designation()!!.trim()
                TextViewHelper.setText(root, IdRes.star, name)
            }

            val description = AngleFormatter.describe(e)
            TextViewHelper.setDescription(root, IdRes.star, description)

            // Azimuth, elevation, height and tilt are read from StarsState, not from the event.
            TextViewHelper.setText(root, IdRes.star_azimuth, StringUtils.formatAzimuth(StarsState.azimuth()))
            TextViewHelper.setText(
                root,
                IdRes.star_elevation,
                StringUtils.formatElevation(StarsState.elevation())
            )
            TextViewHelper.setText(root, IdRes.hint_star_height, StringUtils.formatHeight(StarsState.starHeight()))
            TextViewHelper.setText(root, IdRes.hint_star_tilt, StringUtils.formatTilt(StarsState.starTilt()))

            val starDetailsView = root.findViewById<TextView>(IdRes.hint_star_details)

            // The details row appears only for a MarkerTool with a non-null elongation, filled
            // through the concat_colon template with the formatted elongation and its label.
            // Otherwise it is set to GONE so it takes no space.
            if (e is MarkerTool && StarsState.elongation() != null) {
                TextViewHelper.setText(
                    root,
                    IdRes.hint_star_details,
                    MessageFormat.format(
                        activity.getString(StringRes.concat_colon),
                        StringUtils.formatElongation(StarsState.elongation()!!),
                        activity.getString(StringRes.label_elongation)
                    )
                )
                starDetailsView.visibility = View.VISIBLE
            } else {
                starDetailsView.visibility = View.GONE
            }

            // the star name gets the width left beside the coordinates and the toggle
            val textStar = root.findViewById<View>(IdRes.star) as FixTextView
            // View widths are zero until layout, so this limit uses the sizes from the last layout
            // pass. Example: a root of 1080 px, with elevation 200, azimuth 200 and toggle 120,
            // leaves 560 px, from which the pixel value of 18 dp is subtracted.
            val remain =
                root.width - root.findViewById<View>(IdRes.star_elevation).width - root.findViewById<View>(
                    IdRes.star_azimuth
                ).width - toggleTrails.width
            textStar.maxWidth = remain - MarkerPictureManager.dpToPx(activity, 18.0f)
        }

        // The range, time, duration and hint rows are shown only in star-trail mode with both
        // range ends known.
        val showEphemerisRows = StarsState.isStarTrail() && StarsState.rangeStart() != null && StarsState.rangeEnd() != null
        TextViewHelper.setVisibility(root, IdRes.text_range, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_startrail_hint, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_start_time, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_end_time, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_start_time_hint, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_end_time_hint, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_duration, showEphemerisRows)
        TextViewHelper.setVisibility(root, IdRes.text_duration_hint, showEphemerisRows)

        // The day views are not in the list above; this only hides them when the time rows are
        // hidden.
        if (!showEphemerisRows) {
            TextViewHelper.setVisibility(root, IdRes.text_start_time_day, false)
            TextViewHelper.setVisibility(root, IdRes.text_end_time_day, false)
        }

        // Outside star-trail mode, focal length and the shutter limit are shown, and the aperture
        // only for the NPF rule, matching the branch below that fills it.
        TextViewHelper.setVisibility(root, IdRes.text_focal_length, !StarsState.isStarTrail())
        TextViewHelper.setVisibility(root, IdRes.text_startrail_shutter_speed, !StarsState.isStarTrail())
        TextViewHelper.setVisibility(
            root,
            IdRes.text_startrail_aperture,
            !StarsState.isStarTrail() && StarsState.rule() == StarTrailRule.NPF
        )

        // The trail value uses the read-only colour. Without both range ends it shows
        // text_not_good_night instead of a length.
        if (StarsState.isStarTrail()) {
            TextViewHelper.setTextWithColor(
                root, IdRes.text_startrail,
                if (StarsState.rangeStart() != null && StarsState.rangeEnd() != null) StringUtils.formatTrail(
                    StarsState.trailLength(),
                    1
                ) else activity.getString(StringRes.text_not_good_night),
                ColorHelper.resolve(root.context, ColorRes.readonly_value)
            )

            TextViewHelper.setText(root, IdRes.text_duration, StringUtils.formatDecimal(StarsState.duration()))
        } else {
            // Indexes the rule label array by the rule's ordinal, relying on the same array order
            // as the chooser in onStarTrailClick.
            val rule = activity.resources.getStringArray(ArrayRes.avoid_star_trail)[StarsState.rule().ordinal]
            TextViewHelper.setTextWithColor(
                root, IdRes.text_startrail,
                rule + parser.suffix(),
                ColorHelper.resolve(root.context, ColorRes.editable_value)
            )
            // Shows the shutter limit as "< " followed by shutterSeconds times 1000, the same
            // figure used in the shutter toast.
            TextViewHelper.setText(
                root,
                IdRes.text_startrail_shutter_speed,
                TextUtils.concat(
                    "< ",
                    StringUtils.formatDecimal(ExposureSettings.shutterSeconds() * 1000)
                )
            )

            if (StarsState.rule() == StarTrailRule.NPF) {
                val binding = root.findViewById<View>(IdRes.text_startrail_aperture)
                val unknown = activity.getString(StringRes.text_unknown_value)
                val text: CharSequence
                val error: Boolean

                // An aperture outside 1.0 to maxAperture, other than the unknown value -1.0, is shown
                // in the error colour as the bound it breaks, such as "< max" or "> 1.0". The icon is
                // drawn for that bound, not for the stored value.
                if (AppSettings.aperture() > ElevationSamples.getMaxAperture()) {
                    // Example: with a maximum of 22 and a stored aperture of 32, the view shows "<
                    // " and the formatted 22.0 in the error colour.
                    error = true
                    text = TextUtils.concat(
                        "< ", StringUtils.formatAperture(
                            ElevationSamples.getMaxAperture().toDouble()
                        )
                    )
                    (binding as TextView).setCompoundDrawablesWithIntrinsicBounds(
                        parser.drawableFor(ElevationSamples.getMaxAperture().toDouble()), null, null, null
                    )
                } else if (AppSettings.aperture() < 1.0 && AppSettings.aperture() != -1.0) {
                    // Example: a stored 0.8 shows "> " and the formatted 1.0. The value -1.0 is
                    // excluded here because the else branch treats it as unknown.
                    error = true
                    text = TextUtils.concat("> ", StringUtils.formatAperture(1.0))
                    (binding as TextView).setCompoundDrawablesWithIntrinsicBounds(
                        parser.drawableFor(1.0), null, null, null
                    )
                } else {
                    error = false
                    // -1.0 shows text_unknown_value, but the drawable is still looked up with
                    // -1.0.
                    text = if (AppSettings.aperture() == -1.0) unknown else StringUtils.formatAperture(
                        AppSettings.aperture()
                    )
                    (binding as TextView).setCompoundDrawablesWithIntrinsicBounds(
                        parser.drawableFor(AppSettings.aperture()), null, null, null
                    )
                }

                (binding as TextView).setTextColor(
                    if (error) {
                        ColorHelper.resolve(root.context, ColorRes.error_value)
                    } else {
                        ColorHelper.resolve(root.context, ColorRes.editable_value)
                    }
                )
                // setSelected(true) is applied in every NPF case, whether or not the value is in
                // error.
                binding.setText(text)
                binding.setSelected(true)
            }

            // The focal-length row is filled from AppSettings.durationSeconds(), the same value
            // the shutter toast and the rule chooser title use.
            TextViewHelper.setText(
                root,
                IdRes.text_focal_length,
                StringUtils.formatFocalLength(AppSettings.durationSeconds())
            )
        }
    }

    companion object {
        /**
         * Exposure lengths in seconds, indexed by the duration dialog row. applyDuration
         * multiplies them by 1000 to get milliseconds, and its bounds check uses the array size of
         * 17.
         */
        private val exposureSteps = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 120.0, 300.0, 600.0, 1200.0, 1800.0, 3600.0, 7200.0, 18000.0)
    }
}
