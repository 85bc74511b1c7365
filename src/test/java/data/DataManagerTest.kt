/*
 * Runs the DataManager store against the Robolectric application: every test opens it first, and
 * the teardown empties the shared marker filter before closing it. Plans and the tasks attached to
 * them are saved, counted, copied under a new id and deleted as a family. Markers go through
 * visibility, category and tag filters, bounds and box queries, and a file round trip through
 * MarkerExporter. The data must also survive a close and reopen of the store.
 */
package data

import com.dorvodor.photographertools.common.MarkerComparator
import com.dorvodor.photographertools.common.MarkerExporter
import com.dorvodor.photographertools.common.PlanSerializer
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.MarkerColumns
import com.planitphoto.photo.entity.Plan
import duplicates.DuplicateDetector
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    /**
     * The bounds run from (46, 7) to (47, 8), south-west corner first, and hold every Alpine test
     * point below.
     */
    private val around = LatLngBounds2(GeoPoint(46.0, 7.0), GeoPoint(47.0, 8.0))

    @Before
    fun openStore() {
        DataManager.open(RuntimeEnvironment.getApplication())
    }

    @After
    fun closeStore() {
        // The filter is state kept by the store, so a category or tag added in one test would
        // otherwise hide markers in the next.
        DataManager.getMarkerFilter().hiddenCategories.clear()
        DataManager.getMarkerFilter().tags.clear()
        DataManager.close()
    }

    /**
     * Builds an unsaved marker through chained setters, with icon 0 unless one is given.
     */
    private fun marker(name: String, lat: Double, lng: Double, icon: Int = 0): Marker =
        Marker().setLocation(lat, lng).setName(name).setIcon(icon)

    /**
     * The camera is set at (46.5, 7.5) and the scene at (46.6, 7.6), both inside around.
     */
    private fun plan(name: String): Plan {
        val plan = Plan()
        plan.name = name
        plan.setCameraLocation(46.5, 7.5)
        plan.setSceneLocation(46.6, 7.6)
        return plan
    }

    @Test
    fun tasksBelongToTheirPlanAndDoNotClashWithPlanNames() {
        val trip = plan("Trip")
        PlanSerializer.ensureIdentity(trip)
        DataManager.savePlan(trip)
        // The task starts as a copy of the trip's state and is then linked to it; only the time
        // set next makes it differ.
        val task = Plan(trip)
        task.attachTo(trip)
        task.setTime(1_700_000_000_000)
        DataManager.savePlan(task)

        // Plans and tasks are kept apart: one plan and one task are counted, and planNameExists
        // finds the plan's name.
        assertEquals(listOf(task.id), DataManager.getTasksFor(trip).map { it.id })
        assertEquals(trip.id, DataManager.getParentPlan(task)!!.id)
        assertTrue(DataManager.planNameExists("Trip"))
        assertEquals(1, DataManager.getPlanCount())
        assertEquals(1, DataManager.getTaskCount())
        // A task with the same state as a stored one is a duplicate; another time is not.
        assertTrue(Plan(task).matchesAny(DataManager.getTasksFor(trip)))
        assertFalse(trip.matchesAny(DataManager.getTasksFor(trip)))
        // 46.50001 is about a metre north of the camera location, and that point resolves to the
        // trip's name.
        assertEquals("Trip", DataManager.findNameAt(GeoPoint(46.50001, 7.5)))

        // Saved as a new plan, the copy starts its own family; deleting the plan takes its tasks.
        trip.name = "Trip 2"
        // With a fresh id the renamed trip is stored as a second plan, while the task stays linked
        // to the old id.
        trip.assignNewId()
        DataManager.savePlan(trip)
        assertTrue(DataManager.getTasksFor(trip).isEmpty())
        // getParentPlan still reaches the first plan through the task's link; deleting that plan
        // also removes the task, so only Trip 2 is left.
        DataManager.deletePlan(DataManager.getParentPlan(task)!!)
        assertNull(DataManager.getPlan(task.id!!))
        assertEquals(listOf("Trip 2"), DataManager.loadPlans().map { it.name })
    }

    @Test
    fun planSharedAsJsonCarriesItsStateAndTasks() {
        val trip = plan("Trip")
        trip.setToolType(2)
        DataManager.savePlan(trip)
        val task = Plan(trip)
        task.attachTo(trip)
        task.name = "Sunset"
        DataManager.savePlan(task)

        // The text is parsed back with JSONObject, so the checks read what a receiver would get.
        // The shared form leaves out the id but carries the content, the options and the tasks.
        val json = JSONObject(PlanSerializer.toJson(trip, false, true).toString(4))
        assertFalse(json.has("id"))
        assertEquals(46.6, json.getJSONObject("content").getDouble("sceneLatitude"), 0.0)
        assertEquals(2, json.getJSONObject("options").getInt("toolType"))
        assertEquals("Sunset", json.getJSONArray("tasks").getJSONObject(0).getString("name"))
    }

    @Test
    fun hiddenFilteredAndExcludedMarkers() {
        // The markers are given icons 100, 210 and 100, which put them in categories that the
        // filter below tells apart.
        val peak = marker("Peak", 46.5, 7.5, 100)
        val hut = marker("Hut", 46.51, 7.51, 210)
        hut.tags = "hiking,food"
        val hidden = marker("Hidden", 46.52, 7.52, 100)
        hidden.isVisible = false
        listOf(peak, hut, hidden).forEach { DataManager.save(it) }

        // The map gets the visible markers only; searches may include hidden ones.
        assertEquals(setOf("Peak", "Hut"), DataManager.getMarkers(around, compareBy { it.name }).map { it.name }.toSet())
        // By default findMarkersNear also counts the invisible marker; passed false, it leaves
        // that marker out.
        assertEquals(3, DataManager.findMarkersNear(around).size)
        assertEquals(2, DataManager.findMarkersNear(around, false).size)
        assertTrue(DataManager.isUnvisited(hidden, DataManager.getVisitedSet()))
        assertFalse(DataManager.isUnvisited(peak, DataManager.getVisitedSet()))

        val filter = DataManager.getMarkerFilter()
        // Hiding category 1 filters out peak (icon 100) but not hut (icon 210), and it also makes
        // peak excluded.
        filter.hiddenCategories.add(1)
        assertTrue(DataManager.isFilteredOut(peak, filter))
        assertFalse(DataManager.isFilteredOut(hut, filter))
        assertTrue(DataManager.isExcluded(peak))
        assertFalse(DataManager.isActive(hidden))
        filter.hiddenCategories.clear()
        // With a tag filter, only markers carrying the tag pass: hut's comma-separated tags
        // include food, and peak has no tags.
        filter.tags.add("food")
        assertFalse(DataManager.isFilteredOut(hut, filter))
        assertTrue(DataManager.isFilteredOut(peak, filter))

        // This raw box query ignores visibility; of the three markers, only hut at (46.51, 7.51)
        // falls inside both ranges.
        val near = DataManager.markerBox().query()
            .between(MarkerColumns.LAT, 46.505, 46.515).between(MarkerColumns.LNG, 7.505, 7.515).build().find()
        assertEquals(listOf("Hut"), near.map { it.name })
    }

    @Test
    fun buildingsNearTheCentreOfAViewAcrossTheAntimeridianComeFirst() {
        // Far at longitude 179.6 and Near at -179.99 both lie in bounds that run east from 179.5
        // across longitude 180 to -179.5. The view's centre is at longitude 180, 0.01 degrees from
        // Near and 0.4 from Far, so MarkerComparator puts Near first.
        DataManager.save(marker("Far", -16.8, 179.6, 300))
        DataManager.save(marker("Near", -16.8, -179.99, 300))
        val fiji = LatLngBounds2(GeoPoint(-17.0, 179.5), GeoPoint(-16.5, -179.5))
        assertEquals(listOf("Near", "Far"), DataManager.getMarkers(fiji, MarkerComparator()).map { it.name })
    }

    @Test
    fun markerFileRoundTripFindsTheStoredMarker() {
        // The viewpoint gets a height above ground and is never saved; only the lake goes into the
        // store.
        val view = marker("View", 46.5, 7.5, 201)
        view.heightAboveGround = 2.0
        val lake = marker("Lake", 46.6, 7.6, 104)
        DataManager.save(lake)

        val file = File(RuntimeEnvironment.getApplication().filesDir, "share.mrk")
        // The file is written as indented JSON with the first flag false.
        file.writeText(MarkerExporter.toJson(Any(), listOf(view, lake), false, false, false)!!.toString(4))
        // The camera spot is personal: left out unless asked for.
        val read = MarkerExporter.readFile(file.path)
        assertEquals(listOf("Lake"), read.map { it.name })
        // The lake read from the file is matched as a duplicate of the stored lake found around
        // its location.
        assertTrue(DuplicateDetector.isDuplicate(DataManager.getMarkers(ephemeris.geo.GeoBounds.around(46.6, 7.6))[0], read[0]))

        // With the first flag set, the viewpoint is kept and its height of 2.0 comes back from the
        // file.
        file.writeText(MarkerExporter.toJson(Any(), listOf(view), true, false, false)!!.toString())
        assertEquals(2.0, MarkerExporter.readFile(file.path)[0].heightAboveGround, 0.0)
    }

    @Test
    fun storeSurvivesARestart() {
        val trip = plan("Trip")
        DataManager.savePlan(trip)
        val peak = marker("Peak", 46.5, 7.5, 100)
        peak.tags = "alps"
        DataManager.save(peak)

        // The checks after reopening can only pass if the store kept the data across the close.
        DataManager.close()
        DataManager.open(RuntimeEnvironment.getApplication())

        val plan = DataManager.getPlan(trip.id!!)!!
        assertEquals("Trip", plan.name)
        assertEquals(46.6, plan.sceneLocation()!!.latitude, 0.0)
        // single() also checks that the one saved marker is the only one the store holds inside
        // around.
        val stored = DataManager.getMarkersInBounds(around).single()
        assertEquals(peak.key, stored.key)
        assertEquals("alps", stored.tags)
    }
}
