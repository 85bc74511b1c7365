/*
 * Loads two rocket trajectory transits as a background job and hands the outcome to a
 * RocketTransitPanel. The pre-execute hook clears RocketStore, shows the progress view and wires
 * its cancel button. The background step returns null when there is no launch time or it has
 * expired. Otherwise it builds two transits, passing 0 and then 1, into one ResultHolder.
 * Completion and cancellation both end in finishLoad, which stores the result and redraws the
 * panel.
 */
package app.ephemeris

import android.view.View
import android.widget.ProgressBar
import com.dorvodor.photographertools.common.CoroutineTask
import com.dorvodor.photographertools.common.IdRes
import ephemeris.geo.GeoPoint

class MilkyWaySeekerTask (private val mView: RocketTransitPanel) :
    CoroutineTask<String, Int, ResultHolder?>() {

    protected override fun doInBackground(vararg params: String): ResultHolder? {

        // A missing or expired launch time also empties the store, so no old trajectory data stays
        // behind.
        if (RocketStore.launchTime() == null || RocketStore.isExpired()) {
            RocketStore.clear()
            return null
        } else {
            val result = ResultHolder()
            val lastTime = RocketStore.launchTime()!!
            // Both passes use the same launch time and trajectory items and differ only in the 0
            // or 1 argument and the callbacks they get. Both see a cancel through isCancelled.
            result.setFirst(ResultLoader.buildTransit(lastTime,
                RocketStore.trajectoryItems(),
                0,
                true,
                { latLng, date, elevation -> buildRequest(latLng, date, elevation) },
                { completed, total -> reportProgress(completed, total) },
                { checkCancelled() }))
            result.setSecond(ResultLoader.buildTransit(lastTime,
                RocketStore.trajectoryItems(),
                1,
                true,
                { latLng, date, elevation -> buildLocationRequest(latLng, date, elevation) },
                { completed, total -> reportProgressSecond(completed, total) },
                { checkCancelledSecond() }))

            return result
        }
    }

    private fun buildRequest(
        latLng: GeoPoint, date: Long, elevation: Int
    ): RangeBearing? {
        return RangeBearing.calculate(latLng, date, elevation)
    }

    private fun buildLocationRequest(
        latLng: GeoPoint, date: Long, elevation: Int
    ): RangeBearing? {
        return RangeBearing.calculate(latLng, date, elevation)
    }

    private fun reportProgress(completed: Int, total: Int) {
        publishProgress(completed, total)
    }

    private fun reportProgressSecond(completed: Int, total: Int) {
        publishProgress(completed, total)
    }

    private fun checkCancelled(): Boolean {
        return isCancelled
    }

    private fun checkCancelledSecond(): Boolean {
        return isCancelled
    }

    override fun onPostExecute(result: ResultHolder?) {
        finishLoad(result, true)
    }

    /**
     * A cancelled load stores null and skips the map overlay refresh.
     */
    override fun onCancelled(result: ResultHolder?) {
        finishLoad(null, false)
    }

    /**
     * Hides the progress view and stores the result. It then cancels and unregisters any task
     * RocketStore still holds, so none stays registered once a load ends, and redraws the panel
     * from the stored result.
     */
    private fun finishLoad(result: ResultHolder?, showOverlay: Boolean) {
        mView.getRootView()!!.findViewById<View>(IdRes.progress_view).visibility = View.GONE
        RocketStore.setResult(result)
        RocketStore.getTask()?.let {
            it.cancel(true)
            RocketStore.setTask(null)
        }
        mView.refreshViews()
        if (showOverlay) {
            mView.refreshMapOverlay()
        }
    }

    protected override fun onPreExecute() {
        super.onPreExecute()
        RocketStore.clear()
        mView.refreshViews()
        mView.getRootView()!!.findViewById<View>(IdRes.progress_view).visibility = View.VISIBLE
        // The reset is skipped when the root view has no progress bar.
        mView.getRootView()!!.findViewById<ProgressBar>(IdRes.progress)?.progress = 0
        mView.getRootView()!!.findViewById<View>(IdRes.cancel).setOnClickListener { onCancelClick(it) }
    }

    override fun onProgressUpdate(vararg values: Int) {
        val progressBar = mView.getRootView()!!.findViewById<ProgressBar>(IdRes.progress)
        if (progressBar != null) {
            progressBar.max = values[0]
            progressBar.progress = values[1]
        }
    }

    private fun onCancelClick(v: View) {
        cancel(true)
    }
}
