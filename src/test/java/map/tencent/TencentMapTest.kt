/*
 * Starts the edition with its default Tencent map and lays out the map container before each test,
 * then reads the results from the StubMapView's base style and items. The map is driven through
 * the toolbar menu, the map-type dialog, the services settings screen and direct MapController
 * calls. start() is run again inside a test to restart the screen and pick up fresh map and view
 * references after a setting changes. Stored and dragged markers are checked across the WGS84 and
 * shifted China coordinates.
 */
package map.tencent

import android.content.Intent
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.location.LightPollution
import android.view.ViewGroup
import app.location.MapController
import app.location.TileMapProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PrefActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.planitphoto.photo.entity.Marker
import data.DataManager
import com.tencent.tencentmap.mapsdk.maps.MapView
import ephemeris.geo.GeoPoint
import mapstub.StubMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.annotation.Config
import java.io.File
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
        // The base style is 1 at start, 2 after the satellite choice, and 0 when a custom tile
        // base map replaces it.
        assertEquals(1, view.baseStyle)

        // The menu's map types offer the engine's base maps by name.
        chooseMapType("Tencent satellite")
        assertEquals(2, view.baseStyle)

        // The custom tile server of the services settings is a base map of its own at the next
        // start: it hides the Tencent base map and draws its tiles instead.
        val intent = Intent(activity, PrefActivity::class.java).putExtra("Category", 2)
        val settings = Robolectric.buildActivity(PrefActivity::class.java, intent).setup().get()
        val page = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        (page.findPreference("customMapServer") as EditTextPreference).text = "http://127.0.0.1:8089/{z}/{x}/{y}.png"
        // start() is rerun so the new setting is read and map and view refer to the new instances.
        start()
        chooseMapType("Custom map")
        assertEquals(0, view.baseStyle)
        assertTrue(view.items.any { it is StubMapView.Tiles })

        // The base map chosen shows again at the next start.
        start()
        // The chosen base map is kept across starts, so the restarted map reports the
        // TileMapProvider and style 0.
        assertTrue(map.getBaseMap() is TileMapProvider)
        assertEquals(0, view.baseStyle)
    }

    @Test
    fun theLightPollutionItemSwitchesTheLayerOfTheStoredImages() {
        // The dark-sky folder gets one empty image file, which is enough for the menu item to add
        // a tile overlay.
        val folder = File(LightPollution.getDarkSkyDirectory(activity) + "LPA").apply { mkdirs() }
        // One image over the whole world: the tile 0/0/0.
        File(folder, "0000000000.png").writeBytes(byteArrayOf())
        // The overlays are counted first, so the checks below are relative to any tiles already
        // drawn.
        val tiles = view.items.count { it is StubMapView.Tiles }
        menu().performIdentifierAction(R.id.menu_light_pollution, 0)
        assertTrue(menu().findItem(R.id.menu_light_pollution).isChecked)
        assertEquals(tiles + 1, view.items.count { it is StubMapView.Tiles })
        menu().performIdentifierAction(R.id.menu_light_pollution, 0)
        assertEquals(tiles, view.items.count { it is StubMapView.Tiles })
    }

    private fun menu() = activity.findViewById<Toolbar>(R.id.toolbar).menu

    /**
     * Opens the map-type dialog and clicks the first item whose label starts with name; if no
     * label matches, indexOfFirst gives -1.
     */
    private fun chooseMapType(name: String) {
        menu().performIdentifierAction(R.id.menu_map_type, 0)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        dialog.clickOnItem(dialog.items.indexOfFirst { it.startsWith(name) })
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
    fun theMapOfARecreatedScreenShowsTheStoredMarkers() {
        DataManager.save(Marker().setLocation(39.9, 116.4).setName("Gate"))
        val gcj = GeoPoint.c84ToCj(GeoPoint(39.9, 116.4))
        // The map at rest shows the stored markers of its view, reloaded in the background; so
        // does the new map after a rotation recreates the screen.
        for (recreate in listOf(false, true)) {
            if (recreate) {
                activity.recreate()
                shadowOf(Looper.getMainLooper()).idle()
                // The recreated screen has a new map view, so view is read again from the current
                // MainActivity instance.
                view = MainActivity.getInstance().findViewById<ViewGroup>(R.id.map).getChildAt(0) as StubMapView
            }
            MainActivity.map!!.jumpTo(gcj.lat, gcj.lng, -1f, 12f, -1f)
            // Polls up to 200 times, idling the looper and sleeping 20 ms each time, until the
            // background reload draws the Gate mark.
            for (i in 0 until 200) { if (view.items.any { it is StubMapView.Mark && it.title == "Gate" }) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertTrue(view.items.any { it is StubMapView.Mark && it.title == "Gate" })
        }
    }

    @Test
    fun aDraggedMarkerIsWrittenBackAsWgs84() {
        val marker = Marker().setLocation(39.9, 116.4)
        // The marker is registered as visible before the drag; the clear at the end keeps this
        // shared map from carrying it into other tests.
        MainActivity.mVisibleMarkers[marker.key] = marker
        map.addMarker(marker)
        val mark = view.items.first { it.owner === marker.getNativeMarker() } as StubMapView.Mark
        // The stub mark is moved to the shifted position of (40.0, 116.5); after onDrag with 2,
        // the marker's stored location reads back in WGS84 to within 1e-5.
        val gcj = GeoPoint.c84ToCj(GeoPoint(40.0, 116.5))
        mark.lat = gcj.lat
        mark.lng = gcj.lng
        view.callbacks.onDrag(mark, 2)
        assertEquals(40.0, marker.getLocation()!!.latitude, 1e-5)
        assertEquals(116.5, marker.getLocation()!!.longitude, 1e-5)
        MainActivity.mVisibleMarkers.clear()
    }
}
