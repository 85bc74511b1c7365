/*
 * Computes elevation profiles in the background by stepping an angle from minLongitude to
 * maxLongitude around the current location, then hands the result to ElevationSettings and
 * refreshes the LookoutContainer. onPreExecute clears the stored state, shows the progress view
 * and wires the cancel button. doInBackground fills a TimerCrash with points for each step and
 * publishes step counts that onProgressUpdate shows on the progress bar. Whether the run
 * completes, returns early or is cancelled, it ends in finishLoad, which stores the result and
 * unregisters the stored task. Results are shown only when the run completes with at least one
 * profile.
 */
package app.ephemeris

import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.elevation.ElevationAvailability
import com.dorvodor.photographertools.common.MapUtils
import settings.AppSettings
import geomath.AngleUtils
import app.time.Logger
import kotlin.math.abs

class LookoutLoadTask(private val mView: LookoutContainer): AsyncTask<String, Int, TimerCrash?>() {
    override fun doInBackground(vararg params: String): TimerCrash? {
        val location = AppSettings.getCurrentLocation()
        // No location, or a latitude beyond 85 degrees north or south, clears the stored state and
        // yields a null result.
        if (location == null || abs(location.latitude) > 85) {
            ElevationSettings.clear()
            return null
        }

        // The location is stored before the shouldLoad check, so it is recorded even when no load
        // follows.
        ElevationSettings.setLocation(location)

        if (!ElevationSettings.shouldLoad(location)) {
            return null
        }

        val startTime = System.currentTimeMillis()

        // A busy ElevationSettings also clears the state and produces null, which finishLoad
        // stores as the data.
        if (ElevationSettings.isBusy()) {
            ElevationSettings.clear()
            return null
        }

        // The !! throws if no map controller has been set, and a null visible region ends the run
        // with no result.
        val mapController = MainActivity.mapController!!
        val mAreaRange = mapController.getVisibleRegion() ?: return null

        val timerCrash =
                TimerCrash()
        timerCrash.setCategory(ElevationSettings.getCategory())
        timerCrash.setOption(ElevationSettings.getOption())
        timerCrash.setMode(ElevationSettings.getMode())
        timerCrash.setObserverHeight(AppSettings2.getObserverHeight())

        val zoomlevel: Int
        val longitudeSpan: Int
        val minLongitude: Double
        val maxLongitude: Double

        // This reads the location stored above, so it is non-null here.
        timerCrash.setAltitude(ElevationSettings.getLocation()!!.altitude)

        if (ElevationSettings.getMode() == 1) {
            // zoom level, span and longitude bounds derived from the visible map region
            val xyz = MapUtils.getLookoutRange(
                ElevationSettings.getLocation()!!,
                mAreaRange
            )
            // toInt truncates, so 12.9 becomes zoom level 12.
            zoomlevel = xyz[0].toInt()
            longitudeSpan = xyz[1].toInt()
            minLongitude = xyz[2]
            maxLongitude = xyz[3]
        } else {
            // Any mode other than 1 reuses the values already held in ElevationSettings.
            zoomlevel = ElevationSettings.getZoomLevel()
            longitudeSpan = ElevationSettings.getLongitudeSpan()
            minLongitude = ElevationSettings.getMinLongitude()
            maxLongitude = ElevationSettings.getMaxLongitude()
        }

        timerCrash.setZoomLevel(zoomlevel)
        timerCrash.setLongitudeSpan(longitudeSpan)
        timerCrash.setMinLongitude(minLongitude)
        timerCrash.setMaxLongitude(maxLongitude)

        // A span of -1 means no fixed span, so getMaxDistance(true) divided by 1000 is used
        // instead.
        val span =
            if (longitudeSpan == -1)
                AppSettings2.getMaxDistance(true) / 1000
            else
                longitudeSpan

        val longitudeRange = AngleUtils.angleBetween(minLongitude, maxLongitude)
        val degreesPerPixel = ElevationSettings.getDegreesPerPixel(minLongitude, maxLongitude)
        // This count only sets the progress bar maximum: a range of 90 degrees at 0.5 degrees per
        // pixel gives 180.
        val profileCount = (longitudeRange / degreesPerPixel).toInt()
        // When max is not above min, 360 is added so the loop crosses zero: min 350 and max 10
        // give an end of 370. Equal bounds give a full turn.
        val longitudeEndDegrees =
            if (maxLongitude > minLongitude)
                maxLongitude
            else
                maxLongitude + 360
        var progress = 0
        var range = minLongitude

        while (range < longitudeEndDegrees) {
            // Cancellation is checked once per step, so cancel(true) stops the sweep between steps
            // and the task returns null.
            if (isCancelled) {
                return null
            }

            val ed = ElevationSettings.getLocation()!!
            val data = ElevationAvailability.getElevationPoints(ed, AngleUtils.normalize(range),
                zoomlevel, span, AppSettings2.getObserverHeight(), 0.6666666666666666)
            // Progress is the step index starting at 0 and is published even for steps that return
            // no data.
            publishProgress(profileCount, progress++)
            if (data != null) {
                timerCrash.getProfiles().addAll(data)
            }
            range += degreesPerPixel
        }

        // Elapsed time is logged only for a sweep that runs to the end.
        val elapse = System.currentTimeMillis() - startTime
        Logger.d("LookoutData", "time $elapse")

        return timerCrash
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        val view = mView.getView()
        // values[0] is the maximum and values[1] is the step, in the order passed to
        // publishProgress.
        val progressBar = view!!.findViewById<ProgressBar>(IdRes.progress)
        progressBar?.max = values[0]!!
        progressBar?.progress = values[1]!!
    }

    /**
     * queueDone is true only for normal completion, so cancelled runs never show results.
     */
    private fun finishLoad(timerCrash: TimerCrash?, queueDone: Boolean) {
        val view = mView.getView()
        view!!.findViewById<View>(IdRes.progress_view).visibility = View.GONE

        // The result is stored even when null, which replaces any earlier data.
        ElevationSettings.setData(timerCrash)
        // Whichever task ElevationSettings holds is cancelled and unregistered.
        if (ElevationSettings.getTask() != null) {
            val task = ElevationSettings.getTask()!!
            task.cancel(true)
            ElevationSettings.setTask(null)
        }

        mView.updateViews()
        mView.redraw()

        if (queueDone && timerCrash != null && timerCrash.getProfiles().size > 0) {
            mView.showResults()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // This runs on the UI thread before doInBackground, so the background work starts from
        // cleared state.
        ElevationSettings.clear()
        mView.redraw()

        var view = mView.getView()
        view!!.findViewById<View>(IdRes.progress_view).visibility = View.VISIBLE

        var progressBar = mView.getView()!!.findViewById<ProgressBar>(IdRes.progress)
        progressBar?.progress = 0

        view = mView.getView()
        // The cancel button only sets the cancelled flag; the background loop sees it and
        // onCancelled follows.
        view!!.findViewById<View>(IdRes.cancel).setOnClickListener {
            cancel(true)
        }

        view = mView.getView()
        view!!.findViewById<View>(IdRes.search).visibility = View.GONE
    }

    override fun onCancelled(timerCrash: TimerCrash?) {
        super.onCancelled(timerCrash)
        finishLoad(timerCrash, false)
    }

    override fun onPostExecute(timerCrash: TimerCrash?) {
        super.onPostExecute(timerCrash)
        finishLoad(timerCrash, true)
    }
}
