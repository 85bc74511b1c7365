/*
 * Starts the edition with the Baidu map setting and lays out the R.id.map container at 800 by 600,
 * so its StubMapView child is sized before each test. Markers are given in WGS84, and their native
 * markers hold the shifted China coordinates. jumpTo takes shifted coordinates, while getCenter
 * reports WGS84. A tap on a stub mark goes through the view's callbacks and sets
 * MainActivity.currentMarker.
 */
package map.baidu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.location.MapController
import app.location.TileMapProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapLayerItem
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.planitphoto.photo.entity.Marker
import data.DataManager
import com.baidu.mapapi.map.MapView
import ephemeris.geo.GeoPoint
import mapstub.StubMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.baidu.mapapi.map.Marker as NativeMarker

/** J3 and J4 through the Baidu engine, chosen in the edition's map setting and started in R.id.map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class BaiduMapTest {
    private lateinit var activity: MainActivity
    private lateinit var map: MapController
    private lateinit var view: StubMapView

    @Before
    fun start() {
        activity = EditionStart.start("BaiduMap")
        map = MainActivity.map!!
        val container = activity.findViewById<ViewGroup>(R.id.map)
        // The exact measure specs size the map container before any test moves the camera.
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 800, 600)
        view = container.getChildAt(0) as StubMapView
    }

    @Test
    fun theBaiduMapStartsInTheMapContainerAndShowsSatellite() {
        assertTrue(map is BaiduMapProvider)
        assertTrue(view is MapView)
        assertTrue(activity.isMapInitialized)
        // Choosing the second provider switches the stub's base style to 2.
        map.setInfoWindow(map.getMapProviders()[1])
        assertEquals(2, view.baseStyle)
    }

    @Test
    fun aTappedStoredMarkerIsSelected() {
        val stored = Marker().setLocation(39.9, 116.4).setName("Gate")
        DataManager.save(stored)
        // The stored marker keeps WGS84, so the camera is moved to its shifted position.
        val gcj = GeoPoint.c84ToCj(GeoPoint(39.9, 116.4))
        // The map at rest shows the stored markers of its view, reloaded in the background; at rest again, it reloads them.
        map.jumpTo(gcj.lat, gcj.lng, -1f, 12f, -1f)
        waitFor { MainActivity.mVisibleMarkers.isNotEmpty() }
        val shown = MainActivity.mVisibleMarkers.values.single()
        map.jumpTo(gcj.lat, gcj.lng, -1f, 12f, -1f)
        // The check waits for a new Marker instance, so the tap below reaches a mark from the
        // reload and not the first load.
        waitFor { MainActivity.mVisibleMarkers.values.single() !== shown }
        view.callbacks.onMarkerTap(view.items.first { it is StubMapView.Mark && it.title == "Gate" } as StubMapView.Mark)
        assertEquals(stored.id, MainActivity.currentMarker!!.id)
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms each time, about four
     * seconds in all. It returns silently on timeout, so the assertion that follows fails instead.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 200) { if (done()) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun aMarkerShowsAtItsChinaOffsetAndTheCameraMovesToIt() {
        val marker = Marker().setLocation(39.9, 116.4)
        map.addMarker(marker)
        val native = marker.getNativeMarker() as NativeMarker
        val gcj = GeoPoint.c84ToCj(GeoPoint(39.9, 116.4))
        assertEquals(gcj.lat, native.position.latitude, 1e-9)
        assertEquals(gcj.lng, native.position.longitude, 1e-9)
        assertTrue(view.items.any { it.owner === native })

        // jumpTo takes the target in the map's own coordinates, as the other engines do.
        map.jumpTo(gcj.lat, gcj.lng, -1f, 12f, -1f)
        assertEquals(12f, map.getZoom(), 0f)
        assertEquals(gcj.lat, view.centerLat, 1e-9)
        // getCenter converts back: the camera set at the shifted point reads as latitude 39.9 to
        // within 1e-5.
        assertEquals(39.9, map.getCenter()!!.latitude, 1e-5)
    }
}
