package com.dorvodor.photographertools.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import app.admin.ModelImportTask
import app.time.FileUtils
import com.dorvodor.photographertoolsall.EditionStart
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Plans (J6), markers (J7), marker pictures (J8) and model imports (J9) as the main screen runs
 * them, from the edition's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PlansAndMarkersTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = EditionStart.start()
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

    /** The action button of the drawer row named [name]. */
    private fun action(root: View, name: String): View? {
        if (root is LinearLayout && (root.getChildAt(1) as? TextView)?.text?.toString() == name) return root.getChildAt(root.childCount - 1)
        if (root is ViewGroup) for (i in 0 until root.childCount) action(root.getChildAt(i), name)?.let { return it }
        return null
    }

    @Test
    fun aPlanIsCreatedFromTheDrawerWithTheDialogsDefaults() {
        // The boxes as a new user finds them: pins and time ticked.
        PlanManager.resetPins = true
        PlanManager.resetTime = true
        val drawer = activity.drawerController!!.drawer!!
        drawer.h().openDrawer(GravityCompat.START, false)
        idle()
        action(drawer.h(), activity.getString(R.string.menu_plans))!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val stored = DataManager.getPlan(PlanManager.currentPlan.id!!)!!
        assertTrue(stored.name!!.startsWith(activity.getString(R.string.text_plan_untitled)))
    }

    @Test
    fun markersAreSavedFoundSortedAndDeleted() {
        MainActivity.map!!.setCenterAt(ephemeris.geo.GeoPoint(48.8584, 2.2945), 14)
        val editor = edit(true, { it.findViewById<EditText>(R.id.marker_name).setText("Tower") }, R.id.menu_save_marker)
        assertEquals(R.id.menu_save_marker, shadowOf(editor).resultCode)
        val saved = stored().single { it.name == "Tower" }
        assertEquals(48.8584, saved.latitude, 1e-6)

        // The travel marker under a point: within its radius, or inside its area.
        val area = Marker().setLocation(48.0, 2.0).setIcon(202)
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
        // With leave to read the pictures, a long press on the add button goes straight to the picker.
        shadowOf(editor).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        editor.findViewById<android.view.View>(R.id.button_add_picture).performLongClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(1201, picker.requestCode)
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        assertEquals(1, marker.photos!!.lines().count { it.isNotBlank() })
        assertTrue(File(MarkerHelper.getPicturesDir(editor), marker.photos!!.trim()).isFile)
    }

    @Test
    fun aModelFileJoinsTheMarkerOfItsName() {
        val marker = Marker().setLocation(48.0, 2.0).setName("Tower")
        DataManager.save(marker)
        // The file is named as the marker, letter for letter.
        File(FileUtils.getFolder(activity, "models"), "Tower.obj").writeText("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n")
        ModelImportTask(activity, null).execute(marker).get()
        idle()
        assertNotNull(stored().single { it.name == "Tower" }.modelText)
    }
}
