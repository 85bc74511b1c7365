/*
 * Builds the satellite transit panel, fills it from SatelliteStore and StarsState, and keeps the
 * map in step with it. setActivity must run first: it stores the activity, inflates rootView and
 * wires the click handlers. refreshView then redraws everything from the stores. It shows either
 * the search row or the result row, with the selected transit's time, duration, separation and
 * angular size. The range and target pickers in the companion write the choice into
 * SatelliteStore, clear any transit result and redraw. refreshIndicators eases the map to the
 * result location, or to a fallback location when there is no result.
 */
package app.ephemeris

import app.time.DialogHelper
import app.time.ColorHelper
import app.time.DateFormatter
import app.time.ToastHelper
import app.time.TextViewHelper
import state.DurationFormatter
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
import com.dorvodor.photographertools.common.elevation.ElevationDownloader
import com.dorvodor.photographertools.common.list.StarsListActivity
import time.TimeUtils
import solar.Nebula
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import geomath.AngleUtils
import optics.ScreenInfo
import text.StringFormatter.formatWith
import util.NullSafe
import app.names.NebulaFormatter
import app.location.LocationTracker
import java.util.Calendar

class SatelliteTransitView {

    /**
     * Null until setActivity inflates the layout, and also if inflation returns null; refreshView
     * does nothing while it is null.
     */
    var rootView: View? = null
        private set

    /**
     * Bound to the tap-to-search row; the view argument is ignored, so onResultChosen can also
     * start a search by passing null.
     */
    private val search = { view: View? ->
        this.onSearchClick(view)
    }

    /**
     * This lambda and the next two each show a short explanatory toast anchored at the tapped
     * value view.
     */
    private val selectTransitDuration = { view: View ->
        this.showTransitDurationHint(view)
    }

    private val selectAngularSeparation = {view: View ->
        this.showAngularSeparationHint(view)
    }

    private val selectAngularSize = {view: View ->
        this.showAngularSizeHint(view)
    }

    /**
     * Set only by setActivity; every method that uses activity!! throws NullPointerException if
     * called before it.
     */
    private var activity: MainActivity? = null

    /**
     * Bound to the results/pages text. The search reruns only after the storage permission request
     * has invoked onResultChosen.
     */
    private val onResultClick = { view: View? ->
        this.onResultClick(view)
    }

    /**
     * A new search starts only when checkDownload returns false. The explicit Unit gives this
     * lambda the () -> Unit type that requestStoragePermission takes.
     */
    private val onResultChosen = {
        if (!ElevationDownloader.checkDownload(MainActivity.shared.instance(), true)) {
            this@SatelliteTransitView.onSearchClick(null)
        }
        Unit
    }

    private val onNextDaysClick = { view: View? ->
        this.onNextDaysClick(view)
    }

    /**
     * Passed to the next-days picker and run after a choice is made.
     */
    private val onNextDaysChosen = {
        this@SatelliteTransitView.resetAfterNextDays()
    }

    private val onRangeClick = { view: View ->
        this.onRangeClick(view)
    }

    /**
     * Clears the transit result before both refreshes, so the activity and this panel read no
     * result and show the search row again.
     */
    private val onRangeChosen = {
        SatelliteStore.setTransitResult(null)
        MainActivity.shared.instance().refreshUI()
        this@SatelliteTransitView.refreshView()
    }

    private val onHelpClick = { view: View? ->
        this.onHelpClick(view)
    }

    private val onTargetChosen = {
        this.resetAfterTarget()
    }

    /**
     * Same steps as onRangeChosen. The result is cleared first because refreshView decides between
     * the search and result rows from transitResult.
     */
    private fun resetAfterNextDays() {
        SatelliteStore.setTransitResult(null)
        MainActivity.shared.instance().refreshUI()
        refreshView()
    }

    /**
     * Identical to resetAfterNextDays; it runs after the target type changes.
     */
    private fun resetAfterTarget() {
        SatelliteStore.setTransitResult(null)
        MainActivity.shared.instance().refreshUI()
        refreshView()
    }

    private fun onSearchClick(view: View?) {
        SatelliteStore.startSearch(this)
    }

    private fun showTransitTimeHint(view: View) {
        ToastHelper.showToast(activity!!, view, activity!!.getString(StringRes.toast_transit_time))
    }

    private fun showTransitDurationHint(view: View) {
        ToastHelper.showToast(activity!!, view, activity!!.getString(StringRes.toast_transit_duration))
    }

    private fun showAngularSeparationHint(view: View) {
        ToastHelper.showToast(activity!!, view, activity!!.getString(StringRes.toast_transit_angular_separation))
    }

