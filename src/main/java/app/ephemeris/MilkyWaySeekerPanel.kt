/*
 * Drives the Milky Way seeker page. It inflates the page layout and binds the azimuth, elevation,
 * direction and date-range fields to the shared SkyCache result. It also steps the app clock
 * through the transit list in SkyCache.transits. The selection lives in SkyCache.selectedIndex,
 * not in this class: updateIndex aligns it with the current time, moveSelection advances it
 * through ResultIndexFinder and sets the clock to the chosen transit, and refreshViews pushes both
 * into the paging controls. initView must run first, because it assigns the lateinit activity
 * every handler uses and creates the view that updateIndex and refreshViews skip while it is null.
 */
package app.ephemeris

import android.content.Intent
import android.view.View
import android.widget.SimpleAdapter
import android.widget.TextView
import app.time.DialogHelper
import app.time.ToastHelper
import astro.AngleUnits
import astro.ResultKeys
import time.TimeUtils
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.EventFormatter
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LabelProvider
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.ListenerFactory
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.controls.TouchFeedbackListener
import com.dorvodor.photographertools.common.list.ResultListActivity
import text.StringFormatter
import app.location.LocationTracker

class MilkyWaySeekerPanel {
    /**
     * Assigned only in initView, so any handler reached before that throws on this lateinit
     * access.
     */
    private lateinit var activity: MainActivity

    private fun getAzimuth(): Double {
        return SkyCache.result.azimuth
    }

    private fun getElevation(): Double {
        return SkyCache.result.elevation
    }

    /**
     * Records index as the selection, then moves the app clock to that transit's timestamp, read
     * from the entry map under ResultKeys.timeKey(). The caller must already have checked index
     * against the list size, since the list is indexed directly.
     */
    private fun gotoPosition(index: Int, milkyWaySeekerResult: SeekerResults) {
        SkyCache.selectedIndex = index
        val item = milkyWaySeekerResult.transits()!![index]
        if (item != null) {
            val timeKey = ResultKeys.timeKey()
            val time = item[timeKey] as Long?
            TimeUtils.setTime(time!!, false)
        }
    }

    private fun getCenterLabel(): Any? {
        return LabelProvider.getLabel(
            activity,
            StringRes.text_milkyway_center
        )
    }

    private fun getAzimuthValue(): Double {
        return SkyCache.result.azimuth
    }

    private fun getElevationValue(): Double {
        return SkyCache.result.elevation
    }

    var view: View? = null
        private set

    fun initView(mainActivity: MainActivity) {
        activity = mainActivity
        view = mainActivity.layoutInflater.inflate(LayoutRes.ephemeris_milkyway_seeker, null)
        val view = this.view
        if (view != null) {
            // Values are passed as lambdas, so SkyCache.result is read each time the binder
            // invokes them rather than once here.
            with(TimeTextBinder) {
                bindPositionFields(
                    view, IdRes.text_azimuth, { getAzimuth() },
                    IdRes.text_elevation, { getElevation() },
                    { getCenterLabel() }, null, null)
                bindDirection(
                    view, IdRes.milkyway_target,
                    { getAzimuthValue() },
                    { getElevationValue() })
            }
            val milkywayTarget = view.findViewById<View>(IdRes.milkyway_target)
            BinderHolder.viewBinder.bindDateRange(
                view, IdRes.text_start_date,
                IdRes.text_end_date
            )
            // Tapping the direction target lists the Milky Way positions for the current place and
            // time.
            milkywayTarget.setOnClickListener { showPositions(it) }

            val helpListener = View.OnClickListener { onHelpClick(it) }
            view.findViewById<View>(IdRes.help).setOnClickListener(helpListener)

            val previousListener = View.OnClickListener { onPreviousClick(it) }
            view.findViewById<View>(IdRes.previous).setOnClickListener(previousListener)

            val nextListener = View.OnClickListener { onNextClick(it) }
            view.findViewById<View>(IdRes.next).setOnClickListener(nextListener)

            view.findViewById<View>(IdRes.previous).setOnTouchListener(TouchFeedbackListener())
            view.findViewById<View>(IdRes.next).setOnTouchListener(TouchFeedbackListener())

            val pagesClickListener = View.OnClickListener { onPagesClick(milkywayTarget, it) }
            view.findViewById<View>(IdRes.text_pages).setOnClickListener(pagesClickListener)

            val pagesLongClickListener = ListenerFactory.longClickListener { onPagesLongClick(it) }
            view.findViewById<View>(IdRes.text_pages).setOnLongClickListener(pagesLongClickListener)

        }

        // Aligns the stored selection with the current clock once the page exists; with a null
        // view it does nothing.
        updateIndex()
    }

