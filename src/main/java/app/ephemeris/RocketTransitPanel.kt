/*
 * Drives a panel that shows where a loaded rocket trajectory appears in the sky at a chosen launch
 * time. bind inflates the layout, registers the panel for clock changes and wires every click.
 * Each handler writes state into RocketStore and then calls refreshViews. refreshViews picks which
 * rows to show from whether a trajectory, a launch time and a running task exist. Setting a launch
 * time stores it, redraws and starts a new background task in place of any running one, and
 * refreshMapOverlay redraws the map's transit tiles and trajectory items.
 */
package app.ephemeris

import android.widget.TextView
import app.clock.SliderListener
import time.TimeUtils
import app.sky.AltAz
import app.time.ColorHelper
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.ToastHelper
import app.time.NetworkUtils
import app.time.TextViewHelper
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.CameraSettingsDialogs
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider
import ephemeris.geo.AltitudePoint
import java.text.MessageFormat
import java.util.ArrayList

/**
 * Registered with TimeUtils in bind, so onTimeChanged follows the app clock from then on.
 */
class RocketTransitPanel : SliderListener {
    /**
     * Null until bind inflates the layout; refreshViews skips every view update while it is null
     * but still redraws the map.
     */
    private var rootView: android.view.View? = null
    /**
     * Assigned in bind, so any handler or getter that reads it before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    fun getRootView(): android.view.View? {
        return rootView
    }

    fun bind(activity: MainActivity) {
        this.activity = activity
        TimeUtils.register(this)
        // The inflated view is not attached to anything here; getRootView hands it out.
        rootView = activity.getLayoutInflater().inflate(LayoutRes.ephemeris_rocket_transit, null)

        // Reading the field into a local gives a non-null view for all the wiring below.
        val root = rootView ?: return
        val launchTimeView = root.findViewById<android.view.View>(IdRes.text_launch_time)
        // A tap either unlinks the launch time from the timeline or, when it is not linked, opens
        // the picker.
        launchTimeView.setOnClickListener { view: android.view.View ->
            onLaunchTimeClicked(view)
        }

        // A long press unlinks the time and, when one is stored, applies it through
        // saveLaunchTimeAndRefresh.
        launchTimeView.setOnLongClickListener(ListenerFactory.longClickListener { view: android.view.View ->
            onLaunchTimeLongClicked(launchTimeView, view)
        })
        // The launch-time view is passed first to anchor the toast, and the tapped view supplies
        // the Context for its strings.
        root.findViewById<android.view.View>(IdRes.time_choices).setOnClickListener { view: android.view.View ->
            onTimeChoicesClicked(
                launchTimeView,
                view
            )
        }
        root.findViewById<android.view.View>(IdRes.button_close).setOnClickListener { view: android.view.View ->
            onCloseClicked(
                view
            )
        }
        (root.findViewById<android.view.View>(IdRes.tap_to_load) as TextView).setOnClickListener { view: android.view.View ->
            onLoadCsvClicked(
                view
            )
        }
        root.findViewById<android.view.View>(IdRes.help).setOnClickListener { view: android.view.View ->
            onHelpClicked(
                view
            )
        }
        // One provider is shared by the name, azimuth and elevation bindings, so all three show
        // the same rocket label.
        val labelProvider: () -> Any? = {
            rocketLabel
        }
        // Values are passed as lambdas, so each is read from RocketStore when the binder invokes
        // it rather than once during bind.
        TimeTextBinder.bindPosition(
            root,
            IdRes.text_name,
            { azimuthForLabel },
            { elevationForLabel },
            labelProvider
        )
        TimeTextBinder.bindAzimuth(
            root,
            labelProvider,
            IdRes.text_azimuth,
            { azimuth },
            null
        )
        TimeTextBinder.bindElevation(
            root,
            labelProvider,
            IdRes.text_elevation,
            { elevation },
            null
        )
        // The length dialog also offers a route back to the list of preset rockets.
        root.findViewById<android.view.View>(IdRes.text_size).setOnClickListener { view: android.view.View ->
            onRocketSizeClicked(
                view
            )
        }
    }

    /**
     * The clock moves the launch time only while it is linked to the timeline. Example: linked and
     * dragging gives launch time = current time, a redraw and a new task, but no timeline refresh.
     */
    override fun onTimeChanged(fromUser: Boolean) {
        if (RocketStore.isActive()) {
            setLaunchTime(true, TimeUtils.currentTime(), DefaultCalendarSlider.isDragMode())
        }
    }

