package app.ephemeris

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import time.TimeUtils
import text.StringFormatter
import astro.ResultKeys
import app.time.DialogHelper
import app.time.ToastHelper
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.controls.TouchFeedbackListener
import com.dorvodor.photographertools.common.list.ResultListActivity

/**
 * Builds and drives the tide search panel. It inflates the layout, wires its controls and redraws
 * the panel from the shared TideSearchState and AppPreferences. createView must run first, because
 * every handler and HeightInputBinder dereference the stored activity with !!.
 */
class TideSearchView {
    /**
     * Stays null until createView inflates the layout. refreshIndex and updateViews return early
     * while it is null.
     */
    var tideView: View? = null
        private set
    private var activity: MainActivity? = null

    /**
     * Stores the index in the shared TideSearchState, then moves the app clock to that entry's
     * time. The entry must be a Map holding a Long under ResultKeys.timeKey(); a missing value
     * throws at the !!. Callers must pass an index inside tides, as moveToTideEvent checks.
     */
    private fun selectTideResult(index: Int, result: TideSearchResult) {
        TideSearchState.selectedIndex = index

        val results = result.tides!!
        val timestamp = (results[index] as Map<*, *>)[ResultKeys.timeKey()] as Long?
        TimeUtils.setTime(timestamp!!, false)
    }

    /**
     * Flips the stored preference first, so the toast text, the chart redraw and the layer update
     * all see the new state.
     */
    private fun toggleTide(v: View) {
        AppPreferences.tideEnabled = !AppPreferences.tideEnabled
        ToastHelper.show(
            activity!!,
            v,
            activity!!.getString(if (AppPreferences.tideEnabled) StringRes.toast_show_tide else StringRes.toast_hide_tide)
        )

        val timeControl = MainActivity.current.timeControl!!
        timeControl.tideChart().invalidate()
        activity!!.updateTideLayer(false)
    }

    private fun openStationPicker(v: View) {
        TideStationPicker.showPicker()
    }

    /**
     * The dialog opens with the current TideSearchState.height. HeightInputBinder converts between
     * that encoded height and the radio buttons and text field.
     */
    private fun showHeightDialog(v: View) {
        DialogHelper.showInputDialog(
            activity!!,
            StringRes.title_tide_height,
            -1,
            LayoutRes.input_tide_height,
            HeightInputBinder(this),
            StringRes.action_set,
            IdRes.clear,
            TideSearchState.height
        ) { result, _ ->
            val doubleResult = result as Double?
            activity!!.runInEphemerisSession {
                // A null dialog result is stored as height 0.0. The refresh then redraws the time
                // control, which works from the new height.
                TideSearchState.height = doubleResult ?: 0.0
                MainActivity.current.timeControl!!.refresh()
            }
        }
    }

    private fun onPreviousClick(v: View) {
        moveToTideEvent(true)
    }

    private fun onNextClick(v: View) {
        moveToTideEvent(false)
    }

    /**
     * Does nothing while the clock is locked or when there are no results. The list screen
     * receives the current selectedIndex along with the result type, so it can open at the
     * selected entry.
     */
    private fun openSearchResults(v: View, bottomPanelView: View) {
        if (activity!!.checkClockLocked()) return
        val result = TideSearchState.result
        if (result.results == null || result.results!!.size <= 0) return

        val intent = Intent(activity, ResultListActivity::class.java).apply {
            // The caller passes the station text view here, so the list title is the station name
            // currently shown.
            putExtra("EXTRA_TITLE", (v as TextView).text)
            putExtra(
                "EXTRA_SUB_TITLE",
                StringFormatter.format(
                    activity!!.getString(StringRes.title_tide_search_results_subtitle),
                    tideView!!.findViewById<TextView>(IdRes.text_tide_height).text
                )
            )
            putExtra("EXTRA_RESULT_TYPE", ResultType.TideSearch.ordinal)
            putExtra("EXTRA_RESULT_INDEX", TideSearchState.selectedIndex)
        }
        activity!!.startActivityForResult(intent, 1012)
    }

