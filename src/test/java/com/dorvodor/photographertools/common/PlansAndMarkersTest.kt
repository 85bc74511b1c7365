package com.dorvodor.photographertools.common

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.appcompat.widget.Toolbar
import app.time.FileUtils
import com.dorvodor.photographertoolsall.EditionStart
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.Plan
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
import org.robolectric.shadows.ShadowToast
import purchase.PreferenceStore
import java.io.File

/**
 * Plans (J6), markers (J7), marker pictures (J8) and imports of locations and models (J9) as the
 * main screen runs them, from the edition's start.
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

        // The main screen's plan menu renames the current plan...
        nameInDialog(R.id.menu_rename_plan, "Pier at dawn", AlertDialog.BUTTON_POSITIVE)
        assertEquals("Pier at dawn", DataManager.getPlan(stored.id!!)!!.name)
        // ...or saves it as another plan, the first one kept.
        nameInDialog(R.id.menu_rename_plan_save_as, "Pier at dusk", AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Pier at dawn", DataManager.getPlan(stored.id!!)!!.name)
        assertEquals("Pier at dusk", DataManager.getPlan(PlanManager.currentPlan.id!!)!!.name)

        menu(R.id.menu_share_plan)
        assertTrue(File(FileUtils.getFolder(activity, "share"), "Pier at dusk.pft").isFile)

        // A plan not yet split into tasks gets a copy as its first task; Update stores the open task.
        PlanManager.currentPlan.type = Plan.TYPE_SINGLE
        menu(R.id.menu_save_as_first_plan)
        assertEquals(0, DataManager.getPlan(PlanManager.currentPlan.id!!)!!.type)
        val task = DataManager.getTasksFor(PlanManager.currentPlan).single()
        activity.openPlan(task)
        task.azimuth = 135.0
        menu(R.id.menu_update_plan)
        assertEquals(135.0, DataManager.getPlan(task.id!!)!!.azimuth, 0.0)
    }

    private fun menu(id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun nameInDialog(item: Int, name: String, button: Int) {
        menu(item)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.inputFileName).setText(name)
        dialog.getButton(button).performClick()
        idle()
    }

    /** Waits for a dialog other than before and the progress dialogs. */
    private fun waitForDialog(before: Any?): AlertDialog {
        for (i in 0 until 200) {
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest !== before && latest !is ProgressDialog) return latest
            idle(); Thread.sleep(20)
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The file named name in the import list of the main screen's menu, chosen. */
    private fun importLocations(name: String) {
        menu(R.id.menu_import_locations)
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        list.clickOnItem(list.items.map { it.toString() }.indexOf(name))
    }

    @Test
    fun theWaypointsOfAGpxFileChosenForImportBecomeMarkers() {
        File(FileUtils.getFolder(activity, "import"), "walk.gpx").writeText(
            "<gpx version=\"1.1\"><wpt lat=\"45.5\" lon=\"4.5\"><name>Ridge</name></wpt><wpt lat=\"45.6\" lon=\"4.6\"><name>Lake</name></wpt></gpx>")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        importLocations("walk.gpx")
        waitForDialog(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(45.5, stored().single { it.name == "Ridge" }.latitude, 1e-9)
        assertEquals(4.6, stored().single { it.name == "Lake" }.longitude, 1e-9)
    }

    @Test
    fun anUnsupportedImportFileIsReported() {
        File(FileUtils.getFolder(activity, "import"), "notes.txt").writeText("45.5 4.5")
        importLocations("notes.txt")
        for (i in 0 until 200) { if (ShadowToast.getTextOfLatestToast() != null) break; idle(); Thread.sleep(20) }
        assertEquals("Unsupported file: notes.txt", ShadowToast.getTextOfLatestToast())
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
        // The batch import of the main screen's menu, with the 3D models unlocked.
        PreferenceStore.setPurchased("model")
        try {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            menu(R.id.menu_import_models)
            waitForDialog(before)
        } finally {
            PreferenceStore.clearPurchase(activity, "model")
        }
        assertNotNull(stored().single { it.name == "Tower" }.modelText)
    }
}