    override fun onTimeChangeFinished(fromUser: Boolean) {
    }

    /**
     * Falls back to the clock time when no launch time is stored, so both pickers always open on a
     * concrete instant.
     */
    private fun getLaunchTime(): Long {
        return RocketStore.launchTime() ?: TimeUtils.currentTime()
    }

    /**
     * Differs from pickLaunchTime only in which TimeChooser entry it calls. Both store the picked
     * time with dragging false, so the timeline refreshes too.
     */
    fun selectLaunchTime() {
        TimeChooser.choose(true, this::readLaunchTime) { time: Long ->
            onLaunchTimePicked(
                time
            )
        }
    }

    private fun readLaunchTime(): Long {
        return getLaunchTime()
    }

    private fun onLaunchTimePicked(time: Long) {
        setLaunchTime(true, time, false)
    }

    fun pickLaunchTime() {
        TimeChooser.chooseWithSlider(true, this::readLaunchTimeForLoad) { time: Long ->
            onLaunchTimeSelected(
                time
            )
        }
    }

    private fun readLaunchTimeForLoad(): Long {
        return getLaunchTime()
    }

    private fun onLaunchTimeSelected(time: Long) {
        setLaunchTime(true, time, false)
    }

    /**
     * While linked, a tap only unlinks and explains it in a toast, and a second tap then opens the
     * picker.
     */
    private fun onLaunchTimeClicked(view: android.view.View) {
        if (RocketStore.isActive()) {
            RocketStore.setActive(false)
            ToastHelper.dismiss()
            ToastHelper.show(
                activity,
                view,
                MessageFormat.format(
                    view.context.getString(StringRes.toast_cancel_link_time),
                    view.context.getString(StringRes.text_departure_time)
                )
            )
            // The extra network time hint is shown only when MainActivity.isSettingM5() is true.
            if (MainActivity.isSettingM5()) {
                NetworkUtils.showTimeHint(view.context)
            }
            refreshViews()
        } else {
            pickLaunchTime()
        }
    }

