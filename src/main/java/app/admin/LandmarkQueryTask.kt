/*
 * Runs one tile query off the main thread and records the outcome in the owning PointCache: the
 * result list on success, an empty list when Parse returns null, or removal of the tile's entry on
 * failure or cancellation so a later request can try again. onPreExecute registers the task with
 * ProgressHelper, and either onPostExecute or onCancelled unregisters it, as AsyncTask runs only
 * one of them. Landmarks reach the callback only on success.
 */
package app.admin

import android.graphics.Point
import android.os.AsyncTask
import app.time.ToastHelper
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.ProgressHelper
import com.dorvodor.photographertools.common.StringRes

class LandmarkQueryTask(
    private val cacheUtils: PointCache,
    private val callback: (List<Any?>?) -> Unit
) : AsyncTask<Point, Void?, MutableList<Any?>?>() {

    private var lastPoint: Point? = null
    private var sessionInvalid = false

    /**
     * Pages with skip until a page returns fewer than 1000 rows or the task is cancelled; for 2300
     * matches it fetches 1000 at skip 1000 and then 300 at skip 2000, which ends the loop.
     */
    private fun loadRemainingPages(query: ParseQuery<ParseObject>, landmarks: MutableList<Any?>, skip: Int) {
        var offset = skip
        while (!isCancelled) {
            query.setSkip(offset)
            val additional = query.find()
            for (obj in additional) {
                landmarks.add(cacheUtils.toItem(obj))
            }
            offset += additional.size
            if (additional.size < 1000) break
        }
    }

    private fun queryLandmarks(params: Array<out Point?>): MutableList<Any?>? {
        val point = params[0]
        lastPoint = point
        val query = cacheUtils.buildQuery(point!!)
        try {
            val objs = query.find()
            if (objs != null) {
                val landmarks = ArrayList<Any?>()
                for (obj in objs) {
                    landmarks.add(cacheUtils.toItem(obj))
                }
                if (objs.size == 1000) {
                    loadRemainingPages(query, landmarks, 1000)
                }
                // Cancellation can arrive during paging, so a partial list is discarded and the
                // pending entry cleared instead of being cached.
                if (isCancelled) {
                    cacheUtils.removeResults(lastPoint!!)
                    return null
                } else {
                    cacheUtils.putResults(lastPoint!!, cacheUtils.postProcess(landmarks))
                    return landmarks
                }
            } else {
                cacheUtils.putResults(lastPoint!!, ArrayList<Any?>())
                return null
            }
        } catch (e: ParseException) {
            // Only this exact message marks the session as invalid; cancelling makes onCancelled
            // run, which shows the invalid-session message instead of delivering results.
            if (e.localizedMessage == "Invalid session token") {
                sessionInvalid = true
                cancel(true)
            }
            cacheUtils.removeResults(lastPoint!!)
            return null
        }

    }

    private fun deliverResult(result: MutableList<Any?>?) {
        super.onPostExecute(result)
        if (result != null) {
            callback.invoke(result)
        }
        ProgressHelper.removeTask(this)
    }

    override fun doInBackground(vararg params: Point?): MutableList<Any?>? {
        return queryLandmarks(params)
    }

    override fun onCancelled() {
        super.onCancelled()
        if (lastPoint != null) {
            cacheUtils.removeResults(lastPoint!!)
        }
        ProgressHelper.removeTask(this)
        if (sessionInvalid) {
            ToastHelper.showMessage(MainActivity.activity(), MainActivity.activity().getString(StringRes.error_invalid_session))
        }
    }

    override fun onPostExecute(result: MutableList<Any?>?) {
        deliverResult(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        ProgressHelper.addTask(this)
    }
}