    private fun showAngularSizeHint(view: View) {
        ToastHelper.showToast(activity!!, view, activity!!.getString(StringRes.toast_transit_angular_size))
    }

    private fun onNextDaysClick(view: View?) {
        TransitPanel.showNextDaysPicker(activity!!, onNextDaysChosen)
    }

    /**
     * Returns its argument unchanged. It serves as the body of the lambda given to
     * bindTimeSelector, so a long click yields the transit's calendar.
     */
    private fun passCalendar(calendar: Calendar): Calendar {
        return calendar
    }

    private fun onRangeClick(view: View) {
        showRangePicker(activity!!, onRangeChosen)
    }

    private fun onTargetClick(view: View) {
        showTransitTypeDialog(activity!!, onTargetChosen)
    }

    private fun onResultClick(view: View?) {
        MainActivity.shared.instance().requestStoragePermission(onResultChosen)
    }

    private fun onHelpClick(view: View?) {
        showHelpDialog()
    }

    private fun showHelpDialog() {
        val cxt = activity
        val title = StringRes.ephemeris_pages_satellite_transit
        // The dialog message is the steps help and the results help, separated by a blank line.
        val message = cxt!!.getString(StringRes.help_transit_steps) + "\n\n" + cxt.getString(StringRes.help_transit_results)
        DialogHelper.showMessage(cxt, title, message, StringRes.action_close)
    }

