/*
 * Uploads markers as a BaseAsyncTask. onPreExecute shows a spinner ProgressDialog. The background
 * step saves each marker through ParseStarter and publishes its index, which onProgressUpdate
 * turns into a message. Completion or cancellation dismisses the dialog, shows an upload-status
 * message and then calls onDone. The dialog's context supplies every string, the save call and the
 * final message.
 */
package app.admin

import app.admin.ParseUtils as ParseStarter
import android.app.ProgressDialog
import android.content.Context
import com.planitphoto.photo.entity.Marker
import com.dorvodor.photographertools.common.BaseAsyncTask
import com.dorvodor.photographertools.common.StringRes
import text.StringFormatter
import com.dorvodor.photographertools.common.StringRes as ElevationAvailability
import app.time.DialogHelper

/**
 * Uploads markers in the background while showing a progress dialog.
 */
class MarkerUploadTask(context: Context?, private val onDone: (() -> Unit)?) :
    BaseAsyncTask<Marker, Int, Int>() {
    private val progressDialog = ProgressDialog(context)
    /**
     * Filled in the background step before any progress is published, so onProgressUpdate can look
     * up a title by index.
     */
    private var markers: MutableList<Marker> = arrayListOf<Marker>()

    override fun doInBackground(vararg markers: Marker): Int {
        return uploadMarkers(*markers)
    }

    override fun onCancelled(count: Int) {
        showCancelled(count)
    }

    override fun onPostExecute(count: Int) {
        showResult(count)
    }

    override fun onPreExecute() {
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setIndeterminate(false)
        progressDialog.show()
    }

    override fun onProgressUpdate(vararg values: Int) {
        // The index becomes three strings: title, total and 1-based position. Index 2 of 5 markers
        // gives "5" and "3". A marker with a null title throws here.
        updateProgressMessage(markers[values[0]].title!!, "" + markers.size, "" + (values[0] + 1))
    }

    protected fun uploadMarkers(vararg params: Marker): Int {
        this.markers.addAll(params)
        for (i in params.indices) {
            val m = params[i]
            // Progress is published before the save, so the message names the marker being saved.
            publishProgress(i)
            ParseStarter.saveMarker(progressDialog.getContext(), m, false)
        }
        // The returned count is the number of markers passed, whatever the saves did.
        return params.size
    }

    fun showCancelled(count: Int) {
        // A cancelled run always reports 0, whatever count it received.
        this.showResult(0)
    }

    fun showResult(count: Int) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }

        DialogHelper.showMessage(
            progressDialog.getContext(),
            StringRes.title_upload_status,
            StringFormatter.format(
                progressDialog.getContext().getString(
                    if (ParseStarter.isAdmin()) StringRes.message_uploaded_markers else StringRes.message_uploaded_markers_pending_approval
                ), "" +
                        count
            ),
            StringRes.action_close
        )

        if (onDone != null) {
            onDone.invoke()
        }
    }

    protected fun updateProgressMessage(vararg values: String) {
        val message = StringFormatter.format(
            progressDialog.getContext().getString(ElevationAvailability.message_uploading_progress),
            values[0]
        )

        val progressPrompt = StringFormatter.format(
            progressDialog.getContext().getString(ElevationAvailability.message_progress_number),
            values[2],
            values[1]
        )

        val msg = "\n" + "    " + message + "\n" + "    " + progressPrompt + "\n" + "    "
        // trimIndent drops the blank first and last lines and the shared four-space indent,
        // leaving "message\nprompt".
        progressDialog.setMessage(msg.trimIndent())
        // Max is the total and progress is the 1-based position, so the third of five shows 3 of
        // 5.
        progressDialog.setMax(values[1].toInt())
        progressDialog.setProgress(values[2].toInt())
    }
}
