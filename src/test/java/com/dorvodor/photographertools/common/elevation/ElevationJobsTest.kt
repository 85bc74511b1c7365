/*
 * Runs the app's elevation work against a local server started from a script: two-point lookups,
 * the circle around the camera, a route profile, the elevation dialog and screen, offline tiles,
 * the lookout sweep and the list of downloaded tiles. setUp restarts the server, marks the network
 * as having internet, drops any purchase and rebuilds the ElevationManager singleton, so each test
 * starts as a free, online user with the camera at the same point. Expected heights come from
 * height(), the server's formula in km. waitFor pumps the main looper until an asynchronous answer
 * lands. Several tests change static state and undo it at their end.
 */
package com.dorvodor.photographertools.common.elevation

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ephemeris.ElevationSettings
import app.location.LocationTracker
import app.location.MapController
import app.location.TargetType
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerHelper
import com.dorvodor.photographertools.common.StringRes
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import geomath.GeoMath
import model.DownloadItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import settings.AppSettings
import terrain.ElevationChartType
import terrain.ElevationResult
import java.io.File
import java.lang.reflect.Proxy

/**
 * The elevation jobs from the main screen, against the stand-in elevation server, whose tile
 * N45E004 gives 100 + 1200 (lat - 45) + 600 (lng - 4) metres; the app keeps heights in km.
 */
@RunWith(RobolectricTestRunner::class)
class ElevationJobsTest {
    private val camera = GeoPoint(45.5, 4.5)
    private val scene = GeoPoint(45.11, 4.21)

    /**
     * Worked: the camera (45.5, 4.5) gives 100 + 600 + 300 = 1000 m, so 1.0; the scene (45.11,
     * 4.21) gives 100 + 132 + 126 = 358 m, so 0.358.
     */
    private fun height(p: GeoPoint) = (100 + 1200 * (p.latitude - 45) + 600 * (p.longitude - 4)) / 1000

    @Before
    fun setUp() {
        // The script is run and awaited before every test, so the server is up before the first
        // request.
        ProcessBuilder("stubs/elevation/start.sh").inheritIO().start().waitFor()
        // The same host and port later appear in the tile download URLs the app builds, so the app
        // takes its server address from this property.
        System.setProperty("elevation.server", "http://localhost:8090")
        val app = RuntimeEnvironment.getApplication()
        val network = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Gives the active network the internet capability, so the app's connection checks pass
        // under Robolectric.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Reset before each test so every test starts from the same MainActivity.upgradeHelper.
        MainActivity.upgradeHelper = GoogleElevationProvider()
        purchase.PreferenceStore.clearPurchase(app, "ephemeris")
        // Network use is turned back on here because the offline test pauses it and does not
        // resume it.
        MainActivity.getNetwork().resume()
        // The singleton keeps heights and state between tests; clearing it makes the next
        // getInstance build a fresh one.
        ElevationManager.clearInstance()
        LocationTracker.updateLocation(camera, TargetType.Search)
    }

    private fun start(): MainActivity = EditionStart.start()

