/*
 * Builds and drives the ephemeris sequence panel on top of the shared SequenceState and the
 * TimeUtils clock. bindViews must run first. It stores the activity, inflates the layout, wires
 * every click handler, and clears a stale selection. refreshViews repaints the panel from
 * SequenceState in one of two layouts: the finder-mode row, or the normal row with duration,
 * shots, start and end time. The handlers edit the object type, duration, interval, start, end and
 * selected index, mostly inside activity.runInEphemerisSession, and then call timeControl.refresh.
 * An index of -1 means no result is selected.
 */
package app.ephemeris

import app.time.ColorHelper
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.TextViewHelper
import app.time.ToastHelper

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.TimePickerHelper
import com.dorvodor.photographertools.common.controls.TouchFeedbackListener
import com.dorvodor.photographertools.common.list.ResultListActivity

import ephemeris.SunMoonData

import time.TimeUtils

import astro.ResultKeys

import app.time.DateRangeChecker

import text.StringFormatter

import java.text.MessageFormat
import java.util.Arrays
import java.util.TimeZone

class SequenceEditor {
    /**
     * This is set only by bindViews. Nearly every method dereferences it with !!, so calling them
     * before bindViews throws.
     */
    internal var activity: MainActivity? = null
        private set

    /**
     * This stays null until bindViews succeeds. updateViews and refreshViews do nothing while it
     * is null.
     */
    var rootView: View? = null
        private set

    companion object {
        /**
         * Fills the label at navArrowId and sets the visibility and enabled state of the prev and
         * next buttons for a result list. total is the shot count, and index is the selected entry
         * or -1.
         */
        fun bindNavigation(view: View, navArrowId: Int, prevId: Int, nextId: Int, total: Int, list: List<Map<String, Any>>?, index: Int) {
            val arrowView = view.findViewById<TextView>(navArrowId)
            // An index at or past the end counts as no selection. For example, index 5 on a
            // 5-entry list becomes -1.
            val safeIdx = if (list == null || index >= list.size) -1 else index
            if (list != null && list.isNotEmpty() && safeIdx >= 0 && safeIdx < list.size) {
                // With a valid selection, the clock display shows that entry's time, which is
                // stored as epoch millis under timeKey.
                val millis = list[safeIdx][ResultKeys.timeKey] as Long
                TimeUtils.showTime(millis)
            }
            // With a null list nothing below runs, so the label and both buttons keep their
            // previous state.
            if (list != null) {
                val hasShots = total > 0
                val visibility = if (hasShots) View.VISIBLE else View.GONE
                arrowView.visibility = View.VISIBLE
                // With no shots, the label shows durationLabel in the error color, and the arrows
                // are hidden.
                if (!hasShots) {
                    arrowView.text = EphemerisFragment.viewBinder.durationLabel(
                        MainActivity.shared.current(), total
                    )
                    arrowView.setTextColor(ColorHelper.getColor(MainActivity.shared.current(), ColorRes.error_value))
                } else {
                    if (safeIdx != -1) {
                        // The position is 1-based. Entry 0 of 12 fills the text_out_of pattern
                        // with 1 and 12.
                        arrowView.text = StringFormatter.format(
                            MainActivity.shared.current().getString(StringRes.text_out_of),
                            StringUtils.formatNumber(safeIdx + 1),
                            StringUtils.formatNumber(total)
                        )
                    } else {
                        arrowView.text = EphemerisFragment.viewBinder.shotsLabel(
                            MainActivity.shared.current(), total
                        )
                    }
                    arrowView.setTextColor(ColorHelper.getColor(MainActivity.shared.current(), ColorRes.readonly_value))
                }
                view.findViewById<View>(prevId).visibility = visibility
                // Examples with total 3: index 0 disables prev and enables next, index 2 does the
                // reverse, and -1 enables both.
                view.findViewById<View>(prevId).isEnabled = total >= 1 && (safeIdx > 0 || safeIdx == -1)
                view.findViewById<View>(nextId).visibility = visibility
                view.findViewById<View>(nextId).isEnabled = total >= 1 && (safeIdx < total - 1 || safeIdx == -1)
            }
        }
    }

