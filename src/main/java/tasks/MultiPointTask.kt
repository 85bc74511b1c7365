package tasks

import com.dorvodor.photographertools.common.elevation.ElevationFetchTask
import terrain.ElevationResult

/**
 * Looks up the heights of the points it runs on, one or many, and hands the result (null when
 * the lookup gave none) to the callback.
 */
class MultiPointTask(private val callback: (ElevationResult?) -> Unit) : ElevationFetchTask() {
    override fun onPostExecute(result: ElevationResult?) {
        super.onPostExecute(result)
        callback(result)
    }
}
