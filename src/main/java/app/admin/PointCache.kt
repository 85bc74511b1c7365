/*
 * Caches query results per tile Point and starts a background task only for tiles with no entry. A
 * tile's entry is absent, the shared pendingMarker list while its task runs, or the list that task
 * stored through putResults; removeResults clears it so the tile can be requested again.
 * Subclasses supply the query, the item conversion, and the tile and identity of an item.
 */
package app.admin

import android.graphics.Point
import android.os.AsyncTask
import com.parse.ParseObject
import com.parse.ParseQuery
import com.dorvodor.photographertools.common.MapUtils
import ephemeris.geo.LatLngBounds2
import java.util.ArrayList
import java.util.Hashtable
import java.util.concurrent.RejectedExecutionException

abstract class PointCache {
    // Placeholder stored for points whose query is still running
    private val pendingMarker: MutableList<Any?> = ArrayList()
    /**
     * Hashtable synchronizes each call, which matters because tasks store results from background
     * threads, and it rejects null values, so putResults needs a non-null list.
     */
    private val resultsByPoint: MutableMap<Point, MutableList<Any?>?> = Hashtable()

    /**
     * Each tile leads to at most one callback call: its cached list at once, null while pending,
     * or later from the task started here. The pending mark goes in before execution so repeated
     * requests start no duplicates; if the executor rejects the task the mark is removed so the
     * tile stays requestable.
     */
    private fun requestPoints(points: List<Point>, callback: (List<Any?>?) -> Unit) {
        for (point in points) {
            val list = resultsByPoint[point]
            if (list != null) {
                if (list !== pendingMarker) {
                    callback.invoke(list)
                } else {
                    callback.invoke(null)
                }
            } else {
                resultsByPoint.put(point, pendingMarker)
                try {
                    createTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point)
                } catch (e: RejectedExecutionException) {
                    resultsByPoint.remove(point)
                }
            }
        }
    }

    fun clear() {
        resultsByPoint.clear()
    }

    fun evictRegion(v: LatLngBounds2) {
        val pts = MapUtils.getTileIndices(v, false)
        for (p in pts) {
            resultsByPoint.remove(Point(p.x, p.y))
        }
    }

    fun requestRegion(v: LatLngBounds2, callback: (List<Any?>?) -> Unit): Boolean {
        val indices = MapUtils.getTileIndices(v, false)
        if (indices.isNotEmpty()) {
            requestPoints(indices, callback)
            return true
        }
        return false
    }

    fun getResults(p: Point): List<Any?>? {
        return resultsByPoint[p]
    }

    fun getPendingMarker(): List<Any?> = pendingMarker

    fun getCache(): MutableMap<Point, MutableList<Any?>?> = resultsByPoint

    abstract fun createTask(callback: (List<Any?>?) -> Unit): LandmarkQueryTask

    abstract fun buildQuery(p: Point): ParseQuery<ParseObject>

    abstract fun postProcess(objects: MutableList<Any?>): MutableList<Any?>

    abstract fun pointOf(item: Any?): Point

    abstract fun sameItem(a: Any?, b: Any?): Boolean

    abstract fun toItem(parseObject: ParseObject): Any?

    fun hasMissingPoints(v: LatLngBounds2): Boolean {
        val points = MapUtils.getTileIndices(v, false)
        for (point in points) {
            if (resultsByPoint[Point(point.x, point.y)] == null) {
                return true
            }
        }
        return false
    }

    fun hasPendingPoints(v: LatLngBounds2): Boolean {
        val points = MapUtils.getTileIndices(v, false)
        for (point in points) {
            if (resultsByPoint[Point(point.x, point.y)] === pendingMarker) {
                return true
            }
        }
        return false
    }

    fun putResults(p: Point, items: MutableList<Any?>?) {
        resultsByPoint[p] = items
    }

    fun removeResults(p: Point) {
        resultsByPoint.remove(p)
    }

    /**
     * Looks only in the tile from pointOf and removes the first item sameItem matches, editing the
     * cached list in place.
     */
    fun removeItem(o: Any?) {
        val list = resultsByPoint[pointOf(o)]
        var removed: Any? = null
        if (list != null) {
            for (item in list) {
                if (sameItem(o, item)) {
                    removed = item
                    break
                }
            }
            if (removed != null) {
                list.remove(removed)
            }
        }
    }
}
