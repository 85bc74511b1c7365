package app.streetview

import android.app.Activity
import android.graphics.Point
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.location.CameraController
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.google.android.gms.maps.StreetViewPanoramaView
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J5: Street View opened from the main screen, and its viewfinder projecting sky directions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StreetViewFinderTest {
    /** A panorama camera looking at bearing 90, level, with a 60 x 40 degree view on 600 x 400 pixels. */
    private class Camera : CameraController {
        override fun moveTo(latitude: Double, longitude: Double, bearing: Float, tilt: Float, zoom: Float) {}
        override fun animateTo(latitude: Double, longitude: Double, bearing: Float, tilt: Float, zoom: Float) {}
        override fun bindActivity(activity: Activity) {}
        override fun getHeading(): Float = -20f
        override fun getTilt(): Float = 90f
        override fun getFov(): Float = 60f
        override fun toPoint(vararg floats: Float): Point = Point(((floats[0] - 60f) * 10).toInt(), ((20f - floats[1]) * 10).toInt())
        override fun setEnabled(enabled: Boolean) {}
        override fun getDistance(): Float = 120f
        override fun setBounds(onSuccess: () -> Unit, onFailure: () -> Unit) {}
        override fun start(activity: Activity, callback: (Boolean) -> Unit) {}
        override fun pause(activity: Activity) {}
        override fun resume(activity: Activity) {}
        override fun addListener(callback: ((GeoPoint) -> Unit)?) {}
        override fun removeListener(callback: ((Array<Float>) -> Unit)?) {}
        override fun getZoom(): Float = 0f
        override fun getVerticalAngleOfView(): Float = 40f
        override fun getHorizontalAngleOfView(): Float = 60f
        override fun getRoll(): Float = 20f
    }

    @Test
    fun streetViewOpensThePanoramaUnderTheViewfinderAndTheViewfinderProjectsThroughItsCamera() {
        val activity = EditionStart.start()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.menu_street_view, 0)

        // The panorama is put in its container under the viewfinder, which shows and works with
        // Street View's camera.
        val container = activity.findViewById<ViewGroup>(R.id.streetviewpanorama_google)
        assertTrue(container.getChildAt(0) is StreetViewPanoramaView)
        val finder = MainActivity.getStreetViewFinder(activity)!!
        assertTrue(finder.isShown)
        assertSame(activity.placeProvider, finder.mStreetViewController)
        assertTrue(finder.mStreetViewController is StreetViewMap)

        // With a panorama camera, a direction in view is placed where the camera shows it...
        finder.mStreetViewController = Camera()
        finder.layout(0, 0, 600, 400)
        finder.updateFromController()
        assertTrue(finder.isInView(90.0, 0.0))
        val inView = finder.toViewPoint(90.0, 0.0, false)
        assertEquals(0.5f, inView.x, 1e-6f)
        assertEquals(0.5f, inView.y, 1e-6f)
        // ...and one out of view by the plain projection of the view's edges, kept at the edge when clipped.
        assertFalse(finder.isInView(180.0, 0.0))
        assertEquals(2.0f, finder.toViewPoint(180.0, 0.0, false).x, 1e-6f)
        assertEquals(1.0f, finder.toViewPoint(180.0, 0.0, true).x, 1e-6f)
        assertEquals(0.0f, finder.toViewPoint(90.0, 35.0, true).y, 1e-6f)

        // The same item closes Street View.
        menu.performIdentifierAction(R.id.menu_street_view, 0)
        assertEquals(0, container.childCount)
        assertFalse(finder.isShown)
    }
}