    /**
     * Rebuilds every text, icon and visibility from the current store state, so it can be called
     * after any change. It ends by recentring the map and refreshing the activity UI.
     */
    fun refreshView() {
        val v = rootView ?: return
        val cxt: Context = v.context
        val res = v.resources

        // The next-days text is taken by index from a string array. Range is multiplied by 1000
        // before formatDistance, so a stored 5.0 is formatted as 5000.0.
        TextViewHelper.setText(v, IdRes.text_satellite, SatelliteStore.satelliteName())
        TransitPanel.refreshTle(v)

        // Next days
        TextViewHelper.setText(v, IdRes.text_next_days, activity!!.getResources().getStringArray(ArrayRes.range_values_next_days)[SatelliteStore.nextDaysIndex(SatelliteStore.nextDays())])

        // Range km
        TextViewHelper.setText(v, IdRes.text_value2, StringUtils.formatDistance(MainActivity.shared.getUnitNames(), SatelliteStore.range() * 1000.0))

        // Target
        val profileType = SatelliteStore.targetType()
        // Target codes: 0 sun and moon, 1 sun, 2 moon, and any other value a star or nebula. These
        // match the option order in showTransitTypeDialog.
        val s: String
        val iconDrawable: Drawable
        when (profileType) {
            0 -> {
                s = res.getString(StringRes.text_both_transit)
                iconDrawable = ColorHelper.drawable(cxt, DrawableRes.label_sun_moon)
            }
            1 -> {
                s = res.getString(StringRes.text_solar_transit)
                iconDrawable = ColorHelper.drawable(cxt, DrawableRes.label_sun)
            }
            2 -> {
                s =  res.getString(StringRes.text_lunar_transit)
                iconDrawable = ColorHelper.drawable(cxt, DrawableRes.label_full_moon)
            }
            else -> {
                // The name is chosen in this order: a Nebula goes through NebulaFormatter; a
                // positive nameRes gives a string resource; a non-blank designation is trimmed ("
                // Vega " becomes "Vega"); otherwise "HIP " plus the number, e.g. "HIP 123". With
                // no selection the generic star text is shown.
                val cs = StarsState.selectedEvent()
                s = if (cs != null) {
                    if (cs is Nebula) {
                        NebulaFormatter.format(PlanItApp.Companion2.appContext(), cs)
                    } else {
                        if (cs.nameRes() > 0) {
                            activity!!.getResources().getString(cs.nameRes())
                        } else {
                            val name = cs.designation()
                            if (!name.isNullOrBlank()) {
                                name.trim()
                            } else {
                                "HIP " + cs.hipNumber()
                            }
                        }
                    }
                } else {
                    v.context.getString(StringRes.text_star)
                }
                iconDrawable = ColorHelper.drawable(cxt, DrawableRes.label_star_6)
            }
        }

        TextViewHelper.setText(v, IdRes.text_target, s)
        TextViewHelper.setIcon(v, IdRes.text_target, iconDrawable)

        val tapToSearch = v.findViewById<TextView>(IdRes.tap_to_search)
        tapToSearch.text = res.getString(StringRes.text_tap_to_search)

        val rowSearch = v.findViewById<View>(IdRes.search)
        val rowTransit = v.findViewById<View>(IdRes.row2)
        val textTransitDate = v.findViewById<TextView>(IdRes.transit_date)
        val textTransitDateBottom = v.findViewById<TextView>(IdRes.transit_date_bottom_hint)
        val textTransitDuration = v.findViewById<TextView>(IdRes.text_transit_duration)
        val hintTransitDuration = v.findViewById<TextView>(IdRes.hint_transit_duration)
        val textAngularSeparation = v.findViewById<TextView>(IdRes.text_angular_separation)
        val hintAngularSeparation = v.findViewById<TextView>(IdRes.hint_angular_separation)
        val textAngularSize = v.findViewById<TextView>(IdRes.text_angular_size)
        val hintAngularSize = v.findViewById<TextView>(IdRes.hint_angular_size)
        val hintAngularSizeBottom = v.findViewById<TextView>(IdRes.hint_angular_size_bottom)

        // With no result the search row shows, but it stays hidden while a search is running.
        val selected = SatelliteStore.transitResult()
        if (selected == null) {
            rowTransit.visibility = View.GONE
            rowSearch.visibility = if (SatelliteStore.isSearching()) View.GONE else View.VISIBLE
        } else {
            rowTransit.visibility = View.VISIBLE
            rowSearch.visibility = View.GONE

            val textPages = v.findViewById<TextView>(IdRes.text_pages)
            // The results text is built from the transit count and is reused below, either alone
            // or with the select prompt after it.
            val text = BinderHolder.viewBinder.resultsText(cxt, selected.transits()!!.size)
            if (selected.transits()!!.size > 0) {
                if (selected.selected() != null) {
                    v.findViewById<View>(IdRes.result_row_details).visibility = View.VISIBLE

                    // Shows the position of the selected transit among all results: the third of
                    // five gives indexOf 2 plus 1, so 3 and 5 fill the text_out_of format.
                    textPages.text = (v.context.getString(StringRes.text_out_of)).formatWith(selected.transits()!!.indexOf(selected.selected()) + 1, selected.transits()!!.size)

                    if (selected.details() != null) {
                        textTransitDate.visibility = View.VISIBLE
                        // The calendar from now() is only a holder; its time is overwritten with
                        // the transit's millisecond time.
                        val transitDate = TimeUtils.now()
                        transitDate.timeInMillis = selected.details()!!.time()
                        textTransitDate.text = DateFormatter.formatMillisTime(v.context, transitDate)
                        // The lambda captures transitDate, so a long click later moves the clock
                        // to this transit.
                        bindTimeSelector(v, IdRes.transit_date) { passCalendar(transitDate) }

                        textTransitDateBottom.visibility = View.VISIBLE
                        textTransitDateBottom.text = DateFormatter.formatMediumDate(v.context, transitDate)

                        // These result type codes differ from the target codes: 0 is sun, 1 is
                        // moon (drawn from current sun/moon data) and any other value is a star.
                        if (selected.selected()!!.type() == 0) {
                            TextViewHelper.setIcon(v, IdRes.transit_date, ColorHelper.drawable(cxt, DrawableRes.label_sun))
                        } else if (selected.selected()!!.type() == 1) {
                            TextViewHelper.setIcon(v, IdRes.transit_date, BitmapDrawable(res, ImageFactory.moonBitmap(AppSettings2.sunMoonData)))
                        } else {
                            TextViewHelper.setIcon(v, IdRes.transit_date, ColorHelper.drawable(cxt, DrawableRes.label_star_6))
                        }

                        textTransitDuration.visibility = View.VISIBLE
                        hintTransitDuration.visibility = View.VISIBLE
                        // A duration of exactly 0.0 is shown as unknown. Any other value is
                        // divided by 1000 before formatting, so 1500.0 becomes 1.5.
                        if (selected.details()!!.duration() == 0.0) {
                            textTransitDuration.text = res.getString(StringRes.text_unknown_value)
                        } else {
                            textTransitDuration.text = StringUtils.formatDuration(selected.details()!!.duration() / 1000.0)
                        }

                        textAngularSeparation.visibility = View.VISIBLE
                        hintAngularSeparation.visibility = View.VISIBLE
                        // Double.MAX_VALUE marks an unknown separation; other values are formatted
                        // with one decimal place.
                        if (selected.details()!!.separation() == Double.MAX_VALUE) {
                            textAngularSeparation.text = res.getString(StringRes.text_unknown_value)
                        } else {
                            textAngularSeparation.text = StringUtils.formatAngle(selected.details()!!.separation(), 1)
                        }

                        // An angular size of 0.0 hides the value and both hints. Otherwise the
                        // size is also shown in pixels, computed for the current screen and
                        // camera.
                        if (SatelliteStore.angularSize() == 0.0) {
                            textAngularSize.visibility = View.GONE
                            hintAngularSize.visibility = View.GONE
                            hintAngularSizeBottom.visibility = View.GONE
                        } else {
                            textAngularSize.text = StringUtils.formatAngularSize(SatelliteStore.angularSize())
                            textAngularSize.visibility = View.VISIBLE

                            val pixelsSize = AngleUtils.toPixels(ScreenInfo.current(), DurationFormatter.camera(), SatelliteStore.angularSize())
                            hintAngularSizeBottom.text = StringUtils.formatWithUnit(pixelsSize, res.getString(StringRes.unit_pixels))
                            hintAngularSizeBottom.visibility = View.VISIBLE
                            hintAngularSize.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // Transits exist but none is selected yet, so the count is followed by a comma
                    // and a prompt to pick one.
                    textPages.text = text.toString() + res.getString(StringRes.separator_comma) +
                        res.getString(StringRes.text_tap_to_select_transit)
                    v.findViewById<View>(IdRes.result_row_details).visibility = View.GONE
                }
            } else {
                // No transits were found: the details row is hidden and only the count text is
                // shown.
                v.findViewById<View>(IdRes.result_row_details).visibility = View.GONE
                textPages.text = text
            }
            // The pages text is styled as an editable value with a refresh icon; tapping it reruns
            // the search through onResultClick.
            textPages.setCompoundDrawablesWithIntrinsicBounds(ColorHelper.drawable(cxt, DrawableRes.menu_refresh), null, null, null)
            textPages.setTextColor(ColorHelper.color(cxt, ColorRes.editable_value))
            textPages.setOnClickListener(onResultClick)
        }

        refreshIndicators()
        activity!!.refreshUI()
    }

    /**
     * With a result the map is styled for it; otherwise everything is shown. Both branches require
     * MainActivity.shared.map to be non-null.
     */
    fun showTransitOnMap() {
        val profile = SatelliteStore.transitResult()
        if (profile != null) {
            val map = MainActivity.shared.map!!
            map.setMapStyle(profile)
        } else {
            val map = MainActivity.shared.map!!
            map.showAll()
        }
    }

    /**
     * Gives the view a short click that shows the transit-time toast and a long click that moves
     * the clock to the supplied time.
     */
    fun bindTimeSelector(view: View, id: Int, time: () -> Calendar?) {
        // a long click moves the clock to the given time unless the clock is locked
        val onLongClick = { _: View ->
            if (!activity!!.checkClockLocked()) {
                // The time lambda is evaluated when the long click happens, not when it is bound;
                // a null calendar leaves the clock as it is.
                val calendar = time.invoke()
                if (calendar != null) {
                    // The elevation quota is refreshed for the new time before TimeUtils is
                    // invalidated.
                    activity!!.refreshElevationQuota(calendar.timeInMillis)
                    TimeUtils.invalidate()
                }
            }
            true
        }
        // If the id is not found in the view, no listeners are attached.
        val textView = view.findViewById<View>(id)
        if (textView != null) {
            textView.setOnLongClickListener(ListenerFactory.longClickListener(onLongClick))
            textView.setOnClickListener { clicked -> showTransitTimeHint(clicked) }
        }
    }

    /**
     * Must be called before refreshView or any click handler can run. The layout is inflated with
     * no parent, and the caller attaches rootView.
     */
    fun setActivity(activity: MainActivity) {
        this.activity = activity

        val inflater = activity.getLayoutInflater()
        rootView = inflater.inflate(LayoutRes.ephemeris_satellite_transit, null)
        if (rootView == null) {
            return
        }
        val textSatellite = rootView!!.findViewById<View>(IdRes.text_satellite)
        val imageTle = rootView!!.findViewById<View>(IdRes.image_tle)

        // Sets up the satellite name and TLE image views for the current TLE source.
        TransitPanel.setupSatellite(this.activity!!, textSatellite, imageTle, TleSource.current())

        rootView!!.findViewById<View>(IdRes.text_next_days).setOnClickListener(onNextDaysClick)
        rootView!!.findViewById<View>(IdRes.text_value2).setOnClickListener(onRangeClick)
        rootView!!.findViewById<View>(IdRes.text_target).setOnClickListener { view -> onTargetClick(view) }
        rootView!!.findViewById<TextView>(IdRes.tap_to_search).setOnClickListener(search)

        rootView!!.findViewById<View>(IdRes.text_transit_duration).setOnClickListener(selectTransitDuration)
        rootView!!.findViewById<View>(IdRes.text_angular_separation).setOnClickListener(selectAngularSeparation)
        rootView!!.findViewById<View>(IdRes.text_angular_size).setOnClickListener(selectAngularSize)
        rootView!!.findViewById<View>(IdRes.help).setOnClickListener(onHelpClick)
    }

    /**
     * Pickers and map helpers that need no panel instance; they talk to SatelliteStore and
     * MainActivity.shared directly.
     */
    companion object TransitHelper {
        /**
         * Builds display labels in the same order as rangeValues. Each stored value is multiplied
         * by 1000 for formatDistance, so 10 becomes 10000.0 in the user's units.
         */
        fun showRangePicker(context: Context, callback: () -> Unit) {
            val list = ArrayList<String>()
            var i = 0
            val s = SatelliteStore.rangeValues().size
            while (i < s) {
                list.add(StringUtils.formatDistance(MainActivity.shared.getUnitNames(),
                                SatelliteStore.rangeValues()[i] * 1000.0).toString())
                i++
            }

            BinderHolder.viewBinder.showSingleChoice(
                    context,
                    context.getString(StringRes.title_choose_one),
                    SatelliteStore.rangeValues(),
                    list.toTypedArray(),
                    SatelliteStore.range()
            ) {
                // Stores the chosen range and recentres the map before the caller's callback
                // clears the result and redraws.
                SatelliteStore.setRange(it!!)
                refreshIndicators()
                callback.invoke()
            }
        }

        // Opens the star list when a star is the transit target
        private fun showEphemerisInfo2(activity: Activity) {
            // Does nothing unless the target is a star. It updates the star state for the current
            // location and time, then opens the star list with request code 1015.
            if (SatelliteStore.isStarTarget()) {
                StarsState.update(LocationTracker.currentLocation, TimeUtils.getCalendar())
                val intent = Intent(activity, StarsListActivity::class.java)
                intent.putExtra("EXTRA_TITLE", activity.getString(StringRes.title_star))
                intent.putExtra("EXTRA_RESULT_TYPE", ResultType.Stars.ordinal)
                activity.startActivityForResult(intent, 1015)
            }
        }

        /**
         * Builds the label for option 3 with the same rules as refreshView. If no event is
         * selected, it first selects the first entry from loadStars, which must not be empty.
         */
        fun showTransitTypeDialog(activity: Activity, callback2: () -> Unit) {
            var s: String
            if (StarsState.selectedEvent() is Nebula) {
                s = NebulaFormatter.format(PlanItApp.Companion2.appContext(), StarsState.selectedEvent() as Nebula)
            } else {
                if (StarsState.selectedEvent() == null) {
                    StarsState.setSelectedEvent(EphemerisFragment.loadStars(PlanItApp.Companion2.appContext())[0])
                }
                val cs =  StarsState.selectedEvent()!!
                if (cs.nameRes() > 0) {
                    s = activity.getString(cs.nameRes())
                } else {
                    val name = cs.designation()
                    if (!name.isNullOrBlank()) {
                        s = name.trim()
                    } else {
                        s = "HIP " + cs.hipNumber()
                    }
                }
            }

            // The label order matches the codes 0 to 3 passed below and the target codes used in
            // refreshView.
            val values = arrayOf(activity.getString(StringRes.text_solar_lunar_transit),
                    activity.getString(StringRes.text_solar_transit),
                    activity.getString(StringRes.text_lunar_transit),
                    s)
            BinderHolder.viewBinder.showSingleChoice(activity,
                    activity.getString(StringRes.title_choose_one),
                    intArrayOf(0, 1, 2, 3),
                    values,
                    SatelliteStore.targetType())
            {
                // The callback runs before the star list opens, so the panel is already reset when
                // the list appears.
                SatelliteStore.setTargetType(it!!)

                callback2.invoke()
                showEphemerisInfo2(activity)
            }
        }

        /**
         * Moves the map without changing bearing, zoom or tilt. It targets the result location,
         * otherwise the store location, otherwise DurationFormatter's location; if all are null
         * the map stays where it is.
         */
        fun refreshIndicators() {
            val selected = SatelliteStore.transitResult()
            val map = MainActivity.shared.map!!

            // Buildings are turned on again on every call, whatever the earlier map state was.
            map.setBuildingsEnabled(true)
            val latlng = if (selected != null) {
                selected.location()
            } else {
                NullSafe.firstNonNull(SatelliteStore.location(), DurationFormatter.location())
            }
            if (latlng != null) {
                // Bearing, zoom and tilt stay as they are (-1).
                MainActivity.shared.map!!.easeTo(latlng.latitude, latlng.longitude, -1f, -1f, -1f)
            }
        }
    }
}
