/*
 * Looks up elevations for a batch of points off the main thread, taking what the ElevationManager
 * cache holds and fetching the rest through MainActivity.shared.upgradeHelper. fetchElevations
 * stores finite fetched values in the cache and then reads everything back in a second pass with
 * fetching off. lastRequestTime lives in the companion object, so every task instance shares the
 * spacing between requests.
 */
package com.dorvodor.photographertools.common.elevation

import android.os.AsyncTask
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanItApp
import ephemeris.geo.GeoPoint
import terrain.ElevationResult

abstract class ElevationFetchTask : AsyncTask<GeoPoint, Void, ElevationResult>() {

    /**
     * Fills values from the cache. If any point is missing, it fetches those in batches, caches
     * finite results, then reads every point from the cache once more, without fetching again, and
     * marks the result uncached. Null inputs and points no service resolved are NaN.
     */
    @Synchronized
    private fun fetchElevations(latlngs: Array<out GeoPoint?>, fetch: Boolean = true): ElevationResult? {
        var elevation: Double? = null
        val uncachedLatLngs: MutableList<GeoPoint?> = ArrayList()
        var allCached = true
        val intArray = DoubleArray(latlngs.size) { Double.NaN }

        latlngs.indices.forEach { i ->
            val latLng = latlngs[i] ?: return@forEach
            elevation =
                ElevationManager.getInstance().getCachedElevation(PlanItApp.getInstance(), latLng)
            if (elevation == null) {
                allCached = false
                uncachedLatLngs.add(latLng)
            } else {
                intArray[i] = elevation!!
            }
        }

        // With 170 missing points the batches hold 80, 80 and 10.
        if (!allCached && fetch) {
            // request the missing elevations in batches of 80 points
            (0 until uncachedLatLngs.size step 80).forEach { start ->
                val inputs = ArrayList<GeoPoint>()
                uncachedLatLngs.subList(start, minOf(start + 80, uncachedLatLngs.size)).forEach { uncachedLatLng ->
                    if (uncachedLatLng != null)
                        inputs.add(uncachedLatLng)
                }
                // If the last request was less than 800 ms ago, the thread sleeps a full 800 ms
                // rather than just the remainder.
                if (System.currentTimeMillis() - lastRequestTime < 800) {
                    try {
                        Thread.sleep(800, 0)
                    } catch (ignore: InterruptedException) {
                    }
                }
                lastRequestTime = System.currentTimeMillis()

                val output = MainActivity.shared.upgradeHelper!!.fetchElevations(inputs.toTypedArray())
                // A null or failed response is returned as is, ending the lookup and dropping the
                // values already read from the cache.
                if (output == null || output.error != null) {
                    return output
                }

                // output.elevations is read in step with inputs, so index i refers to the same
                // point in both.
                inputs.indices.forEach { i ->
                    elevation = output.elevations!![i]
                    if (!elevation!!.isNaN() && !elevation!!.isInfinite()) {
                        ElevationManager.getInstance().putCachedElevation(
                            inputs[i],
                            elevation!!
                        )
                    }
                }
            }

            // The second pass only reads the cache, so points that got no finite value stay NaN.
            return fetchElevations(latlngs, false)!!.apply { cached = false }
        }
        return ElevationResult(intArray)
    }

    override fun doInBackground(vararg params: GeoPoint?): ElevationResult? {
        return this.fetchElevations(params)
    }

    override fun onPostExecute(result: ElevationResult?) {
        super.onPostExecute(result)
    }

    companion object {
        private var lastRequestTime = 0L
    }
}
