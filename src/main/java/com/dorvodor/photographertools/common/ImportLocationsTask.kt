/*
 * Imports markers from a source given as the first input, and shows a spinner dialog while the
 * background work reports progress messages. The dialog is built from the main activity when the
 * task is constructed, shown in onPreExecute and dismissed in onPostExecute. A non-empty marker
 * list leads to a confirmation dialog with the count. Confirming adds the markers and moves the
 * map to the first one.
 */
package com.dorvodor.photographertools.common

import android.app.ProgressDialog
import android.os.AsyncTask
import com.planitphoto.photo.entity.Marker
import data.DataManager
import ephemeris.geo.LatLng2
import app.location.MapController
import app.time.DialogHelper
import app.time.ToastHelper
import util.LocationData
import text.StringFormatter
import java.io.IOException

class ImportLocationsTask() : AsyncTask<String, String, Any>() {

    private val dialog = ProgressDialog(MainActivity.shared.getActivity())

    override fun doInBackground(vararg params: String): Any {
        return lookUp(*params)
    }

    private fun lookUp(vararg inputs: String): Any {
        try {
            // Each progress message from importMarkers goes through publishProgress to
            // onProgressUpdate, which puts it in the dialog on the main thread.
            return LocationData.importMarkers(inputs[0]) { message ->
                publishProgress(message)
            }
        } catch (ce: IOException) {
            return ce
        }
    }

    override fun onProgressUpdate(vararg values: String) {
        super.onProgressUpdate(*values)

        dialog.setMessage(values[0])
    }

    override fun onPostExecute(result: Any) {
        val activity = MainActivity.shared.getActivity()

        if (dialog.isShowing) {
            dialog.dismiss()
        }
        // A result that is neither a list nor an exception closes the dialog and shows nothing.
        if (result is List<*>) {
            val markers = result as List<Marker>
            if (markers.isNotEmpty()) {
                val message = StringFormatter.format(activity.getString(StringRes.message_import_locations), markers.size)
                DialogHelper.showConfirmDialog(activity, StringRes.title_import_locations, message,
                        { importLocations(markers) }, StringRes.action_import,
                        { }, StringRes.action_cancel)
            } else {
                ToastHelper.showMessage(activity, activity.getString(StringRes.toast_no_locations))
            }
        } else if (result is Exception) {
            ToastHelper.showError(activity, result.localizedMessage)
        }
        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        dialog.setCancelable(false)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.isIndeterminate = false
        dialog.show()
    }

    private fun importLocations(markers: List<Marker>) {
        for (marker in markers) {
            // A marker is skipped when one already exists at the same latitude and longitude, so a
            // second import of the same markers adds none of them.
            if (!DataManager.hasMarkerAt(LatLng2.of(marker.getLat(), marker.getLng()))) {
                DataManager.addMarker(marker)
            }
        }

        if (markers.isNotEmpty()) {
            // The first marker of the list is used even when it was skipped as a duplicate.
            val map = MainActivity.shared.getMap()!!
            map.setRotation(markers[0].getLocation(), MainActivity.shared.getMap()!!.getSpeed(MapController.ScaleLevel.City))
        }
    }
}
