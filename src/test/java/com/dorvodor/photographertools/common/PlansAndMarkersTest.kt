package com.dorvodor.photographertools.common

import amap.AMapProvider
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import app.admin.ModelImportTask
import app.location.CameraController
import app.location.MapController
import app.time.FileUtils
import com.planitphoto.photo.entity.Marker
import data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import purchase.ProductInfo
import java.io.File

/**
 * Plans (J6), markers (J7), marker pictures (J8) and model imports (J9) as the main screen runs
 * them: a draft until MarkerHelper and PlanManager enter the build (see pom.xml); then it starts
 * the edition instead of this host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PlansAndMarkersTest {
    /** The main screen with the AMap stand-in as its map. */
    class Host : MainActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun setPrivacyAgreed(agreed: Boolean) {}
        override fun getFileProviderAuthority(): String = ""
        override fun getPrivacyActivityClazz(): Class<*> = Host::class.java
        override fun isProviderAllowed(map: String): Boolean = false
        override fun getAppNameRes(): Int = R.string.app_name
        override fun createMapProvider(map: String): MapController = amap.AMapProvider(this)
        override fun createPlaceProvider(map: String): CameraController = throw UnsupportedOperationException()
        override fun isMapProviderMatch(controller: MapController?, map: String): Boolean = false
        override fun clearDownloadedData(context: Context?) {}
        override fun getPurchaseTitle(): Int = R.string.app_name
        override fun getPayChannel(): String = ""
        override fun getMapProviders(): List<String> = emptyList()
        override fun getMapTypeLimit(): Int = 0
        override fun getViewMode2(): Int = 0
        override fun getSecondaryName(): String = ""
        override fun onUpgradeResult(context: Context, upgrade: ProductInfo) {}
    }

    private lateinit var activity: Host

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val map = AMapProvider(activity)
        map.initialize(activity, null, null, null) { }
        MainActivity.map = map
        MainActivity.mVisibleMarkers.clear()
    }

    private fun stored(): List<Marker> =
        DataManager.getMarkersInBounds(ephemeris.geo.LatLngBounds2(ephemeris.geo.GeoPoint(-90.0, -180.0), ephemeris.geo.GeoPoint(90.0, 180.0)))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the marker editor as the main screen does and closes it with a menu item. */
    private fun edit(create: Boolean, fill: (MarkerActivity) -> Unit, item: Int): MarkerActivity {
        MarkerHelper.openMarkerEditor(activity, create)
        val intent = shadowOf(activity).nextStartedActivity
        val editor = Robolectric.buildActivity(MarkerActivity::class.java, intent).setup().get()
        fill(editor)
        editor.onOptionsItemSelected(RoboMenuItem(item))
        idle()
        return editor
    }

    @Test
    fun plansAreCreatedRenamedSavedAsAndShared() {
        PlanManager.resetPins = false
        PlanManager.resetTime = false
        PlanManager.createNewPlan(activity, "Sunset")
        PlanManager.createNewPlan(activity, "Sunset")
        // A taken name gets a counter.
        assertEquals("Sunset1", PlanManager.currentPlan.name)
        val stored = DataManager.getPlan(PlanManager.currentPlan.id!!)!!
        assertEquals("Sunset1", stored.name)

        PlanManager.showRenamePlanDialog(activity, stored) {}
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.inputFileName).setText("Pier at dawn")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Pier at dawn", DataManager.getPlan(stored.id!!)!!.name)

        PlanManager.sharePlan(activity, DataManager.getPlan(stored.id!!)!!)
        assertTrue(File(FileUtils.getFolder(activity, "share"), "Pier at dawn.pft").isFile)
    }

    @Test
    fun markersAreSavedFoundSortedAndDeleted() {
        MainActivity.map!!.setCenterAt(ephemeris.geo.GeoPoint(48.8584, 2.2945), 14)
        val editor = edit(true, { it.findViewById<EditText>(R.id.marker_name).setText("Tower") }, R.id.menu_save_marker)
        assertEquals(R.id.menu_save_marker, shadowOf(editor).resultCode)
        val saved = stored().single { it.name == "Tower" }
        assertEquals(48.8584, saved.latitude, 1e-6)

        // The marker under a point: within a travel marker's radius, or inside an area marker.
        val area = Marker().setLocation(48.0, 2.0)
        area.shape = "kml_polygon 1.9,47.9,0 2.1,47.9,0 2.1,48.1,0 1.9,48.1,0"
        assertEquals(area, MarkerFinder.findMarkerIn(ephemeris.geo.GeoPoint(48.05, 2.05), listOf(area)))
        assertNull(MarkerFinder.findMarkerIn(ephemeris.geo.GeoPoint(48.5, 2.05), listOf(area)))

        // Sorting: priority first, then category rank (travel before general).
        val general = Marker().setIcon(3)
        val travel = Marker().setIcon(202)
        val sorted = listOf(general, travel).sortedWith(MarkerComparator())
        assertEquals(travel, sorted[0])

        MainActivity.currentMarker = saved
        edit(false, {}, R.id.menu_delete)
        assertTrue(stored().none { it.name == "Tower" })
    }

    @Test
    fun aPictureJoinsItsMarker() {
        val marker = Marker().setLocation(48.0, 2.0).setName("Bridge")
        DataManager.save(marker)
        MainActivity.currentMarker = marker
        MarkerHelper.openMarkerEditor(activity, false)
        val editor = Robolectric.buildActivity(MarkerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val picture = File(activity.cacheDir, "bridge.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1)) }
        shadowOf(editor).receiveResult(Intent(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        assertEquals(1, marker.photos!!.lines().count { it.isNotBlank() })
        assertTrue(File(MarkerHelper.getPicturesDir(editor), marker.photos!!.trim()).isFile)
    }

    @Test
    fun aModelFileJoinsTheMarkerOfItsName() {
        val marker = Marker().setLocation(48.0, 2.0).setName("Tower")
        DataManager.save(marker)
        File(FileUtils.getFolder(activity, "models"), "tower.obj").writeText("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n")
        ModelImportTask(activity, null).execute(marker)
        idle()
        assertNotNull(stored().single { it.name == "Tower" }.modelText)
    }
}
