/*
 * Hands the first given region and the result collector to requestRegion on
 * MainActivity.cameraSettings() from a background thread; the task itself always returns null and
 * onPostExecute adds nothing beyond the superclass call.
 */
package app.admin

import android.os.AsyncTask
import com.dorvodor.photographertools.common.MainActivity
import ephemeris.geo.LatLngBounds2

class RegionLoadTask(modelImportResultCollector: BatchResultCollector) : AsyncTask<LatLngBounds2, Void, Any?>() {
    private val callback: BatchResultCollector = modelImportResultCollector

    override fun doInBackground(vararg regions: LatLngBounds2?): Any? {
        return loadRegion(regions)
    }

    private fun loadRegion(regions: Array<out LatLngBounds2?>): Any? {
        val cs = MainActivity.cameraSettings()

        val visibleRegion = regions[0]

        cs.requestRegion(visibleRegion!!, callback)

        return null
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
    }
}