    /**
     * Resets paging and maps the selection onto the current tide list before redrawing. Returning
     * true consumes the long click, so no ordinary click follows.
     */
    private fun onTideLongClick(v: View): Boolean {
        TimeControl.resetPaging()
        refreshIndex()
        updateViews()
        return true
    }

    /**
     * Steps the selection one tide event back or forward from TideSearchState.selectedIndex. It is
     * ignored while the clock is locked or before any tides exist.
     */
    fun moveToTideEvent(isPrevious: Boolean) {
        if (activity!!.checkClockLocked()) return
        val result = TideSearchState.result
        if (result.tides == null) return

        val resultIndex = if (isPrevious) {
            ResultIndexFinder.previousIndex(result.tides!!, TideSearchState.selectedIndex)
        } else {
            ResultIndexFinder.nextIndex(result.tides!!, TideSearchState.selectedIndex)
        }

        // An index outside tides, such as a negative one, leaves the selection and the clock
        // unchanged. The page-changed notice is sent only after an actual move.
        if (resultIndex >= 0 && resultIndex < result.tides!!.size) {
            activity!!.runInOverlaySession {
                selectTideResult(resultIndex, result)
            }
            TimeControl.notifyPageChanged()
        }
    }

    /**
     * The activity is saved before anything else, because the listeners set up below reach it
     * through the nullable field. The predictor is initialized here only when it reports it is not
     * ready.
     */
    fun createView(activity: MainActivity) {
        this.activity = activity

        if (TideSearchState.predictor!!.isReady().not()) {
            TideSearchState.predictor!!.initialize(null, null)
        }

        tideView = activity.layoutInflater.inflate(LayoutRes.ephemeris_tide_search, null)
        tideView?.let {
            it.findViewById<View>(IdRes.enable_tide).setOnClickListener { toggleTide(it) }

            val textTideStation = it.findViewById<View>(IdRes.text_tide_station)
            textTideStation.setOnClickListener { v -> openStationPicker(v) }
            it.findViewById<View>(IdRes.text_tide_height).setOnClickListener { v -> showHeightDialog(v) }

            TimeControl.bindDateRange(
                it,
                IdRes.text_start_date,
                IdRes.text_end_date
            )

            it.findViewById<View>(IdRes.previous).setOnClickListener { v -> onPreviousClick(v) }
            it.findViewById<View>(IdRes.next).setOnClickListener { v -> onNextClick(v) }
            // The click on the page counter sends the station view as the first argument, which
            // becomes the result list title. The counter view itself goes in second.
            it.findViewById<View>(IdRes.text_pages).setOnClickListener { v -> openSearchResults(textTideStation, v) }

            it.findViewById<View>(IdRes.previous).setOnTouchListener(TouchFeedbackListener())
            it.findViewById<View>(IdRes.next).setOnTouchListener(TouchFeedbackListener())
            // The arrows get touch feedback, and a long press on the page counter goes through
            // onTideLongClick.
            it.findViewById<View>(IdRes.text_pages).setOnLongClickListener(ListenerFactory.longClickListener { v -> onTideLongClick(v) })
        }
    }

    /**
     * Replaces the stored selection with what ResultIndexFinder.findIndex gives for the current
     * tides and the old index. The next updateViews then pages to a valid entry.
     */
    fun refreshIndex() {
        if (tideView == null) return
        val bindings = TideSearchState.result
        TideSearchState.selectedIndex = ResultIndexFinder.findIndex(bindings.tides, TideSearchState.selectedIndex)
    }