    private fun onHelpClick(v: View) {
        val titleId = StringRes.ephemeris_pages_milky_way_seeker
        val messageId = StringRes.toast_milky_way_seeker
        val message = activity.getString(messageId)
        DialogHelper.showInfo(
            activity,
            titleId,
            message,
            StringRes.action_close
        )
    }

    private fun onPreviousClick(v: View) {
        moveSelection(true)
    }

    private fun onNextClick(v: View) {
        moveSelection(false)
    }

    /**
     * Opens the full result list only when the clock is unlocked and at least one result exists;
     * otherwise the tap is ignored. The title is taken from sb, which must be a TextView. The
     * subtitle fills the two-argument format with the elevation label text first and the azimuth
     * label text second. The current selection is sent as EXTRA_RESULT_INDEX, and 1012 is the
     * request code.
     */
    private fun onPagesClick(sb: View, v: View) {
        if (activity.checkClockLocked()) {
            return
        }
        val seekerResults = SkyCache.transits
        val results = seekerResults.results()
        if (results != null && results.isNotEmpty()) {
            val i = Intent(activity, ResultListActivity::class.java)
            val elevationLabel: TextView = view!!.findViewById(IdRes.text_elevation)
            val azimuthLabel: TextView = view!!.findViewById(IdRes.text_azimuth)
            i.putExtra("EXTRA_TITLE", (sb as TextView).text)
            val formatResId = StringRes.title_finder_results_subtitle
            val formatString = activity.getString(formatResId)
            val args = arrayOfNulls<Any>(2)
            args[0] = elevationLabel.text
            args[1] = azimuthLabel.text
            i.putExtra("EXTRA_SUB_TITLE", StringFormatter.format(formatString, *args))
            i.putExtra("EXTRA_RESULT_TYPE", ResultType.MilkyWaySeeker.ordinal)
            val selectedIndex = SkyCache.selectedIndex
            i.putExtra("EXTRA_RESULT_INDEX", selectedIndex)
            activity.startActivityForResult(i, 1012)
        }
    }


    /**
     * Resets paging in the shared binder, then recomputes the selection against the clock and
     * redraws the page.
     */
    private fun onPagesLongClick(v: View): Boolean {
        with(BinderHolder.viewBinder) {
            resetPaging()
        }
        updateIndex()
        refreshViews()
        return true
    }

    /**
     * Shows the catalogue positions for the current location and clock time as a two-line list
     * dialog. When the query returns none, it shows a toast and stops.
     */
    private fun showPositions(sb: View) {
        val location = LocationTracker.currentLocation
        val time = TimeUtils.currentTime()
        val positions = CatalogStore.query(location, time)!!
        if (positions.isEmpty()) {
            val messageResId = StringRes.toast_milky_way_positions_not_available
            val message = activity.getString(messageResId)
            ToastHelper.show(activity, message)
            return
        }

        val items = ArrayList<Map<String, Any>>()
        for (position in positions) {
            val item = position!!
            val eventType = CatalogStore.eventTypeOf(item)
            // These keys must match the from-array given to SimpleAdapter below, which maps value
            // to text_value and description to text_description.
            val row = HashMap<String, Any>()
            // Uses the unknown-value label when the catalogue gives no event type for the entry.
            val labelRes = if (eventType != null) eventType.titleRes() else StringRes.text_unknown_value
            row["value"] = activity.getString(labelRes)
            val descriptionFormat = activity.getString(StringRes.text_milky_way_center)
            // The description format gets the formatted azimuth first and the elevation, prefixed
            // by its symbol, second.
            val formatArgs = arrayOfNulls<Any>(2)
            formatArgs[0] = EventFormatter.formatDegrees(activity, item.azimuth())
            formatArgs[1] = activity.getString(StringRes.symbol_elevation) + StringUtils.formatElevation(item.elevation())
            row["description"] = StringFormatter.format(descriptionFormat,
                *formatArgs)
            items.add(row)
        }

        val adapter = SimpleAdapter(
            activity, items,
            LayoutRes.row_two_lines_center,
            arrayOf("value", "description"),
            intArrayOf(IdRes.text_value, IdRes.text_description)
        )
        // Rows are added in the same order as positions, so the dialog's index picks the matching
        // entry.
        DialogHelper.showListDialog(
            activity,
            adapter,
            StringRes.title_milky_way_positions,
            { index ->
                onPositionSelected(positions, index)
            },
            StringRes.action_cancel
        )
    }