    /**
     * view anchors the toast and supplies its strings; v is not read. The handler returns true in
     * every case, including a locked clock, so the long press is always consumed.
     */
    private fun onLaunchTimeLongClicked(
        view: android.view.View,
        v: android.view.View
    ): Boolean {
        if (!activity.checkClockLocked()) {
            RocketStore.setActive(false)
            // The toast appears only when a stored time was actually applied.
            if (RocketStore.launchTime() != null) {
                saveLaunchTimeAndRefresh()
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity,
                    view,
                    MessageFormat.format(
                        view.context.getString(StringRes.toast_as_current_time),
                        view.context.getString(StringRes.text_departure_time)
                    )
                )
            }
        }
        return true
    }

    /**
     * All four position getters read RocketStore.currentAltAz() and return null whenever it is
     * null.
     */
    private val azimuth: Double?
        get() {
            var value = RocketStore.currentAltAz()?.azimuth()
            return value
        }

    private val elevation: Double?
        get() {
            var value = RocketStore.currentAltAz()?.elevation()
            return value
        }

    private val azimuthForLabel: Double?
        get() {
            var value = RocketStore.currentAltAz()?.azimuth()
            return value
        }

    private val elevationForLabel: Double?
        get() {
            var value = RocketStore.currentAltAz()?.elevation()
            return value
        }

    private val rocketLabel: Any?
        get() = LabelProvider.getLabel(activity, StringRes.text_rocket)

    /**
     * The current rocket length seeds the dialog. A typed length goes to onRocketLengthPicked, and
     * the alternative callback reopens the preset list.
     */
    private fun onRocketSizeClicked(view: android.view.View) {
        CameraSettingsDialogs.showLengthInputDialog(
            activity,
            StringRes.title_rocket_length,
            -1,
            RocketStore.rocketLength(),
            { d: Double? ->
                onRocketLengthPicked(d)
            },
            StringRes.text_rocket,
            { d: Double?, index: Int ->
                showRocketChooserAgain(d, index)
            }
        )
    }

    /**
     * A null result leaves the length and views untouched. Otherwise the whole time control
     * refreshes before this panel redraws.
     */
    private fun onRocketLengthPicked(d: Double?) {
        if (d != null) {
            RocketStore.setRocketLength(d)
            activity.getTimeControl()!!.refreshAll(false)
            refreshViews()
        }
    }

    /**
     * The length and index from the dialog are ignored, and the full preset list is shown instead.
     */
    private fun showRocketChooserAgain(
        d: Double?,
        index: Int
    ) {
        showRocketChooser(activity)
    }

    /**
     * Nothing happens while the clock is locked. The chosen index is applied inside
     * activity.runInEphemerisSession.
     */
    private fun onTimeChoicesClicked(
        view: android.view.View,
        v: android.view.View
    ) {
        if (activity.checkClockLocked()) {
            return
        }
        DialogHelper.showChoiceDialog(
            activity,
            ArrayRes.rocket_time_choices,
            StringRes.title_choose_one,
            { choice: Int? ->
                onTimeChoiceSelected(view, v, choice)
            },
            StringRes.action_cancel
        )
    }

    private fun onTimeChoiceSelected(view: android.view.View, v: android.view.View, integer: Int?) {
        activity.runInEphemerisSession {
            applyTimeChoice(integer, view, v)
        }
    }

    // Choice 0 sets the launch time to the current time, choice 1 links it to the timeline
    private fun applyTimeChoice(integer: Int?, view: android.view.View, v: android.view.View) {
        // Any index other than 0 or 1, or null, changes nothing. Example: choice 1 with a stored
        // time first pushes that time to refreshElevationQuota and the timeline, then links.
        if (integer == null || integer != 0) {
            if (integer != null && integer == 1) {
                if (RocketStore.launchTime() != null) {
                    saveLaunchTimeAndRefresh()
                }
                RocketStore.setActive(true)
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity,
                    view,
                    MessageFormat.format(
                        v.context.getString(StringRes.toast_link_time),
                        v.context.getString(StringRes.text_departure_time)
                    )
                )
                refreshViews()
            }
        } else {
            // Unlinks before fixing the time, so later clock changes in onTimeChanged do not move
            // it again.
            RocketStore.setActive(false)
            setLaunchTime(true, TimeUtils.currentTime(), false)
            // setLaunchTime has already called refreshViews, so this call repeats it.
            refreshViews()
        }
    }

    /**
     * Clearing both the time and the trajectory sends refreshViews into its no-trajectory branch,
     * which shows only the load row.
     */
    private fun resetAndRefresh() {
        RocketStore.clearLaunchTime()
        RocketStore.clearTrajectory()
        refreshViews()
        refreshMapOverlay()
    }

    private fun onCloseClicked(view: android.view.View) {
        resetAndRefresh()
    }

    private fun onLoadCsvClicked(view: android.view.View) {
        val intent = android.content.Intent("android.intent.action.GET_CONTENT")
        intent.addCategory("android.intent.category.OPENABLE")
        // Any MIME type is accepted, so nothing here filters for CSV files.
        intent.setType("*/*")
        val chooser = android.content.Intent.createChooser(
            intent,
            activity.getString(StringRes.text_choose_rocket_csv)
        )
        // Request code for the rocket CSV file picker
        activity.startActivityForResult(chooser, 4002)
    }

    private fun onHelpClicked(view: android.view.View) {
        showHelpDialog()
    }

    /**
     * Needs a stored launch time, because time!! throws otherwise; both callers check launchTime()
     * first. Any running animation is cancelled before the elevation quota is recomputed for that
     * time.
     */
    private fun saveLaunchTimeAndRefresh() {
        activity.cancelAnimation()
        val time = RocketStore.launchTime()
        activity.refreshElevationQuota(time!!)
        MainActivity.getActivity().getTimeControl()!!.refreshTimeline()
    }

    /**
     * The help text joins two strings with a blank line between them.
     */
    private fun showHelpDialog() {
        val ephemeris_pages_rocket_transit: Int = StringRes.ephemeris_pages_rocket_transit
        val string = activity.getString(StringRes.help_rocket_csv)
        DialogHelper.showMessageDialog(
            activity,
            ephemeris_pages_rocket_transit,
            string + "\n\n" + activity.getString(StringRes.help_rocket_csv_accuracy),
            StringRes.action_close
        )
    }

    /**
     * Three states result. No trajectory shows just the load row. A trajectory without a launch
     * time shows the input row and the close button. Adding a launch time with no running task
     * also shows the result row.
     */
    fun refreshViews() {
        val root = rootView
        if (root != null) {
            val inputRow = root.findViewById<android.view.View>(IdRes.input_row)
            val loadRow = root.findViewById<android.view.View>(IdRes.load_row)
            val resultRow = root.findViewById<android.view.View>(IdRes.result_row)
            val closeButton = root.findViewById<android.view.View>(IdRes.button_close)
            // Visibility 8 is View.GONE and 0 is View.VISIBLE.
            if (RocketStore.trajectoryItems() == null) {
                inputRow.setVisibility(8)
                loadRow.setVisibility(0)
                resultRow.setVisibility(8)
                closeButton.setVisibility(8)
            } else {
                // Name, date hint, time and countdown are filled whenever a trajectory exists,
                // even before a launch time is set.
                val time = RocketStore.launchTime()
                val unknownText = activity.getResources()
                    .getString(StringRes.text_unknown_value)
                val context = root.getContext()
                TextViewHelper.setText(root, IdRes.text_name, RocketStore.rocketName())
                // With no launch time the date hint is blank, while the time text falls back to
                // the unknown-value string.
                TextViewHelper.setText(
                    root,
                    IdRes.hint_launch_time_bottom,
                    if (time == null) "" else DateFormatter.formatDateOnly(
                        context,
                        time,
                        TimeUtils.timeZone
                    )
                )
                // The colour shows whether the time follows the timeline (active_value) or is
                // fixed and editable (editable_value).
                TextViewHelper.setTextColor(
                    root,
                    IdRes.text_launch_time,
                    if (time == null) unknownText else DateFormatter.formatTimeShort(
                        root.getContext(),
                        time,
                        TimeUtils.timeZone
                    ),
                    ColorHelper.getColor(
                        root.getContext(),
                        if (RocketStore.isActive()) ColorRes.active_value else ColorRes.editable_value
                    )
                )
                val countdownId = IdRes.text_countdown
                // The countdown needs both a launch time and a countdown value. The value is
                // converted with toInt before formatDuration.
                if (time != null && RocketStore.countdownSeconds() != null) {
                    val seconds = RocketStore.countdownSeconds()
                    val countdown = StringUtils.formatDuration(seconds!!.toInt())
                    TextViewHelper.setText(root, countdownId, countdown)
                } else {
                    TextViewHelper.setText(root, countdownId, unknownText)
                }
                updateResultRows(root)
                inputRow.setVisibility(0)
                closeButton.setVisibility(0)
                // Row selection only runs when a trajectory exists. With no launch time, both rows
                // are hidden. While no transit task runs, the result row is shown. Otherwise both rows
                // are hidden.
                if (RocketStore.launchTime() == null) {
                    resultRow.setVisibility(8)
                    loadRow.setVisibility(8)
                } else if (RocketStore.trajectoryItems() != null && RocketStore.getTask() == null) {
                    resultRow.setVisibility(0)
                    loadRow.setVisibility(8)
                } else {
                    resultRow.setVisibility(8)
                    loadRow.setVisibility(8)
                }
            }
        }
        // This runs even when rootView is null, and redraws the overlays when a map is present.
        if (MainActivity.getMap() != null) {
            refreshMapOverlay()
        }
    }

    /**
     * Detail fields appear only when both the direction and the altitude point are known;
     * otherwise the flight message replaces them.
     */
    private fun updateResultRows(view: android.view.View) {
        val altAz: AltAz? = RocketStore.currentAltAz()
        val point: AltitudePoint? = RocketStore.altitudePoint()
        if (altAz != null && point != null) {
            view.findViewById<android.view.View>(IdRes.text_flight_message).visibility = android.view.View.GONE
            view.findViewById<android.view.View>(IdRes.result_row_details).visibility = android.view.View.VISIBLE
            TextViewHelper.setText(
                view,
                IdRes.text_elevation,
                StringUtils.formatElevation(altAz.elevation())
            )
            TextViewHelper.setText(
                view,
                IdRes.text_azimuth,
                StringUtils.formatAzimuth(altAz.azimuth())
            )
            // Shows twice altAz.size() to one decimal; for example, a size of 0.35 displays as
            // 0.7.
            TextViewHelper.setText(
                view,
                IdRes.text_size,
                StringUtils.formatDecimal(altAz.size() * 2, 1)
            )
            // point.altitude is multiplied by 1000 before formatting, so 12.5 reaches the
            // formatter as 12500.
            TextViewHelper.setText(
                view,
                IdRes.text_height,
                StringUtils.formatAltitude(
                    MainActivity.getUnitNames(),
                    point.altitude * 1000
                )
            )
            return
        }
        view.findViewById<android.view.View>(IdRes.text_flight_message).visibility = android.view.View.VISIBLE
        view.findViewById<android.view.View>(IdRes.result_row_details).setVisibility(8)
    }

    /**
     * The order matters. The time is stored first, then views redraw with it, and only then does
     * the task restart for the new time. The timeline refresh is skipped while dragging is true.
     */
    private fun setLaunchTime(refresh: Boolean, time: Long, dragging: Boolean) {
        RocketStore.setLaunchTime(time)
        refreshViews()
        startTransitTask()
        if (!dragging) {
            MainActivity.getActivity().getTimeControl()!!.refreshTimeline()
        }
    }

    /** Computes the transit paths of the loaded trajectory at the launch time, in place of a computation still running. */
    fun startTransitTask() {
        // The new task is executed inside also, so it is already running when setTask stores it.
        // refreshViews keeps the result row hidden while getTask() is non-null.
        RocketStore.getTask()?.cancel(true)
        RocketStore.setTask(MilkyWaySeekerTask(this).also { it.execute() })
    }

    /**
     * Requires MainActivity.getMap() to be non-null, since every access uses !!. The second
     * transit receives its tiles before the first, and the trajectory items are added last.
     */
    fun refreshMapOverlay() {
        MainActivity.getMap()!!.updateCamera()
        MainActivity.getMap()!!.onAttach()
        // The paths drawn before go first; the ones drawn below stay.
        MainActivity.getMap()!!.removeOverlays()
        val holder = RocketStore.currentHolder()
        if (holder != null) {
            val second = holder.secondTransit()
            if (second != null) {
                val map = MainActivity.getMap()!!
                val transit = holder.secondTransit()!!
                map.setTileProvider(
                    transit,
                    holder.secondTransit()!!.tileZoom()
                )
            }
            val first = holder.firstTransit()
            if (first != null) {
                val map = MainActivity.getMap()!!
                val transit = holder.firstTransit()!!
                map.setTileProvider(
                    transit,
                    holder.firstTransit()!!.tileZoom()
                )
            }
        }
        val list = RocketStore.trajectoryItems()
        if (list != null) {
            MainActivity.getMap()!!.addAll2(list)
        }
    }

    /**
     * Builds three parallel lists in the key order of rocketMap, so one dialog index picks the
     * same rocket in names, texts and lengths. Values are multiplied by 1000 only for the
     * displayed text; the stored length is the raw map value.
     */
    fun showRocketChooser(activity: MainActivity) {
        val title: String = activity.getString(StringRes.title_choose_rocket)
        val names = ArrayList<String>()
        val lengthTexts = ArrayList<String>()
        val lengths: MutableList<Double> = ArrayList()
        for (str in RocketStore.rocketMap().keys) {
            names.add(str!!)
            lengthTexts.add(
                StringUtils.formatLength(
                    MainActivity.getUnitNames(),
                    RocketStore.rocketMap()[str]!! * 1000.0
                ).toString()
            )
            lengths.add(RocketStore.rocketMap()[str]!!)
        }
        val nameArray = names.toTypedArray()
        val lengthArray = lengthTexts.toTypedArray()
        val layout: Int = LayoutRes.row_two_lines_center
        DialogHelper.showListDialog(
            activity,
            nameArray,
            lengthArray,
            title,
            layout,
            { index: Int ->
                applyRocketLengthAt(lengths, index)
            },
            -1,
            null,
            StringRes.action_cancel,
            null
        )
    }

    /**
     * index comes from the list dialog and selects from the lengths captured when the dialog was
     * built.
     */
    private fun applyRocketLengthAt(lengths: MutableList<Double>, index: Int) {
        RocketStore.setRocketLength(lengths[index].toDouble())
        activity.getTimeControl()!!.refreshAll(false)
        refreshViews()
    }
}
