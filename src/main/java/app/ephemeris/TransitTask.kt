/*
 * Runs a background search for satellite transits at the current location. onPreExecute clears old
 * transits and shows the progress view with a cancel button. doInBackground loads satellites from
 * SatelliteStore and, for each entry with availability data, tests up to three elevation modes (0,
 * 1, 2) before asking findTransit for a result. Each mode must be enabled and must have a positive
 * range and a bearing inside the entry's azimuth window. onPostExecute and onCancelled both end in
 * finishTask, which stores the result, hides the progress view, drops the store's current task and
 * refreshes the view.
 */
package app.ephemeris

import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar
import app.time.Logger
import astro.ResultKeys
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import elevation.ElevationAvailability
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import geomath.AngleUtils
import settings.AppSettings
import kotlin.math.abs

class TransitTask(
    private val mView: SatelliteTransitView,
    private val sourceData: LatLngBounds2?
) : AsyncTask<String, Int, TransitSearchResult?>() {

    override fun doInBackground(vararg strings: String?): TransitSearchResult? {
        // Null still reaches finishTask through onPostExecute, like any other result.
        if (sourceData == null) return null

        // This code runs off the UI thread, so the panel resets are posted with runOnUiThread.
        val latLng = AppSettings.currentLocation() ?: run {
            MainActivity.currentActivity().runOnUiThread { resetPanel() }
            return null
        }

        if (abs(latLng.latitude) > 85) {
            MainActivity.currentActivity().runOnUiThread { resetPanel() }
            return null
        }

        SatelliteStore.setObserverLocation(latLng)
        SatelliteStore.loadSatellites(latLng, SatelliteStore.satelliteSource())

        val tles = SatelliteStore.satellites()

        val results = TransitSearchResult()
        results.setStartTime(SatelliteStore.startTime())
        results.setEndTime(SatelliteStore.endTime())
        results.setInterval(SatelliteStore.interval())
        results.setLocation(SatelliteStore.location()!!.copy())

        tles?.forEachIndexed { i, option ->
            if (tles !== SatelliteStore.satellites()) {
                MainActivity.currentActivity().runOnUiThread { resetPanelOnUiThread() }
                return null
            }

            val map = option as Map<*, *>
            val tle = map[ResultKeys.availabilityKey()] as ElevationAvailability?

            if (isCancelled) return null
            // Sends the total and then the index. For example, 10 entries send (10, 0) through
            // (10, 9).
            publishProgress(tles.size, i)

            if (tle != null) {
                if (SatelliteStore.isPrimaryEnabled()) {
                    // Mode 0 is measured at the entry's time. Only a positive range with a bearing
                    // between fromAzimuth and toAzimuth, allowing azimuthMargin, leads to a full
                    // findTransit call with computeFirstTransit as its mapper.
                    val req = RangeBearing.calculate(latLng, tle.time(), 0)
                    if (req != null && req.range() > 0.0 &&
                        AngleUtils.isWithin(req.bearing(), tle.fromAzimuth(), tle.toAzimuth(), tle.azimuthMargin())
                    ) {
                        SatelliteStore.findTransit(
                            tle, latLng, 0, SatelliteStore.startTime()
                        ) { latLng1, time, elevMode ->
                            computeFirstTransit(latLng1, time, elevMode)
                        }?.let { result ->
                            results.transits()!!.add(result)
                        }
                    }
                }

                if (SatelliteStore.isSecondaryEnabled()) {
                    // This is the same test as mode 0, using mode 1 and computeSecondTransit.
                    val req = RangeBearing.calculate(latLng, tle.time(), 1)
                    if (req != null && req.range() > 0.0 &&
                        AngleUtils.isWithin(req.bearing(), tle.fromAzimuth(), tle.toAzimuth(), tle.azimuthMargin())
                    ) {
                        SatelliteStore.findTransit(
                            tle, latLng, 1, SatelliteStore.startTime()
                        ) { latLng1, time, elevMode ->
                            computeSecondTransit(latLng1, time, elevMode)
                        }?.let { result ->
                            results.transits()!!.add(result)
                        }
                    }
                }

                if (SatelliteStore.isTertiaryEnabled()) {
                    // This is the same test again, using mode 2 and computeThirdTransit.
                    val req = RangeBearing.calculate(latLng, tle.time(), 2)
                    if (req != null && req.range() > 0.0 &&
                        AngleUtils.isWithin(req.bearing(), tle.fromAzimuth(), tle.toAzimuth(), tle.azimuthMargin())
                    ) {
                        SatelliteStore.findTransit(
                            tle, latLng, 2, SatelliteStore.startTime()
                        ) { latLng1, time, elevMode ->
                            computeThirdTransit(latLng1, time, elevMode)
                        }?.let { result ->
                            results.transits()!!.add(result)
                        }
                    }
                }
            }
        }

        // The last start and end times are recorded only after a full run, so early returns leave
        // them unchanged.
        SatelliteStore.setLastStartTime(SatelliteStore.startTime())
        SatelliteStore.setLastEndTime(SatelliteStore.endTime())

        Logger.d("TransitAsyncTask", "results ${results.transits()!!.size}")
        return results
    }

    override fun onCancelled(result: TransitSearchResult?) {
        super.onCancelled(result)
        finishTask(result, false)
    }

    override fun onPostExecute(result: TransitSearchResult?) {
        super.onPostExecute(result)
        finishTask(result, true)
    }

    private fun finishTask(results: TransitSearchResult?, fromPost: Boolean) {
        // The progress view is hidden on both the success path and the cancel path.
        val rootView = mView.rootView!!
        rootView.findViewById<View>(IdRes.progress_view).visibility = View.GONE

        SatelliteStore.setSearchResult(results)
        // Cancels whatever task the store holds as current, which may be this one, and clears the
        // reference.
        if (SatelliteStore.currentTask() != null) {
            SatelliteStore.currentTask()!!.cancel(true)
            SatelliteStore.setCurrentTask(null)
        }

        MainActivity.panelManager()!!.showAll()
        mView.refreshView()

        // Only show transit on map if results are not null and have transit objects
        if (fromPost && results != null && results.transits()!!.size > 0) {
            mView.showTransitOnMap()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        SatelliteStore.clearTransits()
        MainActivity.panelManager()!!.showAll()
        mView.refreshView()

        val rootView = mView.rootView!!
        rootView.findViewById<View>(IdRes.progress_view).visibility = View.VISIBLE

        rootView.findViewById<ProgressBar>(IdRes.progress)?.let {
            it.progress = 0
        }

        // Cancel interrupts this task and ends in onCancelled and then finishTask. The search
        // button stays hidden meanwhile.
        rootView.findViewById<View>(IdRes.cancel).setOnClickListener { cancel(true) }
        rootView.findViewById<View>(IdRes.search).visibility = View.GONE
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        val rootView = mView.rootView!!
        val progressBar = rootView.findViewById<ProgressBar>(IdRes.progress)
        progressBar?.let {
            // values[0] is the total and values[1] the index, in the order doInBackground
            // publishes them.
            val max = values[0]
            val progress = values[1]
            it.max = max!!
            it.progress = progress!!
        }
    }

    private fun resetPanel() {
        SatelliteStore.clearTransits()
        MainActivity.panelManager()!!.showAll()
    }

    private fun resetPanelOnUiThread() {
        SatelliteStore.clearTransits()
        MainActivity.panelManager()!!.showAll()
    }

    /**
     * Each helper passes the callback's point, time and mode straight to RangeBearing.calculate.
     */
    private fun computeFirstTransit(gp: GeoPoint, ts: Long, elevMode: Int): RangeBearing? =
        RangeBearing.calculate(gp, ts, elevMode)

    private fun computeSecondTransit(gp: GeoPoint, ts: Long, elevMode: Int): RangeBearing? =
        RangeBearing.calculate(gp, ts, elevMode)

    private fun computeThirdTransit(gp: GeoPoint, ts: Long, elevMode: Int): RangeBearing? =
        RangeBearing.calculate(gp, ts, elevMode)
}