    /**
     * Passes the chosen position's time in milliseconds to the activity's elevation quota refresh.
     * The index must come from a dialog built over this same list.
     */
    private fun onPositionSelected(positions: List<AngleUnits.SeekerItem?>,
                                   index: Int) {
        val position = positions[index]!!
        activity.refreshElevationQuota(position.timeMillis())
    }

    /**
     * Keeps a selection only when a transit's time equals the clock exactly, otherwise it becomes
     * -1. For transits at 100, 200 and 300 ms, a clock at 200 selects 1 and a clock at 250 gives
     * -1, so moveSelection later picks relative to the current time.
     */
    fun updateIndex() {
        val v = this.view
        if (v != null) {
            val transits = SkyCache.transits
                .transits()
            val selectedIndex = SkyCache.selectedIndex
            val currentIndex = ResultIndexFinder.findIndex(transits, selectedIndex)
            SkyCache.selectedIndex = currentIndex
        }
    }

    fun refreshViews() {
        val v = this.view ?: return
        val azimuthView = v.findViewById<TextView>(IdRes.text_azimuth)
        val elevationView = v.findViewById<TextView>(IdRes.text_elevation)
        elevationView.text = StringUtils.formatElevation(SkyCache.result.elevation)
        azimuthView.text = StringUtils.formatAzimuth(SkyCache.result.azimuth)
        val seekerResults = SkyCache.transits
        // A missing result set is shown as empty lists with index -1 rather than skipping the
        // paging update.
        val results = if (seekerResults != null) seekerResults.results() else ArrayList()
        val transits = if (seekerResults != null) seekerResults.transits() else ArrayList()
        val index = if (seekerResults != null) SkyCache.selectedIndex else -1
        BinderHolder.viewBinder.updatePaging(
            v,
            IdRes.text_start_date,
            IdRes.text_end_date,
            IdRes.text_pages,
            IdRes.text_total_pages,
            IdRes.previous,
            IdRes.next,
            IdRes.progress,
            results,
            transits,
            index
        )
    }

    /**
     * Steps the selection one transit back or forward and moves the clock there. A locked clock, a
     * missing transit list or an index outside the list leaves everything unchanged. With an empty
     * list and no selection, nextIndex returns 0, which fails the size check here, so nothing
     * moves.
     */
    fun moveSelection(previous: Boolean) {
        if (activity.checkClockLocked()) {
            return
        }
        val milkyWaySeekerResult = SkyCache.transits
        if (milkyWaySeekerResult == null || milkyWaySeekerResult.transits() == null) {
            return
        }
        val nextIndex = if (previous)
            ResultIndexFinder.previousIndex(milkyWaySeekerResult.transits()!!, SkyCache.selectedIndex)
        else
            ResultIndexFinder.nextIndex(milkyWaySeekerResult.transits()!!, SkyCache.selectedIndex)
        if (nextIndex < 0 || nextIndex >= milkyWaySeekerResult.transits()!!.size) {
            return
        }
        activity.runInOverlaySession {
            gotoPosition(nextIndex, milkyWaySeekerResult)
        }
        BinderHolder.viewBinder.notifyPageChanged()
    }
}
