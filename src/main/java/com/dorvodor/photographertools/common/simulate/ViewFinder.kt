package com.dorvodor.photographertools.common.simulate

import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.dorvodor.photographertools.common.MainActivity

/**
 * A viewfinder over a view of the scene (Street View's panorama): the directions its edges and
 * centre look at, and the projection of sky and ground directions to fractions of the view (x and
 * y 0..1 from the top left), which the layers it holds draw with.
 */
interface ViewFinder {
    /** The bearing at the centre, the left edge and the right edge. */
    val viewBearing: Double
    val viewBearing1: Double
    val viewBearing2: Double

    /** The elevation at the centre, the bottom edge and the top edge. */
    val viewElevation: Double
    val viewElevation1: Double
    val viewElevation2: Double

    val horizontalAngleOfView: Double
    val verticalAngleOfView: Double

    /** The rect the layers draw into, in the view's pixels. */
    val viewBounds: RectF?

    fun getLayerBounds(): RectF?

    fun getViewHeight(): Float

    fun getViewWidth(): Float

    fun handleTouch(mainActivity: MainActivity, event: MotionEvent): Boolean

    fun getLayerAt(index: Int): View

    fun getLayerCount(): Int

    /** Reads the view's directions again from the camera that shows the scene. */
    fun updateFromController()

    fun updateButtons()

    fun getViewById(id: Int): View?

    fun isOverlayEnabled(): Boolean

    fun isMainActivityReady(): Boolean

    fun isInView(azimuth: Double, elevation: Double): Boolean

    fun toViewPoint(azimuth: Double, elevation: Double, clip: Boolean): PointF

    fun toViewPoints(azimuth: DoubleArray, elevation: DoubleArray): Array<PointF>

    fun toViewPointWithTransform(azimuth: Double, elevation: Double): PointF
}
