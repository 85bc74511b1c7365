/*
 * Shows a Google Street View panorama as a CameraController and converts between screen points and
 * panorama orientations. start must run first: it inflates the layout, finds the panorama view,
 * and stores the panorama once it loads asynchronously, and most other methods rely on those
 * fields. bindActivity and pause show and hide the surface, crosshair and container, and drive the
 * view's onResume and onPause. setCamera sets the busy flag while it runs, and the two change
 * listeners drop events while that flag is set. The angle getters sample fixed screen points
 * through screenToAngles and fall back to constants when there is no view.
 */
package app.streetview

import android.app.Activity
import android.graphics.Point
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import app.location.CameraController
import com.google.android.gms.maps.StreetViewPanorama
import com.google.android.gms.maps.StreetViewPanoramaView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.StreetViewPanoramaCamera
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation
import ephemeris.geo.GeoPoint

class StreetViewMap(private val activity: Activity) : CameraController {
    private var panoramaView: StreetViewPanoramaView? = null
    private var panorama: StreetViewPanorama? = null
    private var container: ViewGroup? = null

    /**
     * Set by setEnabled; while true, both change listeners skip their callbacks.
     */
    private var isBusy = false

    /**
     * The callback is only ever invoked with true, and only after the panorama arrives; onCreate
     * must be called on the view before it is used.
     */
    override fun start(activity: Activity, callback: (Boolean) -> Unit) {
        container = activity.findViewById(StreetViewIds.streetviewpanorama_google)
        val inflater = activity.layoutInflater
        inflater.inflate(StreetViewLayouts.google_streetview, container)

        panoramaView = activity.findViewById(StreetViewIds.streetviewpanorama)
        panoramaView!!.onCreate(null)
        panoramaView!!.getStreetViewPanoramaAsync {
            panorama = it
            callback(true)
        }
    }

    /**
     * Waits 4000 ms on the current thread's looper, then reports success only if the panorama has
     * a location by then; a panorama that has not loaded also counts as failure.
     */
    override fun setBounds(successCallback: () -> Unit, failedCallback: () -> Unit) {
        Handler().postDelayed({
            val loc = panorama?.location
            if (loc == null) {
                failedCallback()
            } else {
                successCallback()
            }
        }, 4000)
    }

    override fun resume(activity: Activity) {
        if (panoramaView != null) {
            panoramaView!!.onDestroy()
            container!!.removeAllViews()
        }
    }

    override fun bindActivity(activity: Activity) {
        // Removing and re-adding puts the container, then the crosshair, at the end of the child
        // list, so the crosshair draws above the panorama.
        val surface = this.activity.findViewById<ViewGroup>(StreetViewIds.street_view)
        val crosshair = surface.findViewById<View>(StreetViewIds.view_finder_streetview)
        surface.removeView(container)
        surface.removeView(crosshair)
        surface.addView(container)
        surface.addView(crosshair)

        surface.visibility = View.VISIBLE
        crosshair.visibility = View.VISIBLE
        panoramaView!!.onResume()
        container!!.visibility = View.VISIBLE
    }

    /**
     * Returns {bearing, tilt}, or {0, 0} when there is no panorama or no orientation for the
     * point; a null point throws once a panorama exists.
     */
    fun screenToAngles(pt: Point?): FloatArray {
        val angles = panorama?.pointToOrientation(pt!!)
        val direction = floatArrayOf(0.0f, 0.0f)
        if (angles != null) {
            direction[0] = angles.bearing
            direction[1] = angles.tilt
        }
        return direction
    }

    fun setCamera(lat: Double, lng: Double, bearing: Float, tilt: Float, zoom: Float, duration: Int) {
        if (panorama != null) {
            setEnabled(true)
            // The finally block clears the busy flag even when building the camera or moving
            // throws.
            try {
                // -1 keeps the current value
                val camera = StreetViewPanoramaCamera.Builder(panorama!!.panoramaCamera)
                        .bearing(if (bearing == -1.0f) panorama!!.panoramaCamera.bearing else bearing)
                        .tilt(if (tilt == -1.0f) panorama!!.panoramaCamera.tilt else tilt)
                        .zoom(if (zoom == -1.0f) panorama!!.panoramaCamera.zoom else zoom)
                        .build()

                // Either coordinate at -1 keeps the position; for example, moveTo(-1.0, -1.0, 90f,
                // -1f, -1f) only turns to bearing 90 and keeps tilt and zoom.
                if (lat != -1.0 && lng != -1.0) {
                    val latLng = GeoPoint.of(lat, lng).toLatLng()!!
                    panorama!!.setPosition(latLng)
                }
                // The duration comes from the caller: 0 from moveTo and 1000 ms from animateTo.
                panorama!!.animateTo(camera, duration.toLong())
            } finally {
                setEnabled(false)
            }
        }
    }

    override fun getRoll(): Float {
            val view = panoramaView ?: return -45.0f
            val width = view.width
            return screenToAngles(Point(width / 2, 0))[1]
        }

