/*
 * Shows a panel for planning around a flight path loaded from a KML file, reading and writing
 * everything through the shared FlightPlanState. Taps and long-taps change that state (departure
 * and arrival times, the linked-time flag, the path), and then call refreshViews, which rebuilds
 * the visible rows from the state. The linked-time flag ties one end of the flight to the app
 * clock: -1 ties departure, 1 ties arrival and 0 ties neither. While a link is set, onTimeChanged
 * moves both times whenever the clock moves. attach must run before any other method, because the
 * rest of the class reads the activity and the inflated root view.
 */
package app.ephemeris

import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import app.util.CollectionUtils
import app.time.ColorHelper
import app.time.DateFormatter
import app.time.DialogHelper
import app.time.NetworkUtils
import app.time.TextViewHelper
import app.time.ToastHelper
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.ArrayRes
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider
import app.clock.SliderListener
import time.TimeUtils
import ephemeris.geo.OrientedPoint
import java.text.MessageFormat
import app.flight.FlightPlanState

/**
 * Implements SliderListener so that clock changes from the time slider reach onTimeChanged, which
 * follows a linked departure or arrival.
 */
class AirplaneKmlPanel : SliderListener{
    /**
     * Set only by attach; in Kotlin, reading this lateinit property before attach throws instead
     * of returning null.
     */
    private lateinit var activity: MainActivity
    /**
     * Stays null until attach has inflated the layout; refreshViews checks for null and does
     * nothing before then.
     */
    private var rootView : View? = null

    fun getRootView() = rootView

    val layoutId: Int
        get() = LayoutRes.ephemeris_flight_planning

    val loadLabel: String
        get() = activity.getString(StringRes.text_load_flight_kml)

    /**
     * The activity is stored before inflating because the label getter and every listener set up
     * below read it.
     */
    fun attach(activity: MainActivity) {
        this.activity = activity
        rootView = activity.getLayoutInflater().inflate(layoutId, null)
        // Copying the property into a local lets Kotlin smart-cast it to non-null for the rest of
        // the method.
        val rootView = rootView
        if (rootView == null) {
            return
        }

        val closeButton = rootView.findViewById<View>(IdRes.button_close)
        closeButton.setOnClickListener(View.OnClickListener { this.onCloseClicked(it) })
        val loadButton = rootView.findViewById<TextView>(IdRes.tap_to_load)
        loadButton.setText(this.loadLabel)
        loadButton.setOnClickListener(View.OnClickListener { this.onLoadClicked(it) })
        rootView.findViewById<View>(IdRes.help).setOnClickListener(View.OnClickListener { this.onHelpClicked(it) })

        // Both setup methods use rootView!!, so they are only safe to reach after the null check
        // above has passed.
        setupTimeFields()
        setupNameAndCameraFields()
    }

    fun setupNameAndCameraFields() {
        val rootView = rootView!!
        rootView.findViewById<View>(IdRes.text_name).setOnLongClickListener(View.OnLongClickListener { this.onNameLongClicked(it) })
        rootView.findViewById<View>(IdRes.button_camera).setOnClickListener(View.OnClickListener { this.onCameraClicked(it) })
        rootView.findViewById<View>(IdRes.text_speed).setOnClickListener(View.OnClickListener { this.onSpeedClicked(it) })
    }

    fun setupTimeFields() {
        // Registers for slider callbacks, so onTimeChanged can keep a linked time in step with
        // the clock.
        TimeUtils.addListener(this)

        val rootView = rootView!!
        val departureView = rootView.findViewById<View>(IdRes.text_departure)
        val resource = rootView.getResources()
        // Resources are looked up once here, and the same object is captured by all four
        // time-field listeners.
        departureView.setOnClickListener(View.OnClickListener { v: View -> onDepartureClicked(resource, v) })
        departureView.setOnLongClickListener(ListenerFactory.longClickListener { v: View ->
            onDepartureLongClicked(resource, v)
        })

        val arrivalView = rootView.findViewById<View>(IdRes.text_arrival)
        arrivalView.setOnClickListener(View.OnClickListener { v: View -> onArrivalClicked(resource, v) })
        arrivalView.setOnLongClickListener(ListenerFactory.longClickListener { v: View ->
            onArrivalLongClicked(resource, v)
        })

        val timeChoices = rootView.findViewById<View>(IdRes.time_choices)
        timeChoices.setOnClickListener(View.OnClickListener { v: View -> this.onTimeChoicesClicked(v) })
    }

