/*
 * Loads map markers off the UI thread and shows them on the UI thread. doInBackground collects
 * markers and mode markers for the first bounds passed when markers are enabled, and adds
 * placemarks when they are visible. onPostExecute then updates the visible markers with a value of
 * 50 and starts the UI timer.
 */
package com.dorvodor.photographertools.common

import android.os.AsyncTask
import data.DataManager
import ephemeris.geo.LatLngBounds2
import app.time.Logger
import com.planitphoto.photo.entity.Marker

class RefreshMarkersTask : AsyncTask<Any, Any, Any>() {
    companion object {
        private var launchTime = System.currentTimeMillis()
        private var lastRefreshTime = launchTime
    }

    override fun doInBackground(vararg params: Any?): Any? {
        // Each argument is cast to LatLngBounds2 and only the first is read, so at least one
        // bounds must be passed.
        return loadMarkers(Array(params.size) { params[it] as LatLngBounds2 })
    }

    private fun loadMarkers(params: Array<LatLngBounds2>): MutableList<Marker>? {
        if (lastRefreshTime < launchTime) {
            Logger.d("RefreshMarkersAsyncTask", "Skip")
            return null
        }

        val markers: MutableList<Marker>
        if (MainActivity.isMarkersEnabled()) {
            markers = DataManager.getMarkers(params[0], MarkerComparator())
            markers.addAll(DataManager.getModeMarkers(MarkerHelper.mode))
        } else {
            markers = ArrayList()
        }
        if (MainActivity.getPlacemarkOptions().isVisible()) {
            val placemarks = DataManager.getPlacemarks(params[0])
            markers.addAll(MarkerHelper.toMarkers(placemarks))
        }
        return markers
    }

    override fun onPostExecute(result: Any?) {
        showMarkers(result as MutableList<Marker>?)
    }

    private fun showMarkers(result: MutableList<Marker>?) {
        // A null result skips the map update.
        super.onPostExecute(result)
        result?.let {
            val map = MainActivity.getMap()!!
            MarkerVisibilityHelper.updateVisibleMarkers(map, it, 50)
            MainActivity.getInstance().startUiTimer()
        }
    }
}