    override fun getTilt(): Float {
            return panorama!!.panoramaCamera.bearing
        }

    override fun getZoom(): Float {
            return panorama!!.panoramaCamera.tilt
        }

    override fun getHeading(): Float {
            val view = panoramaView ?: return 45.0f
            val width = view.width
            val height = view.height
            return screenToAngles(Point(width / 2, height))[1]
        }

    override fun getFov(): Float {
            val view = panoramaView ?: return 0.0f
            val height = view.height
            return screenToAngles(Point(0, height / 2))[0]
        }

    override fun getDistance(): Float {
            val view = panoramaView ?: return 180.0f
            val width = view.width
            val height = view.height
            return screenToAngles(Point(width, height / 2))[0]
        }

    override fun setEnabled(enabled: Boolean) {
        this.isBusy = enabled
    }

    fun isBusy() = isBusy

    /**
     * Tilt at the top centre minus tilt at the bottom centre; for example, 30 and -30 give 60.
     * Returns 90 when there is no view.
     */
    override fun getVerticalAngleOfView(): Float {
            val view = panoramaView ?: return 90.0f
            val width = view.width
            val height = view.height
            val top = screenToAngles(Point(width / 2, 0))
            val bottom = screenToAngles(Point(width / 2, height))
            return top[1] - bottom[1]
        }

    /**
     * Bearing from the left-middle to the right-middle point, wrapped across north: left 340 and
     * right 20 give 360 + 20 - 340 = 40.
     */
    override fun getHorizontalAngleOfView(): Float {
            val view = panoramaView ?: return 180.0f
            val width = view.width
            val height = view.height
            val left = screenToAngles(Point(0, height / 2))
            val right = screenToAngles(Point(width, height / 2))
            return if (right[0] < left[0]) {
                360 + right[0] - left[0]
            } else {
                right[0] - left[0]
            }
        }

    /**
     * The surface and crosshair are always hidden, but the view is paused and the container hidden
     * only once a panorama exists.
     */
    override fun pause(activity: Activity) {
        val surface = this.activity.findViewById<ViewGroup>(StreetViewIds.street_view)
        surface.visibility = View.GONE
        surface.findViewById<View>(StreetViewIds.view_finder_streetview).visibility = View.GONE

        if (panorama != null) {
            panoramaView!!.onPause()
            container!!.visibility = View.GONE
        }
    }

    override fun moveTo(lat: Double, lng: Double, bearing: Float, tilt: Float, zoom: Float) {
        setCamera(lat, lng, bearing, tilt, zoom, 0)
    }

    override fun animateTo(lat: Double, lng: Double, bearing: Float, tilt: Float, zoom: Float) {
        setCamera(lat, lng, bearing, tilt, zoom, 1000)
    }

    /**
     * Only bearings in [0, 360] and tilts in [-90, 90] are converted, and at least two values must
     * be passed or indexing throws. Point(Int.MIN_VALUE, 0) is also returned when the conversion
     * yields null.
     */
    override fun toPoint(vararg direction: Float): Point {
        if (0.0 <= direction[0] && direction[0] <= 360.0 &&
                direction[1] >= -90.0f && direction[1] <= 90.0f && panorama != null) {
            val angle = StreetViewPanoramaOrientation.Builder()
                    .bearing(direction[0])
                    .tilt(direction[1])
                    .build()
            return panorama?.orientationToPoint(angle) ?: Point(Int.MIN_VALUE, 0)
        }
        // marks a direction that has no point on screen
        return Point(Int.MIN_VALUE, 0)
    }

    /**
     * Replaces the panorama's position-change listener, or clears it for a null callback; this
     * does nothing before the panorama exists.
     */
    override fun addListener(callback: ((GeoPoint?) -> Unit)?) {
        panorama?.setOnStreetViewPanoramaChangeListener(
                if (callback == null) null else StreetViewPanorama.OnStreetViewPanoramaChangeListener { panLocation ->
                    if (!isBusy()) {
                        callback(panLocation.position.toGeoPoint())
                    }
                }
        )
    }

    /**
     * Replaces the panorama's camera-change listener, or clears it for a null callback, forwarding
     * three values while not busy.
     */
    override fun removeListener(callback: ((Array<Float>) -> Unit)?) {
        panorama?.setOnStreetViewPanoramaCameraChangeListener(
                if (callback == null) null else StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener { cam ->
                    if (!isBusy()) {
                        // The order is orientation bearing, orientation tilt, then camera zoom.
                        callback(arrayOf(cam.orientation.bearing, cam.orientation.tilt, cam.zoom))
                    }
                }
        )
    }

    /**
     * Null-preserving conversions between the Maps LatLng and GeoPoint.
     */
    private fun LatLng?.toGeoPoint(): GeoPoint? {
        return if (this == null) null else GeoPoint.of(this.latitude, this.longitude)
    }

    private fun GeoPoint?.toLatLng(): LatLng? {
        return if (this == null) null else LatLng(this.latitude, this.longitude)
    }
}