    /**
     * Must be called before any other method here. A null activity throws at the !! below.
     */
    fun bindViews(activity: MainActivity?) {
        this.activity = activity
        val view = activity!!.layoutInflater.inflate(LayoutRes.ephemeris_sequence, null)
        rootView = view
        // If inflation yields null, no listeners are attached, but rootView is already stored.
        if (view == null) return

        val objectView = view.findViewById<View>(IdRes.sequence_object)
        // objectView is also captured by the shots listener, which uses its text as the title of
        // the result list.
        objectView.setOnClickListener { _: View -> onSequenceObjectClicked() }
        view.findViewById<View>(IdRes.sequence_duration).setOnClickListener { _: View -> onDurationClicked() }
        view.findViewById<View>(IdRes.sequence_interval).setOnClickListener { _: View -> onIntervalClicked() }

        val tvStartTime = view.findViewById<TextView>(IdRes.text_start_time)
        val tvEndTime = view.findViewById<TextView>(IdRes.text_end_time)
        val startTimeLongClick = { _: View? -> onStartTimeLongClicked() }
        val startTimeClick = { _: View? -> onStartTimeClicked() }
        tvStartTime.setOnLongClickListener(ListenerFactory.longClickListener(startTimeLongClick))
        tvStartTime.setOnClickListener(ListenerFactory.clickListener { startTimeClick(it) })

        val setStartTimeCallback = { clicked: View? -> onSetStartTimeNow(clicked) }
        // A long press sets the start to the current time straight away. A short press first
        // offers a list of choices.
        view.findViewById<View>(IdRes.start_time_choices).setOnLongClickListener { clicked: View -> onStartChoicesLongClick(setStartTimeCallback, clicked) }
        view.findViewById<View>(IdRes.start_time_choices).setOnClickListener { clicked: View -> onStartTimeChoicesClicked(setStartTimeCallback, clicked) }

        val endTimeLongClick = { _: View? -> onEndTimeLongClicked() }
        val endTimeClick = { _: View? -> onEndTimeClicked() }
        tvEndTime.setOnLongClickListener(ListenerFactory.longClickListener(endTimeLongClick))
        tvEndTime.setOnClickListener(ListenerFactory.clickListener { endTimeClick(it) })

        val setEndTimeCallback = { clicked: View? -> onSetEndTimeNow(clicked) }
        view.findViewById<View>(IdRes.end_time_choices).setOnLongClickListener { clicked: View -> onEndChoicesLongClick(setEndTimeCallback, clicked) }
        view.findViewById<View>(IdRes.end_time_choices).setOnClickListener { clicked: View -> onEndTimeChoicesClicked(setEndTimeCallback, clicked) }

        val prevListener = View.OnClickListener { _: View -> onPreviousClicked() }
        // The finder row and the normal row share one prev listener and one next listener, so both
        // rows step through the same SequenceState list.
        view.findViewById<View>(IdRes.row2).findViewById<View>(IdRes.previous).setOnClickListener(prevListener)
        view.findViewById<View>(IdRes.row_finder_results).findViewById<View>(IdRes.previous).setOnClickListener(prevListener)

        val nextListener = View.OnClickListener { _: View -> onNextClicked() }
        view.findViewById<View>(IdRes.row2).findViewById<View>(IdRes.next).setOnClickListener(nextListener)
        view.findViewById<View>(IdRes.row_finder_results).findViewById<View>(IdRes.next).setOnClickListener(nextListener)

        view.findViewById<View>(IdRes.row2).findViewById<View>(IdRes.previous).setOnTouchListener(TouchFeedbackListener())
        view.findViewById<View>(IdRes.row2).findViewById<View>(IdRes.next).setOnTouchListener(TouchFeedbackListener())
        view.findViewById<View>(IdRes.row_finder_results).findViewById<View>(IdRes.previous).setOnTouchListener(TouchFeedbackListener())
        view.findViewById<View>(IdRes.row_finder_results).findViewById<View>(IdRes.next).setOnTouchListener(TouchFeedbackListener())

        // Both the shots label and the finder page label open the full result list.
        val shotsListener = View.OnClickListener { _: View -> onShotsClicked(objectView) }
        view.findViewById<View>(IdRes.row2).findViewById<View>(IdRes.sequence_shots).setOnClickListener(shotsListener)
        view.findViewById<View>(IdRes.row_finder_results).findViewById<View>(IdRes.text_pages).setOnClickListener(shotsListener)

        // The zone id is read once here. The sequence-time handlers keep this value until
        // bindViews runs again, even if TimeUtils.timeZoneID changes.
        val timeZoneId = TimeUtils.timeZoneID
        val sequenceTimeLongClick = { _: View? -> onSequenceTimeLongClicked(timeZoneId) }
        val sequenceTimeClick = { _: View? -> onStartSequenceTimeClicked(timeZoneId) }
        view.findViewById<View>(IdRes.sequence_time).setOnLongClickListener(ListenerFactory.longClickListener(sequenceTimeLongClick))
        view.findViewById<View>(IdRes.sequence_time).setOnClickListener(ListenerFactory.clickListener { sequenceTimeClick(it) })

        // The date range is bound before updateViews, which may reset the index.
        val viewBinder = EphemerisFragment.viewBinder
        viewBinder.bindDateRange(view, IdRes.text_start_date, IdRes.text_end_date)
        updateViews()
    }