    /**
     * Polls up to 600 times, 50 ms apart (about 30 s), idling the main looper each round so posted
     * callbacks run; on time-out it just returns, and the assertion after it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun tileFolder(activity: MainActivity): File {
        // The activity is attached before the cache folder is asked for, and the !! makes a
        // missing folder throw here.
        ElevationManager.getInstance().attachActivity(activity) {}
        return ElevationManager.getInstance().getCacheFile()!!
    }

    @Test
    fun cameraAndSceneHeightsComeFromTheServiceOncePaid() {
        val activity = start()
        val results = ArrayList<ElevationResult?>()
        // With the last argument false the callback runs at once with null, which is why the check
        // needs no wait.
        ElevationManager.getInstance().fetchTwoElevations(activity, camera, scene, false) { results.add(it) }
        // a free user's unpaid lookup stays behind the premium gate
        assertEquals(listOf<ElevationResult?>(null), results)

        // With true the lookup goes to the server, and its answer becomes the second entry in
        // results.
        ElevationManager.getInstance().fetchTwoElevations(activity, camera, scene, true) { results.add(it) }
        waitFor { results.size == 2 }
        assertEquals(1.0, results[1]!!.elevations!![0], 1e-9)
        assertEquals(0.358, results[1]!!.elevations!![1], 1e-9)
        // After the paid lookup, getElevation gives the scene's height without a wait.
        assertEquals(0.358, ElevationManager.getInstance().getElevation(scene), 1e-9)
    }

    @Test
    fun theCircleAroundTheCameraGetsAHeightEachDegree() {
        start()
        val rim = GeoPoint(45.52, 4.5)
        var circle: CircleElevationSampler? = null
        // The sampler spans bearings 0 to 90 degrees at the rim's distance from the camera, and
        // the callback delivers it once the heights are in.
        ElevationManager.getInstance().requestProfile(camera, rim, false, 0f, 90f, true, false) { circle = it }
        waitFor { circle != null }
        // The point 45 degrees from north at the rim's distance, whose formula height the
        // sampler's 45-degree value must match.
        val east = GeoMath.destination(camera, GeoMath.distance(camera, rim), 45.0).let { GeoPoint(it[0], it[1]) }
        assertEquals(height(east), circle!!.getElevationAt(45.0)!!, 1e-5)
        assertNotNull(circle!!.getElevationAt(90.0))
        // circleElevation matches the rim: 100 + 1200 × 0.52 + 600 × 0.5 = 1024 m, so 1.024 km.
        assertEquals(height(rim), circle!!.circleElevation, 1e-5)
        // 120 degrees lies outside the 0 to 90 span, so no height is kept for it.
        assertNull(circle!!.getElevationAt(120.0))
    }

    private fun route(): ElevationProfile {
        // The route ends 0.91 km from the camera on a bearing of 30 degrees.
        val end = GeoMath.destination(camera, 0.91, 30.0).let { GeoPoint(it[0], it[1]) }
        var profile: ElevationProfile? = null
        // The callback is awaited because the samples come from the server.
        ElevationManager.getInstance().requestSamples(camera, end, 100, true) { profile = it }
        waitFor { profile != null }
        return profile!!
    }

    @Test
    fun aRouteProfileHasASampleEvery30mWithItsHeightAndDistance() {
        start()
        val profile = route()
        val samples = profile.samples
        // 30 samples over 0.91 km make 29 gaps of about 0.0314 km each.
        assertEquals(30, samples.size)
        for (sample in samples) {
            assertEquals(height(sample.latLng), sample.elevation!!, 1e-5)
        }
        // Worked: sample 10 sits 10 gaps in, 0.91 / 29 × 10 ≈ 0.3138 km.
        assertEquals(0.91 / 29 * 10, samples[10].distance, 1e-3)
        assertEquals(0.91, profile.totalDistance, 1e-3)
        // the straight route drawn on the map keeps its ends only
        assertEquals(listOf(samples.first().latLng, samples.last().latLng), ElevationAvailability.simplify(samples))
    }

    @Test
    fun theElevationItemShowsTheSceneHeightOnceBoughtAndItsGainOpensTheScreenWhoseLongPressAddsAMarker() {
        val activity = start()
        AppSettings.setSceneLocation(scene)
        shadowOf(activity).clickMenuItem(IdRes.action_elevation)
        // The dialog's custom view holds the height as its first child and the gain as its second.
        val pair = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as android.view.ViewGroup
        val elevation = pair.getChildAt(0) as TextView
        val gain = pair.getChildAt(1) as TextView
        // a free user's pair waits behind the premium gate
        assertEquals(activity.getString(StringRes.text_touch_to_update), elevation.text.toString())
        assertEquals(activity.getString(StringRes.text_touch_to_update), gain.text.toString())

        // The purchase is set only after the gated texts are checked; the tap then runs the
        // lookup.
        purchase.PreferenceStore.setPurchased("ephemeris")
        elevation.performClick()
        waitFor { elevation.text.toString() != activity.getString(StringRes.text_touch_to_update) }
        // The text is formatted from metres: 358 for the scene.
        assertEquals(StringUtils.formatHeight(MainActivity.unitNames, 358.0), elevation.text.toString())
        // The gain is the scene's height minus the camera's: 358 − 1000 = −642 m.
        assertEquals(StringUtils.formatHeight(MainActivity.unitNames, -642.0), gain.text.toString())

        // the scene lies 48 km from the camera: the gain opens the profile on the elevation screen
        gain.performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { started = shadowOf(activity).nextStartedActivityForResult; started != null }
        // The request code the gain's start must carry.
        assertEquals(1014, started!!.requestCode)
        val screen = Robolectric.buildActivity(ElevationActivity::class.java, started!!.intent).setup().get()
        // The screen's chart must draw the very profile object the app left in AppSettings.
        val profile = AppSettings.elevationProfile as ElevationProfile
        assertTrue(screen.findViewById<ElevationChart>(IdRes.elevations_view).mResult === profile)
        val list = screen.findViewById<View>(android.R.id.content).let { findList(it)!! }
        assertEquals(profile.samples.size, list.adapter!!.itemCount)
        // The list is measured and laid out by hand so it creates the view holder for position 5.
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        list.findViewHolderForAdapterPosition(5)!!.itemView.performLongClick()
        // The screen's result is fed back to the main screen, which then sets the marker at the
        // long-pressed sample.
        shadowOf(activity).receiveResult(started!!.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(profile.samples[5].latLng.latitude, MainActivity.currentMarker!!.latitude, 1e-9)
        // These statics outlive the test, so they are reset here.
        MainActivity.currentMarker = null
        AppSettings.setSceneLocation(null)
        purchase.PreferenceStore.clearPurchase(activity, "ephemeris")
    }

    /** The texts shown in [view] with their x in the window, left to right. */
    private fun shownTexts(view: View): List<Pair<String, Int>> = when {
        // A shown TextView with text becomes one pair of that text and its x in the window.
        view is TextView && view.isShown && view.text.isNotEmpty() -> listOf(view.text.toString() to IntArray(2).also { view.getLocationInWindow(it) }[0])
        // A group flattens its children's pairs and sorts them by x, so nested texts come out left
        // to right within each group.
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }.sortedBy { it.second }
        else -> emptyList()
    }

    @Test
    fun theElevationScreensHeaderTitlesTheColumnsOfItsRows() {
        start()
        AppSettings.elevationProfile = route()
        val intent = Intent(RuntimeEnvironment.getApplication(), ElevationActivity::class.java)
            .putExtra(ElevationActivity.chartTypeExtra, ElevationChartType.MarkerElevation.ordinal)
        val screen = Robolectric.buildActivity(ElevationActivity::class.java, intent).setup().get()
        val root = screen.findViewById<View>(android.R.id.content)
        // Exact measure specs give the screen a 480-wide layout, so each text gets a real x.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 4000)
        // Position 1 is a sample row, whose texts are compared with the header's.
        val row = shownTexts(findList(root)!!.findViewHolderForAdapterPosition(1)!!.itemView)
        val header = shownTexts(screen.findViewById(IdRes.result_header))
        assertEquals(listOf(StringRes.label_distance, StringRes.label_elevation, StringRes.label_clearance, StringRes.label_clearance_angle).map { screen.getString(it) },
            header.map { it.first })
        // index, distance, elevation, clearance, angle: the spacers show nowhere
        assertEquals(5, row.size)
        // Each of the four columns after the index starts at the same x as its header title.
        assertEquals(row.drop(1).map { it.second }, header.map { it.second })
    }

    @Test
    fun aFreeUsersTapOnTheElevationShowsTheHeights() {
        val activity = start()
        val elevation = TextView(activity)
        val gain = TextView(activity)
        // The lookup the app makes by itself waits for a tap.
        MarkerHelper.requestElevation(activity, null, scene, false, elevation, gain)
        assertEquals(activity.getString(StringRes.text_touch_to_update), elevation.text.toString())
        // For a free user, the tap is what starts the lookup.
        elevation.performClick()
        waitFor { elevation.text.toString() != activity.getString(StringRes.text_touch_to_update) }
        assertEquals(StringUtils.formatHeight(MainActivity.unitNames, 358), elevation.text.toString())
    }

    /**
     * Depth-first search that returns the first RecyclerView in the view tree, or null if there is
     * none.
     */
    private fun findList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun missingTilesAreOfferedAndADownloadedTileAnswersOffline() {
        val activity = start()
        val folder = tileFolder(activity)
        // The tile is deleted so it counts as missing and the download offer below includes it.
        File(folder, "N45E004.hgt").delete()
        // the menu's offline elevation item, around the map centre
        MainActivity.map!!.setCenterAt(camera, 10)
        shadowOf(activity).clickMenuItem(IdRes.action_download_elevation)
        // Item 3 of the menu's list dialog leads to the confirmation whose message is checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains(activity.getString(StringRes.text_hgt_download_map)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The URL list the main screen hands to the download screen.
        val urls = started.intent.getStringArrayListExtra("EXTRA_URLS")!!
        assertTrue(urls.contains("http://localhost:8090/hgt/N45E004.hgt.zip"))

        // The download screen is run with only the one tile's URL, and the test waits for it to
        // finish.
        val download = Robolectric.buildActivity(DownloadFastAdapterActivity::class.java,
            Intent(started.intent).putStringArrayListExtra("EXTRA_URLS", arrayListOf("http://localhost:8090/hgt/N45E004.hgt.zip"))).setup().get()
        waitFor { download.isFinishing }
        // Registers the downloaded file for the 45/4 cell under the key computeKey gives.
        ElevationFiles.addDownloaded(activity, listOf(DownloadItem("N45E004.hgt", "", 45, 4, ElevationManager.getInstance().computeKey(45.0, 4.0))))

        // offline, the height comes from the downloaded tile
        ElevationManager.pauseNetwork()
        // With the network paused, the camera's 1.0 km comes from the tile.
        assertEquals(1.0, ElevationManager.getInstance().getElevation(camera), 1e-9)
        // result starts non-null, so the null asserted below shows the callback ran at once and
        // passed null.
        var result: ElevationResult? = ElevationResult()
        ElevationManager.getInstance().fetchElevations(arrayOf(GeoPoint(45.6, 4.4))) { result = it }
        assertNull(result)
        // and a route over it gets its whole profile from the tile
        val end = GeoPoint(45.51, 4.5)
        var profile: ElevationProfile? = null
        ElevationManager.getInstance().requestSamples(camera, end, 100, true) { profile = it }
        // No waitFor is used: the profile is there at once, and its total distance equals the
        // straight distance.
        assertEquals(GeoMath.distance(camera, end), profile!!.totalDistance, 1e-6)
    }

    @Test
    fun theLookoutSweepFindsTheRidgesAroundTheCamera() {
        val activity = start()
        // The tile is copied into the cache folder, replacing any file already there, so the sweep
        // can read heights locally.
        stubs().copyTo(File(tileFolder(activity), "N45E004.hgt"), true)
        // maxDistance is stored as a string preference.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("maxDistance", "20").commit()
        var centre: Any? = null
        var zoom: Any? = null
        val real = MainActivity.map!!
        // The map is swapped for a proxy that records jumpTo's first and fourth arguments, answers
        // a fixed visible region and zoom 12, and returns null for any other call.
        MainActivity.map = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MapController::class.java)) { _, method, args ->
            if (method.name == "jumpTo") { centre = args[0]; zoom = args[3] }
            when (method.name) { "getVisibleRegion" -> LatLngBounds2(GeoPoint(45.3, 4.3), GeoPoint(45.7, 4.7)); "getZoom" -> 12f; else -> null }
        } as MapController
        // the main screen is the sweep's container: its panel shows the progress, its map the result
        shadowOf(activity).clickMenuItem(IdRes.action_lookout)
        // waitFor idles until the sweep's result appears in ElevationSettings.
        waitFor { ElevationSettings.getData() != null }
        val data = ElevationSettings.getData()!!
        assertTrue(data.getProfiles().isNotEmpty())
        // jumpTo received the camera's latitude as its first argument.
        assertEquals(camera.latitude, centre)
        assertEquals(12f, zoom) // the map keeps its zoom
        // The progress view is hidden again once the sweep is done.
        assertEquals(View.GONE, activity.getView()!!.findViewById<View>(IdRes.progress_view).visibility)
        // the main map's overlay draws each ridge at its map points
        MainActivity.map = real
        // The real map is put back first, so the overlay draws through it onto an 800 × 800
        // bitmap.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 800, android.graphics.Bitmap.Config.ARGB_8888))
        activity.overlayView!!.draw(canvas)
        val lines = (0 until shadowOf(canvas).linePaintHistoryCount).map { shadowOf(canvas).getDrawnLine(it).run { listOf(startX, startY, stopX, stopY) } }
        // Each ridge's first and last points, turned into screen points by the real map, must be
        // among the end points of the drawn lines.
        assertTrue(lines.containsAll(data.getProfiles().map { listOf(it.first, it.last).flatMap { p -> real.toScreenLocation2(p)!!.run { listOf(x.toFloat(), y.toFloat()) } } }))

        // beyond 85 degrees of latitude the sweep clears what it found and gives nothing
        LocationTracker.updateLocation(GeoPoint(86.0, 4.5), TargetType.Search)
        shadowOf(activity).clickMenuItem(IdRes.action_lookout)
        // Waits until the data are cleared and the progress view is gone.
        waitFor { ElevationSettings.getData() == null && activity.getView()!!.findViewById<View>(IdRes.progress_view).visibility == View.GONE }
        assertNull(ElevationSettings.getData())
    }

    @Test
    fun theOfflineElevationRowListsTheDownloadedTilesAndTheOneLongPressedMovesTheMap() {
        val activity = start()
        stubs().copyTo(File(tileFolder(activity), "N45E004.hgt"), true)
        // the drawer's row (shown once ephemeris is bought) as its tap reaches the listener
        val drawer = activity.drawerController!!.drawer!!
        // Calls the drawer's click listener directly for the item with identifier 12.
        app.drawer.DrawerItemClickListener(drawer, activity.drawerController!!).a(drawer.h(), 0, h3.j_2().withIdentifier(12L))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code the tile list must be started with.
        assertEquals(1021, started.requestCode)
        val tiles = Robolectric.buildActivity(DownloadFastAdapterActivity::class.java, started.intent).setup().get()
        val list = findList(tiles.findViewById(android.R.id.content))!!
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        // Collects each row's view and picks the row titled with the copied tile's name.
        val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(android.R.id.text1).text == "N45E004.hgt" }
        // The map is first moved far away, so the centre checked below can only come from the long
        // press.
        activity.moveTo(10.0, 10.0, false)
        row.performLongClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(tiles).resultCode, shadowOf(tiles).resultIntent)
        // Idling a full second lets the posted map move run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // 45.5, 4.5 is the middle of the one-degree cell that the HGT name N45E004 covers.
        assertEquals(45.5, MainActivity.map!!.center.latitude, 1e-6)
        assertEquals(4.5, MainActivity.map!!.center.longitude, 1e-6)
    }

    /**
     * The tile file kept next to the server script, which two tests copy into the cache folder.
     */
    private fun stubs() = File("stubs/elevation/N45E004.hgt")
}