    private fun onCloseClicked(button: View) {
        this.reset()
    }

    /**
     * Opens the system chooser for any openable content of any MIME type; the reply comes back to
     * the activity's onActivityResult under request code 4001.
     */
    private fun onLoadClicked(button: View) {
        val target = Intent(Intent.ACTION_GET_CONTENT)
        target.addCategory(Intent.CATEGORY_OPENABLE)
        target.setType("*/*")
        val intent = Intent.createChooser(target, activity.getString(StringRes.text_choose_airplane_kml))
        activity.startActivityForResult(intent, 4001)
    }

    private fun onHelpClicked(button: View) {
        this.showHelpDialog()
    }

    /**
     * A tap only ever removes a departure link: if departure is linked (-1), the link is reset to
     * 0 and the user is told. Otherwise the tap opens the slider chooser for a new departure time.
     * Linking itself happens only through the time-choices dialog.
     */
    private fun onDepartureClicked(resource: Resources, v: View) {
        if (FlightPlanState.getLinkedTime() == -1) {
            FlightPlanState.setLinkedTime(0)
            ToastHelper.dismiss()
            ToastHelper.show(
                activity, v,
                MessageFormat.format(
                    resource.getString(StringRes.toast_cancel_link_time),
                    resource.getString(StringRes.text_departure_time)
                )
            )
            if (MainActivity.isSettingM5()) {
                NetworkUtils.feedback(v.context)
            }
            // Redrawn so the departure field drops its active colour now that it is no longer
            // linked.
            refreshViews()
        } else {
            animateToTimeSlide(true)
        }
    }

    /**
     * Unless the clock is locked, a long press removes any link and moves the app clock to the
     * departure time. If no departure time is set, only the unlinking happens and no toast is
     * shown. The method always returns true, so the long press is consumed.
     */
    private fun onDepartureLongClicked(resource: Resources, v: View): Boolean {
        if (!activity.checkClockLocked()) {
            FlightPlanState.setLinkedTime(0)
            if (FlightPlanState.getDepartureTime() != null) {
                applyDepartureTime()
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity, activity.getSearchHelper()!!.getToastAnchor()!!,
                    MessageFormat.format(
                        resource.getString(StringRes.toast_as_current_time),
                        resource.getString(StringRes.text_departure_time)
                    )
                )
                refreshViews()
            }
        }

