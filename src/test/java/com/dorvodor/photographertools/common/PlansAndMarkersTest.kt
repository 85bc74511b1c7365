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
import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity
import com.planitphoto.photo.StringUtils
import mapstub.StubMapView
import java.time.Duration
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import time.TimeUtils
import purchase.PreferenceStore
import java.io.File

/**
 * Plans (J6), markers (J7), marker pictures (J8) and imports of locations and models (J9) as the
 * main screen runs them, from the edition's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h720dp")
class PlansAndMarkersTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = EditionStart.start()
        activity.clearSelectedMarkers()
    }

    private fun stored(): List<Marker> =
        DataManager.getMarkersInBounds(ephemeris.geo.LatLngBounds2(ephemeris.geo.GeoPoint(-90.0, -180.0), ephemeris.geo.GeoPoint(90.0, 180.0)))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (at most 20 s: the background tasks of the app run one at a time) for the map's background marker reload to make done true. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 1000) { if (done()) break; idle(); Thread.sleep(20) }
    }

    /** The map view, as the window lays it out (at least 800 x 600), centred on Paris. */
    private fun mapView(): StubMapView {
        idle()
        val container = activity.findViewById<ViewGroup>(R.id.map)
        assertTrue(container.width >= 800 && container.height >= 600)
        MainActivity.map!!.setCenterAt(ephemeris.geo.GeoPoint(48.8584, 2.2945), 14)
        return container.getChildAt(0) as StubMapView
    }

    private fun touch(view: View, action: Int, point: Point) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point.x.toFloat(), point.y.toFloat(), 0))

    private fun tap(view: View, point: Point) {
        touch(view, MotionEvent.ACTION_DOWN, point)
        touch(view, MotionEvent.ACTION_UP, point)
        // Past the double-tap time, so the next tap is one of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100L))
    }

    /** Holds a finger on point, then moves it to [to] before lifting it. */
    private fun longPress(view: View, point: Point, to: Point = point) {
        touch(view, MotionEvent.ACTION_DOWN, point)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        if (to != point) touch(view, MotionEvent.ACTION_MOVE, to)
        touch(view, MotionEvent.ACTION_UP, to)
        idle()
    }

    /** The marker editor the main screen just opened (request 1013), closed with a menu item; its result goes back. */
    private fun edit(fill: (MarkerActivity) -> Unit, item: Int): MarkerActivity {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1013, started.requestCode)
        val editor = Robolectric.buildActivity(MarkerActivity::class.java, started.intent).setup().get()
        fill(editor)
        editor.onOptionsItemSelected(RoboMenuItem(item))
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).resultCode, null)
        idle()
        return editor
    }

    /** The drawer's markers row: the list of the stored markers. */
    private fun markersList(): android.app.AlertDialog {
        activity.drawerController!!.drawer!!.B(11L, true)
        return ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
    }

    /** Native graphics: the plan markers measure their texts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun plansAreRenamedSavedAsAndTheirTasksHoldThePlaceAndTimeTheUserSet() {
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

        // A task saved at one place and time (renamed from the saved message), then one at another.
        val view = mapView()
        val points = listOf(Point(300, 250), Point(500, 350))
        val places = points.map { MainActivity.map!!.fromScreenLocation(it)!! }
        val times = listOf(1718900000000L, 1719000000000L)
        for (i in 0..1) {
            tap(view, points[i])
            TimeUtils.setTime(times[i], true)
            drawerAction("\u21b3 " + activity.getString(R.string.menu_task))
            if (i == 0) {
                activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
                ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.inputFileName).setText("Calanques")
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
        }
        val tasks = DataManager.getTasksFor(PlanManager.currentPlan)
        assertEquals(listOf("Calanques", "Pier at dusk"), tasks.map { it.name })
        menu(R.id.menu_share_plan)
        val shared = JSONObject(File(FileUtils.getFolder(activity, "share"), "Pier at dusk.pft").readText()).getJSONArray("tasks")
        for (i in 0..1) {
            val content = shared.getJSONObject(i).getJSONObject("content")
            assertEquals(places[i].latitude, content.getDouble("cameraLatitude"), 1e-9)
            assertEquals(times[i], content.getLong("time"))
            // Its labels name what lies at its place: the task itself.
            assertTrue(PlanLabels.labelsFor(tasks[i]).contains(tasks[i].name))
        }

        // The drawer's tasks list opens the first: its place and time come back, and both tasks
        // show on the map as plan markers with their times.
        activity.drawerController!!.drawer!!.B(14L, true)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(places[0].latitude, app.location.LocationTracker.currentLocation.latitude, 1e-9)
        assertEquals(times[0], TimeUtils.currentTime())
        val keys = tasks.map { "plan:" + it.id }
        for (i in 0 until 200) { if (keys.all { it in MainActivity.mVisibleMarkers }) break; idle(); Thread.sleep(20) }
        for (i in 0..1) {
            val label = MarkerHelper.buildLabelParts(MainActivity.mVisibleMarkers[keys[i]]!!)
            assertEquals(app.time.DateFormatter.formatDateTimeOf(activity, tasks[i].time).toString(), label[1])
            assertTrue(view.items.any { it is StubMapView.Mark && Math.abs(it.lat - places[i].latitude) < 1e-9 })
        }

        // Update stores the open task at the time now set.
        TimeUtils.setTime(times[1] + 3_600_000, true)
        menu(R.id.menu_update_plan)
        assertEquals(times[1] + 3_600_000, DataManager.getPlan(tasks[0].id!!)!!.time())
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

    /** Taps the action button of the drawer row named [name]. */
    private fun drawerAction(name: String) {
        val drawer = activity.drawerController!!.drawer!!
        drawer.h().openDrawer(GravityCompat.START, false)
        idle()
        action(drawer.h(), name)!!.performClick()
        idle()
    }

    @Test
    fun aPlanIsCreatedFromTheDrawerWithTheDialogsDefaults() {
        // The boxes as a new user finds them: pins and time ticked.
        PlanManager.resetPins = true
        PlanManager.resetTime = true
        drawerAction(activity.getString(R.string.menu_plans))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val stored = DataManager.getPlan(PlanManager.currentPlan.id!!)!!
        assertTrue(stored.name!!.startsWith(activity.getString(R.string.text_plan_untitled)))
    }

    @Test
    fun aTapMakesThePointTheLocationAndALongPressAMarkerThere() {
        val view = mapView()
        val map = MainActivity.map!!
        val tapped = map.fromScreenLocation(Point(200, 150))!!
        tap(view, Point(200, 150))
        assertEquals(tapped.latitude, app.location.LocationTracker.currentLocation.latitude, 1e-9)

        // A long press then Cancel stores nothing.
        longPress(view, Point(500, 400))
        edit({}, android.R.id.home)
        assertTrue(stored().isEmpty())

        mapView()
        val point = map.fromScreenLocation(Point(500, 400))!!
        longPress(view, Point(500, 400))
        val editor = edit({ it.findViewById<EditText>(R.id.marker_name).setText("Tower") }, R.id.menu_save_marker)
        assertEquals(R.id.menu_save_marker, shadowOf(editor).resultCode)
        val saved = stored().single { it.name == "Tower" }
        assertEquals(point.latitude, saved.latitude, 1e-9)
        assertEquals(point.longitude, saved.longitude, 1e-9)
        // The map's markers are reloaded in the background.
        waitFor { view.items.any { it is StubMapView.Mark && it.title == "Tower" } }
        assertTrue(view.items.any { it is StubMapView.Mark && it.title == "Tower" })
    }

    @Test
    fun tappedMarkersAreSelectedTaggedEditedAndDeleted() {
        val markers = listOf(Marker().setLocation(48.8584, 2.2945).setName("Tower"), Marker().setLocation(48.8738, 2.295).setName("Arc"))
        for (marker in markers) DataManager.save(marker)
        // The map at rest shows the stored markers of its view, reloaded in the background; at rest again, it reloads them.
        val view = mapView()
        waitFor { MainActivity.mVisibleMarkers.size == 2 }
        val shown = MainActivity.mVisibleMarkers.values.toList()
        mapView()
        waitFor { MainActivity.mVisibleMarkers.values.none { m -> shown.any { it === m } } }
        val map = MainActivity.map!!
        val tower = map.toScreenLocation2(markers[0].location)!!

        // The second marker tapped is the first selected, the one before it the second.
        tap(view, tower)
        tap(view, map.toScreenLocation2(markers[1].location)!!)
        assertEquals(listOf("Arc", "Tower"), MainActivity.getSelectedMarkers().map { it.name })
        activity.addTags()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText("dawn, pier")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Added 2 tags to 2 markers", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("dawn", "pier"), StringUtils.splitTags(stored().single { it.name == "Tower" }.tags!!))

        // With two selected, the markers list opens both in the editor for several.
        markersList().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getBooleanExtra("EXTRA_MARKERS", false))
        edit({}, android.R.id.home)

        // A tap on the selected marker opens it alone in the editor: renamed there, it keeps its row; deleted, it is gone.
        tap(view, tower)
        tap(view, tower)
        edit({ it.findViewById<EditText>(R.id.marker_name).setText("Eiffel") }, R.id.menu_save_marker)
        assertEquals(listOf("Arc", "Eiffel"), stored().map { it.name }.sorted())
        // Chosen in the markers list, it opens in the editor; deleted there, it is gone, and its pin with it.
        markersList().listView.let { list -> (0 until list.adapter.count).first { list.adapter.getItem(it) == "Eiffel" }.let { list.performItemClick(list, it, it.toLong()) } }
        idle()
        edit({}, R.id.menu_delete)
        assertEquals(listOf("Arc"), stored().map { it.name })
        assertEquals(listOf("Arc"), view.items.filterIsInstance<StubMapView.Mark>().map { it.title })
        assertTrue(MainActivity.getSelectedMarkers().isEmpty())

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
    }

    @Test
    fun aPanToAnotherCityShowsItsStoredMarkers() {
        val view = mapView()
        val map = MainActivity.map!!
        map.setCenterAt(ephemeris.geo.GeoPoint(48.8584, 2.2945), 9)
        DataManager.save(Marker().setLocation(49.2583, 4.0317).setName("Reims"))
        // Reims lies beyond the right edge; a finger drags the map by its offset from the centre.
        val reims = map.toScreenLocation2(ephemeris.geo.GeoPoint(49.2583, 4.0317))!!
        assertTrue(reims.x > view.width)
        touch(view, MotionEvent.ACTION_DOWN, Point(700, 300))
        touch(view, MotionEvent.ACTION_MOVE, Point(700 - reims.x + view.width / 2, 300 - reims.y + view.height / 2))
        touch(view, MotionEvent.ACTION_UP, Point(700 - reims.x + view.width / 2, 300 - reims.y + view.height / 2))
        waitFor { view.items.any { it is StubMapView.Mark && it.title == "Reims" } }
        assertTrue(view.items.any { it is StubMapView.Mark && it.title == "Reims" })
    }

    @Test
    fun aDraggedMarkerIsStoredWhereItIsDropped() {
        val view = mapView()
        val map = MainActivity.map!!
        val marker = Marker().setLocation(48.8584, 2.2945).setName("Tower")
        DataManager.save(marker)
        MainActivity.mVisibleMarkers[marker.key] = marker
        map.addMarker(marker)
        longPress(view, map.toScreenLocation2(marker.location)!!, Point(600, 100))
        val dropped = map.fromScreenLocation(Point(600, 100))!!
        assertEquals(dropped.latitude, stored().single().latitude, 1e-9)
        assertEquals(dropped.longitude, stored().single().longitude, 1e-9)
        // No editor opens for a drag.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aPictureJoinsItsMarkerAndShowsInTheViewer() {
        val marker = Marker().setLocation(48.0, 2.0).setName("Bridge")
        DataManager.save(marker)
        shadowOf(markersList()).clickOnItem(0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1013, started.requestCode)
        val editor = Robolectric.buildActivity(MarkerActivity::class.java, started.intent).setup().get()
        val picture = File(activity.cacheDir, "bridge.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1)) }
        // With leave to read the pictures, a long press on the add button goes straight to the picker.
        shadowOf(editor).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        editor.findViewById<android.view.View>(R.id.button_add_picture).performLongClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(1201, picker.requestCode)
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        val edited = MainActivity.currentMarker!!
        assertEquals(1, edited.photos!!.lines().count { it.isNotBlank() })
        assertTrue(File(MarkerHelper.getPicturesDir(editor), edited.photos!!.trim()).isFile)

        // Its thumbnail opens the viewer with the picture.
        editor.findViewById<ViewGroup>(R.id.layout_pictures).getChildAt(0).performClick()
        val viewer = Robolectric.buildActivity(PicturesActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        val pager = viewer.findViewById<ViewGroup>(R.id.image_pager).getChildAt(0) as androidx.viewpager.widget.ViewPager
        assertEquals(1, pager.adapter!!.count)
        // A long press on it takes the picture off the marker.
        editor.findViewById<ViewGroup>(R.id.layout_pictures).getChildAt(0).performLongClick()
        assertEquals("", edited.photos)
    }

    @Test
    fun aSharedMarkerFileComesBackThroughImport() {
        mapView()
        DataManager.save(Marker().setLocation(48.8584, 2.2945).setName("Tower").setIcon(202))
        activity.shareMarkers(false)
        val share = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        share.findViewById<EditText>(R.id.inputFileName).setText("Paris")
        share.findViewById<android.widget.CheckBox>(R.id.checkbox_personal).isChecked = true
        share.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        DataManager.deleteMarker(stored().single())
        assertTrue(stored().isEmpty())

        markersList().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1022, started.requestCode)
        val files = Robolectric.buildActivity(DownloadFastAdapterActivity::class.java, started.intent).setup().get()
        val list = files.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 600)
        list.getChildAt(0).performLongClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(files).resultCode, shadowOf(files).resultIntent)
        idle()
        assertEquals(listOf("Tower"), stored().map { it.name })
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