    /**
     * Redraws every control from shared state in this order: enable toggle, station name, height
     * label with optional range, then paging.
     */
    fun updateViews() {
        if (tideView == null || activity == null) return

        val view = tideView ?: return
        val activity = activity ?: return

        view.findViewById<View>(IdRes.enable_tide).isSelected = AppPreferences.tideEnabled

        val textStation = view.findViewById<TextView>(IdRes.text_tide_station)
        // A station name is shown only when the loaded station's mId matches the selected
        // stationId and its short name is not blank. A station loaded for another id, or a blank
        // name, shows the unknown-value text instead.
        val stationName = TideSearchState.station?.let { station ->
            if (StringUtils.isSame(station.mId, TideSearchState.stationId)) {
                station.mShortName?.takeIf { it.trim().isNotEmpty() }
            } else {
                null
            }
        } ?: activity.getString(StringRes.text_unknown_value)
        textStation.text = stationName

        TideStationPicker.updateStation()

        val textHeight = view.findViewById<TextView>(IdRes.text_tide_height)
        val tideRange = view.findViewById<TextView>(IdRes.tide_height_range)
        // Cleared first, so the range stays empty for the three sentinel heights and when no
        // min/max is known.
        tideRange.text = ""

        // The height is decoded from its sentinels: NaN means both tides, MAX_VALUE means high and
        // -MAX_VALUE means low. Any other value is a stored height multiplied by 1000 before
        // formatting, so 0.0025 is passed as 2.5.
        val heightText = when {
            TideSearchState.height.isNaN() -> activity.getString(StringRes.text_both_tides)
            TideSearchState.height == Double.MAX_VALUE -> activity.getString(StringRes.text_tide_high)
            TideSearchState.height == -Double.MAX_VALUE -> activity.getString(StringRes.text_tide_low)
            else -> {
                val measurement = StringUtils.formatHeight(
                    MainActivity.unitNames,
                    TideSearchState.height * 1000
                )

                // Min and max count as known only when both have moved off their sentinel values
                // (MAX_VALUE for min, -MAX_VALUE for max). The range joins the low value's first
                // part, the separator and both parts of the high value.
                if (TideSearchState.minHeight != Double.MAX_VALUE && TideSearchState.maxHeight != -Double.MAX_VALUE) {
                    val lowFormatted = StringUtils.formatHeightParts(MainActivity.unitNames, TideSearchState.minHeight * 1000)
                    val highFormatted = StringUtils.formatHeightParts(MainActivity.unitNames, TideSearchState.maxHeight * 1000)
                    val rangeSeparator = activity.getString(StringRes.separator_range)

                    tideRange.text = StringUtils.joinRange(
                        lowFormatted[0],
                        rangeSeparator,
                        highFormatted[0],
                        highFormatted[1]
                    )
                }

                measurement
            }
        }
        textHeight.text = heightText

        val result = TideSearchState.result
        // Paging gets both the results and the tides lists together with the selected index. It is
        // fed from the same TideSearchState.result that moveToTideEvent navigates.
        TimeControl.updatePaging(
            view,
            IdRes.text_start_date,
            IdRes.text_end_date,
            IdRes.text_pages,
            IdRes.text_total_pages,
            IdRes.previous,
            IdRes.next,
            IdRes.progress,
            result.results,
            result.tides,
            TideSearchState.selectedIndex
        )
    }

    /**
     * Adapts the height dialog to TideSearchState's encoding. setValue fills the dialog from a
     * stored height, and readValue turns the dialog back into one, using the same sentinels as
     * updateViews.
     */
    class HeightInputBinder(private val tideSearch: TideSearchView) : DialogHelper.InputDialogCallback<Double?> {

        override fun setValue(v: View, result: Double?) {
            bindView(v, result)
        }

        /**
         * Returns the view id of the EditText, which both readValue and bindView use to look it
         * up.
         */
        override fun getInputType(): Int = IdRes.input