        return true
    }

    /**
     * The running animation is cancelled before the clock is set to the departure time, and the
     * time control is then told to redraw. The method does nothing while the departure time is
     * null.
     */
    private fun applyDepartureTime() {
        val departureTime = FlightPlanState.getDepartureTime()
        if (departureTime != null) {
            activity.cancelAnimation()
            activity.refreshElevationQuota(departureTime)
            MainActivity.getInstance().getTimeControl()!!.refreshTime()
        }
    }

    /**
     * Mirror of onDepartureClicked for the arrival end: a tap cancels an arrival link (1), and
     * otherwise opens the slider chooser with forward set to false.
     */
    private fun onArrivalClicked(resource: Resources, v: View) {
        if (FlightPlanState.getLinkedTime() == 1) {
            FlightPlanState.setLinkedTime(0)
            ToastHelper.dismiss()
            ToastHelper.show(
                activity, v,
                MessageFormat.format(
                    resource.getString(StringRes.toast_cancel_link_time),
                    resource.getString(StringRes.text_arrival_time)
                )
            )
            if (MainActivity.isSettingM5()) {
                NetworkUtils.feedback(v.context)
            }
            refreshViews()
        } else {
            animateToTimeSlide(false)
        }
    }

    /**
     * Mirror of onDepartureLongClicked using the arrival time; it also returns true in every case.
     */
    private fun onArrivalLongClicked(resource: Resources, v: View): Boolean {
        if (!activity.checkClockLocked()) {
            FlightPlanState.setLinkedTime(0)
            if (FlightPlanState.getArrivalTime() != null) {
                applyArrivalTime()
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity, activity.getSearchHelper()!!.getToastAnchor()!!,
                    MessageFormat.format(
                        resource.getString(StringRes.toast_as_current_time),
                        resource.getString(StringRes.text_arrival_time)
                    )
                )
                refreshViews()
            }
        }

        return true
    }

    private fun applyArrivalTime() {
        val arrivalTime = FlightPlanState.getArrivalTime()
        if (arrivalTime != null) {
            activity.cancelAnimation()
            activity.refreshElevationQuota(arrivalTime)
            MainActivity.getInstance().getTimeControl()!!.refreshTime()
        }
    }

    /**
     * A locked clock blocks the dialog entirely. The chosen item is applied inside
     * activity.performTimeChange rather than directly.
     */
    private fun onTimeChoicesClicked(v: View) {
        if (activity.checkClockLocked()) {
            return
        }

        app.time.DialogHelper.showChoiceDialog(
            activity, ArrayRes.airplane_time_choices, StringRes.title_choose_one,
            { selectedItem: Int? ->
                activity.performTimeChange {
                    onTimeChoiceSelected(v, selectedItem)
                }
            }, StringRes.action_cancel
        )
    }

    /**
     * The dialog index selects the action. 0 starts the flight now, and 1 ends it now; both clear
     * any link first. 2 and 3 move the clock to departure or arrival and then link that end to the
     * clock. Any other value, including null from the dialog, does nothing.
     */
    private fun onTimeChoiceSelected(
        v: View,
        selectedItem: Int?
    ) {
        when (selectedItem) {
            0 -> {
                FlightPlanState.setLinkedTime(0)
                val flightPlan = FlightPlanState.getFlightPath()
                if (flightPlan != null) {
                    // Passing continuous as false makes shiftByFlightDuration also refresh the
                    // time control, because this is a single change and not a slider drag.
                    this.shiftByFlightDuration(flightPlan, true, TimeUtils.currentTime(), false)
                }
                this.refreshViews()
            }

            1 -> {
                FlightPlanState.setLinkedTime(0)
                val flightPlan = FlightPlanState.getFlightPath()
                if (flightPlan != null) {
                    shiftByFlightDuration(flightPlan, false, TimeUtils.currentTime(), false)
                }
                refreshViews()
            }

            2 -> {
                // If no departure time is set yet, this call does nothing, but the link below is
                // still set; the next onTimeChanged then fills both times from the clock.
                applyDepartureTime()
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity, activity.getSearchHelper()!!.getToastAnchor()!!,
                    MessageFormat.format(
                        v.getContext().getString(StringRes.toast_link_time),
                        v.getContext().getString(StringRes.text_departure_time)
                    )
                )
                // The link is set only after the clock has moved and the toast is shown.
                FlightPlanState.setLinkedTime(-1)
                refreshViews()
            }

            3 -> {
                applyArrivalTime()
                ToastHelper.dismiss()
                ToastHelper.show(
                    activity, activity.getSearchHelper()!!.getToastAnchor()!!,
                    MessageFormat.format(
                        v.getContext().getString(StringRes.toast_link_time),
                        v.getContext().getString(StringRes.text_arrival_time)
                    )
                )
                FlightPlanState.setLinkedTime(1)
                refreshViews()
            }

            else -> {}
        }
    }

    /**
     * Centres the map on the plane's current position. The long press is consumed even when there
     * is no position and nothing happens.
     */
    private fun onNameLongClicked(view: View): Boolean {
        if (FlightPlanState.getCurrentPosition() != null) {
            val mainActivity = MainActivity.getInstance()
            mainActivity.moveTo(
                FlightPlanState.getCurrentPosition()!!.latitude,
                FlightPlanState.getCurrentPosition()!!.longitude,
                false
            )
        }
        return true
    }

    /**
     * If no position exists yet but a departure time does, the clock is first moved to the
     * departure time. The position is then read again rather than reusing the first check, so this
     * refresh can decide whether the camera step runs.
     */
    private fun onCameraClicked(view: View) {
        val departureTime = FlightPlanState.getDepartureTime()
        if (FlightPlanState.getCurrentPosition() == null && departureTime != null) {
            activity.refreshElevationQuota(departureTime)
            activity.getTimeControl()!!.refresh()
        }

        val destination = FlightPlanState.getCurrentPosition()
        if (destination != null) {
            // Photo position and altitude are applied together inside one camera session.
            activity.runInCameraSession {
                activity.applyPhotoPosition(destination)
                activity.applyAltitude(destination.altitude)
            }
        }
    }

    /**
     * The speed details toast appears only while a current position exists, so a tap before then
     * is ignored.
     */
    private fun onSpeedClicked(view: View) {
        if (FlightPlanState.getCurrentPosition() != null) {
            ToastHelper.show(activity, view, StringUtils.formatSpeedDetails(FlightPlanState.getSpeed()))
        }
    }

    /**
     * Three layouts are possible. With no flight path, only the load row shows. With a path, the
     * input row, close button and details show, and the result row appears only once a departure
     * time is known. The track and transit rows may be absent from the layout, so they are looked
     * up as nullable and hidden in every case.
     */
    fun refreshViews() {
        val rootView = rootView
        if (rootView == null) {
            return
        }

        val inputRow = rootView.findViewById<View>(IdRes.input_row)
        val loadRow = rootView.findViewById<View>(IdRes.load_row)
        val resultRow = rootView.findViewById<View>(IdRes.result_row)
        val trackRow = rootView.findViewById<View?>(IdRes.track_row)
        val transitRow = rootView.findViewById<View?>(IdRes.transit_row)
        val closeButton = rootView.findViewById<View>(IdRes.button_close)

        if (trackRow != null) {
            trackRow.setVisibility(View.GONE)
        }
        if (transitRow != null) {
            transitRow.setVisibility(View.GONE)
        }
        if (FlightPlanState.getFlightPath() == null) {
            inputRow.setVisibility(View.GONE)
            loadRow.setVisibility(View.VISIBLE)
            resultRow.setVisibility(View.GONE)
            closeButton.setVisibility(View.GONE)
        } else {
            val departureTime = FlightPlanState.getDepartureTime()
            val arrivalTime = FlightPlanState.getArrivalTime()
            // Missing departure or arrival times are shown as this placeholder, for both the time
            // line and the date line.
            var unknown = activity.getResources().getString(StringRes.text_unknown_value)
            TextViewHelper.setText(rootView, IdRes.text_name, FlightPlanState.getName())
            // The time zone is dereferenced with !! only on branches where a time exists, so a
            // null zone matters only once a time has been set.
            var timeZone = TimeUtils.timeZone
            // The active colour marks the field currently linked to the clock; the other field
            // keeps the editable colour.
            var color = ColorHelper.getColor(
                rootView.getContext(), if
                    (FlightPlanState.getLinkedTime() == -1) ColorRes.active_value else ColorRes.editable_value
            )
            TextViewHelper.setColoredText(
                rootView, IdRes.text_departure,
                if
                        (departureTime == null) unknown else DateFormatter.formatShortTimeMillis(
                    rootView.getContext(), departureTime, timeZone!!
                ), color
            )
            TextViewHelper.setText(
                rootView, IdRes.hint_departure_bottom,
                if (departureTime == null) unknown else DateFormatter.formatDateOnly(
                    rootView.getContext(), departureTime,
                    timeZone!!
                )
            )
            color = ColorHelper.getColor(
                rootView.getContext(), if
                    (FlightPlanState.getLinkedTime() == 1) ColorRes.active_value else ColorRes.editable_value
            )
            TextViewHelper.setColoredText(
                rootView, IdRes.text_arrival,
                if
                        (arrivalTime == null) unknown else DateFormatter.formatShortTimeMillis(
                    rootView.getContext(), arrivalTime, timeZone!!
                ), color
            )
            TextViewHelper.setText(
                rootView, IdRes.hint_arrival_bottom,
                if (arrivalTime == null) unknown else DateFormatter.formatDateOnly(
                    rootView.getContext(), arrivalTime,
                    timeZone!!
                )
            )
            inputRow.setVisibility(View.VISIBLE)
            closeButton.setVisibility(View.VISIBLE)
            bindFlightDetails(rootView)

            if (FlightPlanState.getDepartureTime() == null) {
                resultRow.setVisibility(View.GONE)
                loadRow.setVisibility(View.GONE)
            } else if (FlightPlanState.getFlightPath() == null) {
                resultRow.setVisibility(View.GONE)
                loadRow.setVisibility(View.GONE)
            } else {
                resultRow.setVisibility(View.VISIBLE)
                loadRow.setVisibility(View.GONE)
            }
        }
    }

    /**
     * The two help strings are joined with a blank line between them and shown in a single message
     * dialog.
     */
    fun showHelpDialog() {
        val activity = this.activity
        app.time.DialogHelper.showMessageDialog(
            activity, StringRes.ephemeris_pages_flight_planning,
            this.activity.getString(StringRes.help_airplane_kml) + "\n\n" +
                    this.activity.getString(StringRes.help_airplane_kml_format), StringRes.action_close
        )
    }

    /**
     * Any drawn path is removed before the current one is added, so after reset the map is left
     * with no path. The zoom call runs whether or not a path exists.
     */
    fun refreshOverlays() {
        val bingMaps = MainActivity.getMap()!!
        bingMaps.onDetach()
        bingMaps.removeFlightPath()
        if (FlightPlanState.getFlightPath() != null) {
            MainActivity.getMap()!!.addFlightPath(FlightPlanState.getFlightPath())
        }

        MainActivity.getMap()!!.zoomIn()
    }

    /**
     * With a current position, the message is hidden and bearing, height, speed and a climb or
     * descend hint are shown; without one, only the message shows. The hint uses strict
     * thresholds. A vertical speed of 150 shows climb, -150 shows descend, and anything from -100
     * to 100 inclusive shows an empty hint.
     */
    fun bindFlightDetails(view: View) {
        val value = FlightPlanState.getCurrentPosition()
        if (value != null) {
            view.findViewById<View>(IdRes.text_flight_message).setVisibility(View.GONE)
            view.findViewById<View>(IdRes.result_row_details).setVisibility(View.VISIBLE)
            TextViewHelper.setText(
                view, IdRes.text_bearing,
                StringUtils.formatBearing(FlightPlanState.getBearing())
            )
            val unitNames = MainActivity.getUnitNames()
            // The altitude is multiplied by 1000 before being handed to formatHeight together with
            // the unit names.
            val height =
                StringUtils.formatHeight(unitNames, value.altitude * 1000)
            TextViewHelper.setText(view, IdRes.text_height, height)
            TextViewHelper.setText(view, IdRes.text_speed, StringUtils.formatSpeed(FlightPlanState.getSpeed()))
            var status = ""
            if (FlightPlanState.getVerticalSpeed() > 100.0) {
                status = view.getResources().getString(StringRes.text_climb)
            } else if (FlightPlanState.getVerticalSpeed() < -100.0) {
                status = view.getResources().getString(StringRes.text_descend)
            }
            TextViewHelper.setText(view, IdRes.hint_height_bottom, status)
        } else {
            view.findViewById<View>(IdRes.text_flight_message).setVisibility(View.VISIBLE)
            view.findViewById<View>(IdRes.result_row_details).setVisibility(View.GONE)
        }
    }

    /**
     * Anchors one end of the flight at currentTime and places the other end by the flight
     * duration. Example: currentTime 10,000,000 ms and a duration of 3600.5 s give 3,600,500 ms.
     * Going forward, departure is 10,000,000 and arrival is 13,600,500. Going backward, arrival is
     * 10,000,000 and departure is 6,399,500. The cast throws if the last point is null.
     */
    private fun shiftByFlightDuration(
        flightPlan: MutableList<out OrientedPoint?>,
        forward: Boolean,
        currentTime: Long,
        continuous: Boolean
    ) {
        // the last point's offset in seconds is the flight duration
        val duration = CollectionUtils.lastItem(flightPlan) as OrientedPoint
        if (forward) {
            FlightPlanState.setDepartureTime(currentTime)
            // toLong truncates toward zero, so any fraction of a millisecond is dropped.
            FlightPlanState.setArrivalTime(currentTime + (duration.heading * 1000).toLong())
        } else {
            FlightPlanState.setArrivalTime(currentTime)
            FlightPlanState.setDepartureTime(currentTime - (duration.heading * 1000).toLong())
        }
        refreshViews()
        // During a continuous slider drag, only the panel is redrawn, and the time control refresh
        // is skipped.
        if (!continuous) {
            MainActivity.getInstance().getTimeControl()!!
                .refresh()
        }
    }

    /**
     * TimeChooser receives a supplier for the starting time and a callback that applies the picked
     * time. forward picks departure and false picks arrival.
     */
    fun animateToTime(forward: Boolean) {
        TimeChooser.choose(
            forward,
            { selectArrivalOrDeparture(forward) },
            { selectedTime -> applyListTimesAt(forward, selectedTime as Long) })
    }

    /**
     * The Boolean parameter chooses which end to read: true returns the departure time, false the
     * arrival time.
     */
    private fun selectArrivalOrDeparture(currentTime: Boolean): Long {
        return (if (currentTime) getDepartureTime() else getArrivalTime())
    }

    /**
     * The picked time becomes the departure time when forward is true, and the arrival time
     * otherwise. Without a loaded path, nothing changes.
     */
    private fun applyListTimesAt(forward: Boolean, selectedTime: Long) {
        val flightPlan = FlightPlanState.getFlightPath()
        if (flightPlan != null) {
            shiftByFlightDuration(flightPlan, forward, selectedTime, false)
        }
    }

    /**
     * The state is cleared first, so that both the view refresh and the overlay refresh read the
     * emptied state.
     */
    fun reset() {
        FlightPlanState.clear()
        refreshViews()
        refreshOverlays()
    }

    /**
     * Falls back to the current clock time when no departure is stored, so the chooser always gets
     * a starting value.
     */
    private fun getDepartureTime(): Long {
        return FlightPlanState.getDepartureTime() ?: TimeUtils.currentTime()
    }

    /**
     * The same fallback to the current clock time, applied when no arrival time is stored.
     */
    private fun getArrivalTime(): Long {
        return FlightPlanState.getArrivalTime() ?: TimeUtils.currentTime()
    }

    /**
     * Slider-based version of animateToTime; this is the one the departure and arrival taps use.
     */
    fun animateToTimeSlide(forward: Boolean) {
        TimeChooser.chooseWithSlider(
            forward,
            { selectArrivalOrDeparture(forward) },
            { selectedTime -> applyListTimesAt(forward, selectedTime as Long) })
    }

    /**
     * With a path loaded, only the linked end is re-anchored to the current clock time, and with
     * no link nothing happens. The drag-mode flag is passed as continuous, so the time control is
     * not refreshed while the slider is being dragged. The reverse argument is not used.
     */
    override fun onTimeChanged(reverse: Boolean) {
        val flightPlan = FlightPlanState.getFlightPath()
        if (flightPlan != null) {
            if (FlightPlanState.getLinkedTime() == -1) {
                shiftByFlightDuration(
                    flightPlan, true, TimeUtils.currentTime(),
                    DefaultCalendarSlider.isDragMode()
                )
            }
            if (FlightPlanState.getLinkedTime() == 1) {
                shiftByFlightDuration(
                    flightPlan, false, TimeUtils.currentTime(),
                    DefaultCalendarSlider.isDragMode()
                )
            }
        }
    }

    override fun onTimeChangeFinished(reverse: Boolean) {
    }
}
