package map.tencent

import android.view.View
import android.view.ViewGroup
import app.location.MapController
import app.location.TileMapProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapLayerItem
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.planitphoto.photo.entity.Marker
import com.tencent.tencentmap.mapsdk.maps.MapView
import ephemeris.geo.GeoPoint
import mapstub.StubMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.tencent.tencentmap.mapsdk.maps.model.Marker as NativeMarker

/** J3 and J4 through the default engine: the Tencent map the edition starts in R.id.map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class TencentMapTest {
    private lateinit var activity: MainActivity
    private lateinit var map: MapController
    private lateinit var view: StubMapView

    @Before
    fun start() {
        activity = EditionStart.start()
        map = MainActivity.map!!
        val container = activity.findViewById<ViewGroup>(R.id.map)
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 800, 600)
        view = container.getChildAt(0) as StubMapView
    }

    @Test
    fun theTencentMapStartsInTheMapContainerAndSwitchesItsBaseMap() {
        assertTrue(map is TencentMapController)
        assertTrue(view is MapView)
        assertTrue(activity.isMapInitialized)
        assertEquals(1, view.baseStyle)

        // Satellite is the second built-in base map.
        map.setInfoWindow(map.getMapProviders()[1])
        assertEquals(2, view.baseStyle)

        // A custom tile map hides the Tencent base map and draws its tiles instead.
        map.setInfoWindow(TileMapProvider(MapLayerItem("Tiles", 1, "http://127.0.0.1:8089/{z}/{x}/{y}.png", "", 0, 19).withOverlay(true)))
        assertEquals(0, view.baseStyle)
        assertTrue(view.items.any { it is StubMapView.Tiles })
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
        assertEquals(39.9, map.getCenter()!!.latitude, 1e-5)
    }

    @Test
    fun aDraggedMarkerIsWrittenBackAsWgs84() {
        val marker = Marker().setLocation(39.9, 116.4)
        MainActivity.mVisibleMarkers[marker.key] = marker
        map.addMarker(marker)
        val mark = view.items.first { it.owner === marker.getNativeMarker() } as StubMapView.Mark
        val gcj = GeoPoint.c84ToCj(GeoPoint(40.0, 116.5))
        mark.lat = gcj.lat
        mark.lng = gcj.lng
        view.callbacks.onDrag(mark, 2)
        assertEquals(40.0, marker.getLocation()!!.latitude, 1e-5)
        assertEquals(116.5, marker.getLocation()!!.longitude, 1e-5)
        MainActivity.mVisibleMarkers.clear()
    }
}