        override fun readValue(v: View): Double? {
            val textInput = v.findViewById<EditText>(getInputType())
            val any = v.findViewById<RadioButton>(IdRes.any)
            val highTide = v.findViewById<RadioButton>(IdRes.high_tide)
            val lowTide = v.findViewById<RadioButton>(IdRes.low_tide)
            val tideRadio = v.findViewById<RadioButton>(IdRes.tide)

            // NaN stands for any tide, MAX_VALUE for high tide and -MAX_VALUE for low tide
            return when {
                any.isChecked -> Double.NaN
                highTide.isChecked -> Double.MAX_VALUE
                lowTide.isChecked -> -Double.MAX_VALUE
                // With metric units the typed number counts as metres, so 2.5 becomes 0.0025. When
                // no radio is checked, the result falls to NaN, the same as "any".
                tideRadio.isChecked -> {
                    // Input in metres (imperial: feet, 10 ft becomes 3.048 m) is stored in km, as TideSearchState keeps heights.
                    var value = StringUtils.parseDouble(textInput.text.toString())
                    if (StringUtils.isImperial()) {
                        value *= 0.3048f
                    }
                    value / 1000
                }
                else -> Double.NaN
            }
        }

        /**
         * Checks the radio matching the stored sentinel and empties and disables the text field
         * for those cases. Any other value, including null, checks the tide radio and enables the
         * field.
         */
        private fun bindView(v: View, oldHeight: Double?) {
            val textInput = v.findViewById<EditText>(getInputType())
            val any = v.findViewById<RadioButton>(IdRes.any)
            val highTide = v.findViewById<RadioButton>(IdRes.high_tide)
            val lowTide = v.findViewById<RadioButton>(IdRes.low_tide)
            val tideRadio = v.findViewById<RadioButton>(IdRes.tide)

            when {
                oldHeight != null && oldHeight.isNaN() -> {
                    any.isChecked = true
                    textInput.setText("")
                    textInput.isEnabled = false
                }
                oldHeight != null && oldHeight == Double.MAX_VALUE -> {
                    highTide.isChecked = true
                    textInput.setText("")
                    textInput.isEnabled = false
                }
                oldHeight != null && oldHeight == -Double.MAX_VALUE -> {
                    lowTide.isChecked = true
                    textInput.setText("")
                    textInput.isEnabled = false
                }
                else -> {
                    tideRadio.isChecked = true
                    textInput.isEnabled = true

                    if (oldHeight == null) {
                        // A null height leaves the field empty but still selects the numeric tide
                        // option.
                        textInput.setText("")
                    } else {
                        val displayHeight = if (StringUtils.isImperial()) {
                            // Stored km are converted back to feet for display, e.g. 0.003048
                            // becomes 10.
                            StringUtils.formatNumber(oldHeight * 1000 / 0.3048f)
                        } else {
                            // Metric display reverses readValue, so a stored 0.0025 shows as 2.5.
                            StringUtils.formatNumber(oldHeight * 1000)
                        }
                        textInput.setText(displayHeight.toString())
                    }

                    textInput.selectAll()
                }
            }

            // The dialog shows the known min–max span under the same rule as updateViews. It reads
            // the activity through tideSearch, so createView must already have run.
            if (TideSearchState.minHeight != Double.MAX_VALUE && TideSearchState.maxHeight != -Double.MAX_VALUE) {
                v.findViewById<TextView?>(IdRes.tide_height_range)?.apply {
                    text = TextUtils.concat(
                        StringUtils.formatHeight(
                            MainActivity.unitNames,
                            TideSearchState.minHeight * 1000
                        ),
                        " ${tideSearch.activity!!.getString(StringRes.separator_range)} ",
                        StringUtils.formatHeight(
                            MainActivity.unitNames,
                            TideSearchState.maxHeight * 1000
                        )
                    )
                }
            }

            // Tapping the text field selects the tide radio. The radio's listener then enables the
            // field when it becomes checked, selects its text, and disables it again when it loses
            // the check.
            textInput.setOnClickListener { checkRadio(tideRadio, it) }
            tideRadio.setOnCheckedChangeListener { buttonView, isChecked ->
                setInputEnabled(textInput, buttonView, isChecked)
            }
        }

        private fun checkRadio(radio: RadioButton, v: View) {
            radio.isChecked = true
        }

        private fun setInputEnabled(textInput: EditText, buttonView: CompoundButton, isChecked: Boolean) {
            textInput.isEnabled = isChecked
            if (isChecked) {
                textInput.selectAll()
            }
        }
    }
}