    // Drops the selected result when the current time no longer matches it.
    fun updateViews() {
        if (rootView == null) return
        // The list checks come first, so the !! dereferences and the index lookup only run when
        // the index is inside a non-empty list. A missing or empty list, or an out-of-range index,
        // also resets the index.
        val shouldReset =
            SequenceState.list == null || SequenceState.list!!.isEmpty() || SequenceState.index < 0 || SequenceState.index >= SequenceState.list!!.size ||
                    TimeUtils.calendar().timeInMillis != (SequenceState.list!![SequenceState.index][ResultKeys.timeKey] as Long?)
        if (shouldReset) SequenceState.setIndex(-1)
    }

    fun refreshViews() {
        val root = rootView ?: return
        // This placeholder is shown for a zero interval, a zero duration, and the shots label when
        // there are no results.
        var valueText: CharSequence = activity!!.getString(StringRes.text_unknown_value)
        val objectView = root.findViewById<View>(IdRes.sequence_object)
        var visibility = View.VISIBLE
        if (objectView is TextView) {
            objectView.isSelected = true
            // The object type is clamped into the range of the name array and written back. For
            // example, -1 becomes 0, and 5 becomes 2 when there are three names.
            if (SequenceState.getObjectType() < 0) {
                SequenceState.setObjectType(0)
            }
            val objectNames = activity!!.resources.getStringArray(ArrayRes.sequence_object)
            if (SequenceState.getObjectType() >= objectNames.size) {
                SequenceState.setObjectType(objectNames.size - 1)
            }
            objectView.text = objectNames[SequenceState.getObjectType()]
            // Type 0 shows the sun icon. Every other type draws a moon bitmap from the stored
            // illumination and limb angle.
            if (SequenceState.getObjectType() == 0) {
                objectView.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(PlanItApp.appContext(), DrawableRes.button_sun), null, null, null
                )
            } else {
                val moonData: SunMoonData = AppPreferences.sunMoonData
                val resources: Resources = activity!!.resources
                val bitmap: Bitmap = ImageFactory.moonBitmap(moonData.moonIllumination, moonData.moonLimbAngle)
                objectView.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(resources, bitmap), null, null, null)
            }
        }
        val intervalView = root.findViewById<View>(IdRes.sequence_interval)
        if (intervalView is TextView) {
            // Only a positive interval marks the view as selected. The label uses the absolute
            // value, so -120 s is formatted from 120000 ms.
            intervalView.isSelected = SequenceState.getIntervalSeconds() > 0.0
            intervalView.text = if (SequenceState.getIntervalSeconds() == 0.0) valueText
            else StringUtils.formatDuration(Math.abs(SequenceState.getIntervalSeconds()) * 1000)
        }
        // In finder mode the normal row and the duration are hidden. The sequence time shows the
        // start date and time in the current zone, and paging comes from updatePaging.
        if (SequenceState.isFinderMode()) {
            root.findViewById<View>(IdRes.row2).visibility = View.GONE
            root.findViewById<View>(IdRes.row_finder_results).visibility = View.VISIBLE
            val timeView = root.findViewById<View>(IdRes.sequence_time)
            if (timeView is TextView) {
                timeView.visibility = View.VISIBLE
                val zone: TimeZone = TimeUtils.timeZone
                timeView.text = DateFormatter.formatDateAndTime(PlanItApp.appContext(), SequenceState.startMillis(), zone)
            }
            val durationView = root.findViewById<View>(IdRes.sequence_duration)
            if (durationView is TextView) {
                durationView.visibility = View.GONE
            }
            EphemerisFragment.viewBinder.updatePaging(
                root.findViewById(IdRes.row_finder_results), IdRes.text_start_date, IdRes.text_end_date,
                IdRes.text_pages, IdRes.text_total_pages, IdRes.previous, IdRes.next, IdRes.progress,
                SequenceState.list, SequenceState.list, SequenceState.index
            )
        } else {
            root.findViewById<View>(IdRes.row2).visibility = View.VISIBLE
            root.findViewById<View>(IdRes.row_finder_results).visibility = View.GONE
            val timeView = root.findViewById<View>(IdRes.sequence_time)
            if (timeView is TextView) {
                timeView.visibility = View.GONE
            }
            val durationView = root.findViewById<View>(IdRes.sequence_duration)
            if (durationView is TextView) {
                // The duration is shown as its absolute value in milliseconds, or as the
                // placeholder when it is 0.
                durationView.visibility = View.VISIBLE
                durationView.isSelected = true
                durationView.text = if (SequenceState.getDurationSeconds() == 0.0) valueText
                else StringUtils.formatDuration(1000.0 * Math.abs(SequenceState.getDurationSeconds()))
            }
            val shotsView = root.findViewById<View>(IdRes.sequence_shots)
            // noResults is taken before the check below, so the start and end rows still follow
            // the list as it was before any clear.
            val noResults = SequenceState.list == null || SequenceState.list!!.size == 0
            if (shotsView is TextView) {
                // When the duration is shorter than the interval, the shots label shows an error
                // and SequenceState's results are set to null.
                if (SequenceState.isDurationShorterThanInterval()) {
                    shotsView.isSelected = true
                    TextViewHelper.setColoredText(
                        root, IdRes.sequence_shots,
                        activity!!.getString(StringRes.error_duration_shorter_interval),
                        ColorHelper.getColor(activity!!, ColorRes.error_value)
                    )
                    SequenceState.setResults(null)
                } else {
                    shotsView.isSelected = false
                    if (!noResults) {
                        valueText = EphemerisFragment.viewBinder.shotsLabel(activity!!, SequenceState.list!!.size)
                    }
                    TextViewHelper.setColoredText(
                        root, IdRes.sequence_shots, valueText,
                        ColorHelper.getColor(activity!!, ColorRes.editable_value)
                    )
                }
            }
            val now = TimeUtils.calendar().timeInMillis
            val startTimeView = root.findViewById<TextView>(IdRes.text_start_time)
            // With no results, the start and end time rows and the arrows are hidden.
            if (noResults) {
                visibility = View.GONE
            }
            // The text is built by TimeTextBinder with the day TextView passed in. sameDay
            // compares beginTime with the clock's current millis.
            if (startTimeView != null) {
                val text = TimeTextBinder.formatTime(
                    TimeUtils.currentTime(), SequenceState.beginTime,
                    root.findViewById<TextView>(IdRes.text_start_time_day)
                )
                val sameDay = DateRangeChecker.isSameDay(SequenceState.beginTime, now)
                EphemerisFragment.viewBinder.bindTime(root, IdRes.text_start_time, text, sameDay, true)
                startTimeView.visibility = visibility
                // The day label is hidden only here. When the rows are shown, its visibility is
                // left to formatTime and bindTime.
                if (visibility == View.GONE) {
                    root.findViewById<View>(IdRes.text_start_time_day).visibility = visibility
                }
                root.findViewById<View>(IdRes.text_start_time).visibility = visibility
                root.findViewById<View>(IdRes.text_start_time_hint).visibility = visibility
                root.findViewById<View>(IdRes.start_time_choices).visibility = visibility
            }
            val endTimeView = root.findViewById<View>(IdRes.text_end_time)
            if (endTimeView is TextView) {
                // The end time row is handled the same way as the start row, but uses
                // SequenceState.end.
                val text = TimeTextBinder.formatTime(
                    TimeUtils.currentTime(), SequenceState.end,
                    root.findViewById<TextView>(IdRes.text_end_time_day)
                )
                val sameDay = DateRangeChecker.isSameDay(SequenceState.end, now)
                EphemerisFragment.viewBinder.bindTime(root, IdRes.text_end_time, text, sameDay, true)
                endTimeView.visibility = visibility
                if (visibility == View.GONE) {
                    root.findViewById<View>(IdRes.text_end_time_day).visibility = visibility
                }
                root.findViewById<View>(IdRes.text_end_time).visibility = visibility
                root.findViewById<View>(IdRes.text_end_time_hint).visibility = visibility
                root.findViewById<View>(IdRes.end_time_choices).visibility = visibility
            }
            root.findViewById<View>(IdRes.next).visibility = visibility
            root.findViewById<View>(IdRes.previous).visibility = visibility
            // bindNavigation runs last. For a non-null list, the visibility and enabled state it
            // gives row2's arrows, based on shotCount, is what remains.
            bindNavigation(
                root.findViewById(IdRes.row2), IdRes.sequence_shots, IdRes.previous, IdRes.next,
                SequenceState.shotCount, SequenceState.list, SequenceState.index
            )
        }
    }

    /**
     * Moves the selection one step through the result list using ResultIndexFinder. Nothing
     * happens while the clock is locked, on an empty list, or when the finder returns an index
     * outside the list.
     */
    fun stepSequence(toPrevious: Boolean) {
        if (activity!!.checkClockLocked()) return
        if ((SequenceState.list?.size ?: 0) == 0) return
        val nextIdx = if (toPrevious) {
            ResultIndexFinder.previousIndex(SequenceState.list!!, SequenceState.index)
        } else {
            ResultIndexFinder.nextIndex(SequenceState.list!!, SequenceState.index)
        }
        if (nextIdx >= 0 && nextIdx < SequenceState.list!!.size) {
            activity!!.runInOverlaySession {
                // The clock is set to the entry's time right after the index. This keeps
                // updateViews from dropping the selection, because the clock millis now equal the
                // entry's timeKey.
                SequenceState.setIndex(nextIdx)
                val nodeMap = SequenceState.list!![SequenceState.index] as Map<String, Any>?
                if (nodeMap != null) TimeUtils.setTime(nodeMap[ResultKeys.timeKey] as Long, false)
                // Types 0 and 2 turn on the sun position, and types 1 and 2 turn on the moon
                // position. Type 2 turns on both.
                if (
                    (SequenceState.getObjectType() == 0 || SequenceState.getObjectType() == 2)
                ) AppPreferences.sunPositionEnabled = true
                if ((SequenceState.getObjectType() == 1 || SequenceState.getObjectType() == 2)) {
                    AppPreferences.moonPositionEnabled = true
                }
            }
            // The page-changed notice is sent after the session call, and only after a step that
            // is in range.
            EphemerisFragment.viewBinder.notifyPageChanged()
        }
    }

    /**
     * Opens the duration dialog with the preset names. DurationPickerListener handles a typed
     * value, and onDurationChosen handles a picked preset. Returns whatever showValueInput
     * returns.
     */
    fun revisitDialog(titleRes: Int): Boolean {
        // The initial text is empty for zero or negative durations. Otherwise it is the duration
        // formatted from milliseconds.
        val text: CharSequence = if (SequenceState.getDurationSeconds() <= 0.0) ""
        else StringUtils.formatDuration(SequenceState.getDurationSeconds() * 1000)
        val callback = DurationPickerListener(IdRes.input, this)
        val names = activity!!.resources.getStringArray(ArrayRes.duration_long)
        val title = activity!!.getString(titleRes)
        // binarySearch returns the index on an exact match and a negative number otherwise, so a
        // duration that is no preset (a typed one) preselects none. With choices [60, 300, 600],
        // 300 selects 1 and 400 none. durationChoices must be sorted ascending for the search.
        val selected = if (SequenceState.getDurationSeconds() <= 0.0) 0
        else Arrays.binarySearch(EphemerisFragment.viewBinder.durationChoices(), SequenceState.getDurationSeconds()).let { if (it >= 0) it else -1 }
        return DialogHelper.showValueInput(
            activity!!, names, title, StringRes.button_enter_value, titleRes, StringRes.message_enter_duration,
            LayoutRes.input_duation, callback, StringRes.action_set, IdRes.clear, text, selected
        ) { _: CharSequence?, index: Int -> onDurationChosen(index) }
    }

    /**
     * A negative index, or one past the end of the choices, changes nothing. A valid preset sets
     * the duration and mode 0, the same as a typed value.
     */
    private fun onDurationChosen(index: Int) {
        activity!!.runInEphemerisSession {
            if (index >= 0) {
                try {
                    if (index < EphemerisFragment.viewBinder.durationChoices().size) {
                        SequenceState.setDurationSeconds(EphemerisFragment.viewBinder.durationChoices()[index])
                        SequenceState.setMode(0)
                    }
                } catch (e: NumberFormatException) {
                }
            }
        }
        // The refresh runs outside the session and happens even when no preset was applied.
        MainActivity.shared.current().timeControl!!.refresh()
    }

    fun revisitIntervalDialog(): Boolean {
        // Unlike the duration dialog, the interval's initial text is its plain number of seconds.
        val text: CharSequence = if (SequenceState.getIntervalSeconds() <= 0.0) ""
        else StringUtils.formatNumber(SequenceState.getIntervalSeconds())
        val names = activity!!.resources.getStringArray(ArrayRes.sequence_interval)
        val callback = IntervalPickerListener(IdRes.input, this)
        val title = activity!!.getString(StringRes.title_interval)
        // The interval presets are compared in minutes, so 300 s is searched as 5.0. As with the
        // duration, a non-preset value selects -1.
        val selected = if (SequenceState.getIntervalSeconds() <= 0.0) 0
        else Arrays.binarySearch(EphemerisFragment.viewBinder.intervalChoices(), SequenceState.getIntervalSeconds() / 60).let { if (it >= 0) it else -1 }
        return DialogHelper.showValueInput(
            activity!!, names, title, StringRes.button_enter_value, StringRes.title_interval,
            StringRes.message_enter_sequence_interval, LayoutRes.input_duation, callback, StringRes.action_set,
            IdRes.clear, text, selected
        ) { _: CharSequence?, index: Int -> onIntervalChosen(index) }
    }

    private fun onIntervalChosen(index: Int) {
        activity!!.runInEphemerisSession {
            if (index >= 0) {
                try {
                    if (index < EphemerisFragment.viewBinder.intervalChoices().size) {
                        // A preset is multiplied back into seconds, so a choice of 10 stores 600
                        // s. The mode is left unchanged here.
                        SequenceState.setIntervalSeconds(EphemerisFragment.viewBinder.intervalChoices()[index] * 60)
                    }
                } catch (e: NumberFormatException) {
                }
            }
        }
        MainActivity.shared.current().timeControl!!.refresh()
    }

    /**
     * Opens a single-choice list of object types with the current type preselected. The pick is
     * stored inside an ephemeris session.
     */
    private fun onSequenceObjectClicked() {
        if (activity!!.checkClockLocked()) return
        DialogHelper.showSingleChoice(
            activity!!, ArrayRes.sequence_object, StringRes.title_choose_one,
            SequenceState.getObjectType(), { selected: Int ->
                activity!!.runInEphemerisSession {
                    SequenceState.setObjectType(selected)
                    MainActivity.shared.current().timeControl!!.refresh()
                }
            }, StringRes.action_cancel
        )
    }

    private fun onDurationClicked() {
        revisitDialog(StringRes.title_sequence_duration)
    }

    private fun onIntervalClicked() {
        revisitIntervalDialog()
    }

    /**
     * Jumps the clock to the sequence start: animation is cancelled, the selection is cleared, and
     * tracking moves to beginTime. Nothing happens without a beginTime. It always returns true so
     * the long press is consumed.
     */
    private fun onStartTimeLongClicked(): Boolean {
        if (!activity!!.checkClockLocked()) {
            if (SequenceState.beginTime != null) {
                activity!!.cancelAnimation()
                SequenceState.setIndex(-1)
                activity!!.setTracking(SequenceState.beginTime!!)
                MainActivity.shared.current().timeControl!!.refresh()
            }
        }
        return true
    }

    private fun onStartTimeClicked(): Boolean {
        if (!activity!!.checkClockLocked()) {
            activity!!.runInEphemerisSession { SequenceTimeEditor.editStartTime() }
        }
        return true
    }

    /**
     * Reached only through the start-choice callbacks, which run it inside an ephemeris session.
     * It sets the begin time to now, shows a toast anchored on the clicked view, and switches to
     * mode 1.
     */
    private fun onSetStartTimeNow(clicked: View?): Boolean {
        SequenceState.setBeginTime(TimeUtils.currentTime())
        ToastHelper.show(
            activity!!, clicked!!,
            MessageFormat.format(
                activity!!.getString(StringRes.toast_as_current_time),
                activity!!.getString(StringRes.text_sequence_start_time)
            )
        )
        SequenceState.setMode(1)
        return MainActivity.shared.current().timeControl!!.refresh()
    }

    private fun onStartChoicesLongClick(setStartTimeCallback: (View?) -> Boolean, clicked: View?): Boolean {
        if (!activity!!.checkClockLocked()) {
            activity!!.runInEphemerisSession { setStartTimeCallback(clicked) }
        }
        return true
    }

    /**
     * Only choice 0 acts, by setting the start to now. Any other id closes the list without a
     * change.
     */
    private fun onStartTimeChoicesClicked(setStartTimeCallback: (View?) -> Boolean, clicked: View?) {
        if (!activity!!.checkClockLocked()) {
            DialogHelper.showChoices(
                activity!!,
                ArrayRes.sequence_start_time, StringRes.title_choose_one,
                { id: Int ->
                    activity!!.runInEphemerisSession {
                        if (id == 0) {
                            setStartTimeCallback(clicked)
                        }
                    }
                }, StringRes.action_cancel
            )
        }
    }

    /**
     * This mirrors the start long press for SequenceState.end, but here tracking is set before the
     * index is cleared.
     */
    private fun onEndTimeLongClicked(): Boolean {
        if (!activity!!.checkClockLocked()) {
            if (SequenceState.end != null) {
                activity!!.cancelAnimation()
                activity!!.setTracking(SequenceState.end!!)
                SequenceState.setIndex(-1)
                MainActivity.shared.current().timeControl!!.refresh()
            }
        }
        return true
    }

    private fun onEndTimeClicked(): Boolean {
        if (!activity!!.checkClockLocked()) {
            activity!!.runInEphemerisSession { SequenceTimeEditor.editEndTime() }
        }
        return true
    }

    /**
     * This mirrors onSetStartTimeNow for the end time, and switches to mode 2.
     */
    private fun onSetEndTimeNow(clicked: View?): Boolean {
        SequenceState.setEndTime(TimeUtils.currentTime())
        ToastHelper.show(
            activity!!, clicked!!,
            MessageFormat.format(
                activity!!.getString(StringRes.toast_as_current_time),
                activity!!.getString(StringRes.text_sequence_end_time)
            )
        )
        SequenceState.setMode(2)
        return MainActivity.shared.current().timeControl!!.refresh()
    }

    private fun onEndChoicesLongClick(setEndTimeCallback: (View?) -> Boolean, clicked: View?): Boolean {
        if (!activity!!.checkClockLocked()) {
            activity!!.runInEphemerisSession { setEndTimeCallback(clicked) }
        }
        return true
    }

    /**
     * As with the start choices, only id 0 does anything, by applying setEndTimeCallback.
     */
    private fun onEndTimeChoicesClicked(setEndTimeCallback: (View?) -> Boolean, clicked: View?) {
        if (!activity!!.checkClockLocked()) {
            DialogHelper.showChoices(
                activity!!,
                ArrayRes.sequence_end_time, StringRes.title_choose_one,
                { id: Int ->
                    activity!!.runInEphemerisSession {
                        if (id == 0) {
                            setEndTimeCallback(clicked)
                        }
                    }
                }, StringRes.action_cancel
            )
        }
    }

    private fun onPreviousClicked() {
        stepSequence(true)
    }

    private fun onNextClicked() {
        stepSequence(false)
    }

    /**
     * Opens ResultListActivity for the current results with startActivityForResult and request
     * code 1012. It passes the object label as the title, a count phrase as the subtitle, the
     * Sequence result type and the selected index. refreshViews runs first so those labels are
     * current.
     */
    private fun onShotsClicked(titleView: View?) {
        if (activity!!.checkClockLocked()) return
        SequenceState.list ?: return
        val count = SequenceState.list!!.size
        if (count > 0) {
            refreshViews()
            val intent = Intent(activity, ResultListActivity::class.java)
            // titleView is the object view captured in bindViews, and the cast requires it to be a
            // TextView.
            intent.putExtra("EXTRA_TITLE", (titleView as TextView).text)
            intent.putExtra(
                "EXTRA_SUB_TITLE",
                "" + LabelProvider.formatInteger(
                    activity!!, count, StringRes.text_photo_no, StringRes.text_photo_single, StringRes.text_photo_plural,
                    StringRes.text_photo_plural_2_3_4
                )
            )
            intent.putExtra("EXTRA_RESULT_TYPE", ResultType.Sequence.ordinal)
            intent.putExtra("EXTRA_RESULT_INDEX", SequenceState.index)
            activity!!.startActivityForResult(intent, 1012)
        }
    }

    /**
     * Sets the clock's time of day to that of the sequence start, in the zone captured by
     * bindViews. timeZoneId must be non-null. Returns true so the long click is consumed.
     */
    private fun onSequenceTimeLongClicked(timeZoneId: String?): Boolean {
        // The start millis are read before the session call. Inside the session, the three parts
        // from partsOf are passed to setTimeOfDay in order.
        if (!activity!!.checkClockLocked()) {
            val millis = SequenceState.startMillis()
            activity!!.runInOverlaySession {
                val time = DateRangeChecker.partsOf(millis, timeZoneId!!)
                TimeUtils.setTimeOfDay(time.first, time.second, time.third)
                MainActivity.shared.current().timeControl!!.refresh()
            }
        }
        return true
    }

    /**
     * Opens a time picker for the sequence start in the zone captured by bindViews. It returns
     * false, unlike the other click handlers here.
     */
    private fun onStartSequenceTimeClicked(timeZoneId: String?): Boolean {
        if (!activity!!.checkClockLocked()) {
            // A missing start is seeded with the current time. An existing start is passed through
            // clampToRange together with the current time before the picker reads it.
            if (SequenceState.start == null) {
                SequenceState.setStartTime(TimeUtils.currentTime())
            } else {
                SequenceState.setStartTime(DateRangeChecker.clampToRange(SequenceState.start!!, TimeUtils.currentTime(), timeZoneId!!))
            }
            // The picker is seeded from the three parts of the start in the captured zone.
            val time = DateRangeChecker.partsOf(SequenceState.start!!, timeZoneId!!)
            TimePickerHelper.showTimePicker(
                activity!!,
                activity!!.getString(StringRes.title_choose_start_sequence_time), time.first,
                time.second, time.third, { timeFields: Array<Int> ->
                    activity!!.runInEphemerisSession {
                        // The new start is rebuilt from the old start and the picked fields. When
                        // the picker returns only two fields, the third is 0, so [14, 30] builds
                        // with 14, 30 and 0.
                        SequenceState.setStartTime(
                            DateRangeChecker.buildTime(
                                SequenceState.start!!, timeFields[0], timeFields[1],
                                if (timeFields.size == 3) timeFields[2] else 0, timeZoneId!!
                            )
                        )
                        MainActivity.shared.current().timeControl!!.refresh()
                    }
                },
                null, null
            )
        }
        return false
    }
}
