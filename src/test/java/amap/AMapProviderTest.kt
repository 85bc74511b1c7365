/*
 * Drives the AMap engine through a stub map view inside a started edition activity, then checks
 * what reaches the native markers and the camera. Markers on built-in maps get their China-offset
 * (GCJ) coordinates. Points on WGS84 tile maps stay as given. The camera keeps the fields passed
 * as sentinels. A drag writes the location back before the drag callback. A custom tile map gets
 * an mbtiles cache file. The setup runs before each test, so the map and view fields exist.
 */
package amap

import android.view.View
import android.view.ViewGroup
import app.location.TileMapProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapLayerItem
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.planitphoto.photo.entity.Marker
import coordinates.CoordTransform
import app.time.FileUtils
import mapstub.StubMapView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.amap.api.maps.model.Marker as NativeMarker

@RunWith(RobolectricTestRunner::class)
class AMapProviderTest {
    private lateinit var map: AMapProvider
    private lateinit var view: StubMapView
    /**
     * Set by the drag callback passed to initialize; stays null until a drag reaches it.
     */
    private var dragged: Marker? = null

    /** The AMap engine, chosen in the edition's map setting and started in R.id.map. */
    @Before
    fun showMap() {
        val activity = EditionStart.start("AMap")
        map = MainActivity.map as AMapProvider
        map.initialize(activity, null, null, null) { dragged = it }
        val container = activity.findViewById<ViewGroup>(R.id.map)
        // Measures and lays out the container at 800 by 600 pixels so the stub view has a size;
        // the stub is the container's first child.
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 800, 600)
        view = container.getChildAt(0) as StubMapView
    }

    /**
     * Works only for markers this engine created; the cast fails otherwise.
     */
    private fun nativeOf(marker: Marker) = marker.getNativeMarker() as NativeMarker

    @Test
    fun showsMarkersAtTheirChinaOffsetAndMovesTheCamera() {
        val marker = Marker().setLocation(39.9, 116.4)
        map.addMarker(marker)
        // toGcj gives latitude at index 0 and longitude at index 1, as the assertions read it.
        val gcj = CoordTransform.toGcj(39.9, 116.4)
        assertEquals(gcj[0], nativeOf(marker).position.latitude, 1e-9)
        assertEquals(gcj[1], nativeOf(marker).position.longitude, 1e-9)

        // Like the other engines, jumpTo takes the camera target as the map's own coordinates.
        map.jumpTo(39.9, 116.4, -1f, 12f, -1f)
        assertEquals(12f, map.getZoom(), 0f)
        assertEquals(39.9, view.centerLat, 1e-9)
        assertEquals(116.4, view.centerLng, 1e-9)
    }

    @Test
    fun cameraKeepsWhatTheSentinelsKeepAndOnlyZoomsIn() {
        map.jumpTo(31.2, 121.5, -1f, 12f, -1f)
        // A NaN latitude leaves the centre at 31.2, and zoom 10, below the current 12, leaves the
        // zoom at 12.
        map.jumpTo(Double.NaN, 0.0, -1f, 10f, -1f)
        assertEquals(12f, map.getZoom(), 0f)
        assertEquals(31.2, view.centerLat, 1e-9)
        // With both coordinates NaN the centre stays, and the zoom -8 ends as 8, lower than the
        // current 12.
        map.jumpTo(Double.NaN, Double.NaN, -1f, -8f, -1f)
        assertEquals(8f, map.getZoom(), 0f)
    }

    @Test
    fun wgs84TileMapsTakePointsUnshiftedAndBuiltInMapsShiftThem() {
        // A WGS84 overlay tile layer; while it is shown, the marker keeps its latitude exactly
        // (delta 0).
        val tiles = TileMapProvider(MapLayerItem("Tiles", 1, "http://127.0.0.1:8089/{z}/{x}/{y}.png", "", 0, 19).withOverlay(true))
        map.setInfoWindow(tiles)
        val marker = Marker().setLocation(39.9, 116.4)
        map.addMarker(marker)
        assertEquals(39.9, nativeOf(marker).position.latitude, 0.0)

        // Choosing entry 1 of the provider list makes it the base map, and updateMarker then
        // shifts the marker to GCJ.
        map.setInfoWindow(map.getMapProviders()[1])
        map.updateMarker(marker)
        assertSame(map.getMapProviders()[1], map.getBaseMap())
        assertEquals(CoordTransform.toGcj(39.9, 116.4)[0], nativeOf(marker).position.latitude, 1e-9)
    }

    @Test
    fun aDraggedMarkerIsWrittenBackBeforeTheCallback() {
        val marker = Marker().setLocation(39.9, 116.4)
        map.addMarker(marker)
        val mark = view.items.first { it.owner === nativeOf(marker) } as StubMapView.Mark
        // The stub mark is moved to the GCJ form of 40.0, 116.5. After onDrag, the marker reads
        // back the plain position to within 1e-6, so the engine converts the mark's position back.
        val gcj = CoordTransform.toGcj(40.0, 116.5)
        mark.lat = gcj[0]
        mark.lng = gcj[1]
        view.callbacks.onDrag(mark, 2)
        assertSame(marker, dragged)
        assertEquals(40.0, marker.getLocation()!!.latitude, 1e-6)
        assertEquals(116.5, marker.getLocation()!!.longitude, 1e-6)
    }

    @Test
    fun aCustomTileMapIsDrawnThroughItsMbtilesCache() {
        map.setInfoWindow(TileMapProvider(MapLayerItem("Tiles", 1, "http://127.0.0.1:8089/{z}/{x}/{y}.png", "", 0, 19)))
        val tiles = view.items.filterIsInstance<StubMapView.Tiles>().single()
        // Asking the layer's source for one tile creates the cache file under PFT/mbtiles in the
        // storage directory.
        tiles.source.tile(1, 1, 2)
        assertTrue(File(FileUtils.getStorageDirectory(view.context), "PFT/mbtiles/Tiles_cached.mbtiles").exists())
    }
}
