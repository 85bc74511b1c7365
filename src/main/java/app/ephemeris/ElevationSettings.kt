package app.ephemeris

import android.content.res.Resources
import android.os.AsyncTask
import com.dorvodor.photographertools.common.elevation.ElevationManager
import ephemeris.geo.AltitudePoint
import ephemeris.geo.GeoPoint
import geomath.AngleUtils

/**
 * The lookout's state: where it looks from, the sweep of bearings it covers (min/maxLongitude,
 * in degrees), how far (zoom level: the nearest ridge distance, longitude span: the reach, in km,
 * -1 for the profile reach setting), the result of the last sweep, and the thresholds a ridge
 * must pass.
 */
object ElevationSettings {
    private var location: AltitudePoint? = null
    private var data: TimerCrash? = null
    private var task: AsyncTask<*, *, *>? = null

    private var category = 0
    private var option = 0

    // 1: the sweep follows the visible map; else the stored bearings and distances
    private var mode = 0
    private var zoomLevel = 0
    private var longitudeSpan = -1
    private var minLongitude = 0.0
    private var maxLongitude = 360.0

    // a ridge rises at least this much (km) over the lookout; negative turns the test off
    private var minElevationDifference = 0.0

    // samples nearer than this (km) never hide a ridge
    private var minDistance = 0.0

    /** Forgets the lookout and its result. */
    fun clear() {
        location = null
        data = null
    }

    /** Looks from p, at the height the elevation store gives it (0 when it has none). */
    fun setLocation(p: GeoPoint) {
        val height = ElevationManager.getInstance().getElevationOrFetch(p, true)
        location = AltitudePoint(p.latitude, p.longitude, height ?: 0.0)
    }

    fun getLocation(): AltitudePoint? = location

    /** Whether a sweep from p is still to be made: none has a result yet. */
    fun shouldLoad(p: GeoPoint): Boolean = data == null

    /** Whether the recorded task is still at work. */
    fun isBusy(): Boolean = task?.status == AsyncTask.Status.RUNNING

    fun getCategory(): Int = category

    fun getOption(): Int = option

    fun getMode(): Int = mode

    fun getZoomLevel(): Int = zoomLevel

    fun getLongitudeSpan(): Int = longitudeSpan

    fun getMinLongitude(): Double = minLongitude

    fun getMaxLongitude(): Double = maxLongitude

    /** The bearing step of the sweep: the swept angle over the screen's width, one profile a pixel. */
    fun getDegreesPerPixel(minLongitude: Double, maxLongitude: Double): Double {
        val range = AngleUtils.angleBetween(minLongitude, maxLongitude).takeIf { it > 0 } ?: 360.0
        return range / Resources.getSystem().displayMetrics.widthPixels.coerceAtLeast(1)
    }

    fun setData(data: TimerCrash?) {
        this.data = data
    }

    /** The result of the last sweep. */
    fun getData(): TimerCrash? = data

    fun getTask(): AsyncTask<*, *, *>? = task

    fun setTask(task: AsyncTask<*, *, *>?) {
        this.task = task
    }

    fun getMinElevationDifference(): Double = minElevationDifference

    fun getMinDistance(): Double = minDistance
}
