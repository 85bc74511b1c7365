package app.ephemeris

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.view.ViewGroup
import android.widget.TextView
import app.flight.FlightPlanState
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import ephemeris.geo.TimedLatLng
import mapstub.StubMapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import purchase.ElevationProfile
import purchase.PreferenceStore
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * The ephemeris pages of issue 9 as the main screen opens them (getEphemerisPanel().show()), with
 * the map engine the edition starts by default (Tencent), for a place and a clock time set as a user sets them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class EphemerisPanelsTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    private lateinit var activity: MainActivity

    private fun open(latitude: Double, longitude: Double, zone: String, time: String): EphemerisFragment {
        LocationTracker.updateLocation(GeoPoint(latitude, longitude), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone(zone)
        TimeUtils.setTime(utc(time), true)
        activity = EditionStart.start()
        val panel = activity.getEphemerisPanel()
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        return panel
    }

    private fun text(panel: EphemerisFragment, id: Int): String = panel.rootView!!.findViewById<TextView>(id).text.toString()

    /** The page's text under the page title, as the pages share view ids. */
    private fun page(panel: EphemerisFragment, title: Int): View = panel.pageView(title)!!

    private fun text(page: View, id: Int): String = page.findViewById<TextView>(id).text.toString()

    private fun shortTime(time: Long) = app.time.DateFormatter.formatShortTimeMillis(activity, time, TimeUtils.timeZone).toString()

    @After
    fun reset() {
        MainActivity.map = null
        TimeUtils.timeZone = TimeZone.getDefault()
        FlightPlanState.clear()
        TideSearchState.stationId = null
        TideSearchState.station = null
        TideSearchState.height = Double.NaN
        Cloud.setLowCloudHeight(2.0)
        AppPreferences.simulateMode = CloudFilter.Position
        Cloud.setCloudMode(Cloud.CloudMode.Auto)
        RocketStore.getTask()?.cancel(true)
        RocketStore.setTask(null)
        RocketStore.clearLaunchTime()
        RocketStore.clearTrajectory()
        OverlayController.resetRange()
        PreferenceStore.clearPurchase(RuntimeEnvironment.getApplication(), "ephemeris")
    }

    @Test
    fun tideSearchPageStepsTheClockToTheNextHighOrLowWaterAtTheNearestStation() {
        val panel = open(48.39, -4.49, "Europe/Paris", "2024-03-10T06:00:00Z")
        val tide = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_tide_search)
        assertEquals("Brest", text(tide, IdRes.text_tide_station))
        // About two highs and two lows a day over the search range.
        val count = TideSearchState.result.tides!!.size
        val days = (OverlayController.rangeEnd() - OverlayController.rangeStart()) / 86_400_000.0
        assertEquals(days * 4 * 12.0 / 12.42, count.toDouble(), 2.0)

        val station = TideSearchState.station!!
        tide.findViewById<View>(IdRes.next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val t = TimeUtils.currentTime()
        val h = TidePredictor.height(station, t)
        val before = TidePredictor.height(station, t - 600_000)
        val after = TidePredictor.height(station, t + 600_000)
        // A turn of the tide: both neighbours lie on the same side.
        assertTrue((before - h) * (after - h) > 0)
    }

    /** A track due east along the equator from 10° E to 11° E, departing at [departure], an hour long, climbing 3000 m. */
    private fun flightKml(departure: java.time.Instant) = """<kml><Document><name>Test flight</name><Placemark><gx:Track>
            <when>$departure</when><when>${departure.plusSeconds(3600)}</when>
            <gx:coord>10 0 8000</gx:coord><gx:coord>11 0 11000</gx:coord></gx:Track></Placemark></Document></kml>"""

    @Test
    fun tideHeightTypedInMetresFindsTheTimesTheTidePassesIt() {
        val panel = open(48.39, -4.49, "Europe/Paris", "2024-03-10T06:00:00Z")
        val tide = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_tide_search)
        // A height of 2.5 m typed in the page's height dialog: the times the tide passes it.
        tide.findViewById<View>(IdRes.text_tide_height).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<RadioButton>(IdRes.tide).isChecked = true
        dialog.findViewById<EditText>(IdRes.input).setText("2.5")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2.5 m", text(tide, IdRes.text_tide_height))
        val times = TideSearchState.result.tides!!.map { it!!["time"] as Long }
        assertTrue(times.isNotEmpty())
        times.forEach { assertEquals(2.5, TidePredictor.height(TideSearchState.station!!, it), 1e-3) }
    }

    @Test
    fun flightPageShowsThePlaneAtTheClockTimeOfALoadedKmlTrack() {
        // Within the two days around now whose times the unpaid app shows.
        val departure = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS)
        val panel = open(0.0, 0.0, "UTC", departure.plusSeconds(1800).toString())
        // A track due east along the equator: 1 degree (111.19 km) in an hour, climbing 3000 m.
        activity.importFromUri(null, flightKml(departure))
        panel.refreshAll()
        val flight = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_flight_planning)
        assertEquals("Test flight", text(flight, IdRes.text_name))
        assertEquals("111 km/h", text(flight, IdRes.text_speed))
        assertEquals("90°", text(flight, IdRes.text_bearing))
        assertEquals("9500 m", text(flight, IdRes.text_height))
        assertEquals(shortTime(departure.toEpochMilli()), text(flight, IdRes.text_departure))

        // Linked to the clock (time choice 2), the flight departs wherever the clock goes.
        FlightPlanState.setLinkedTime(-1)
        TimeUtils.setTime(departure.toEpochMilli() + 7_200_000, true)
        assertEquals(shortTime(departure.toEpochMilli() + 7_200_000), text(flight, IdRes.text_departure))
    }

    @Test
    fun aBuyerSeesTheDepartureTimeOfAFlightAWeekAhead() {
        // Bought on this device: the start unlocks the ephemeris, and with it the times beyond two days.
        ElevationProfile(RuntimeEnvironment.getApplication()).recordPurchase("ephemeris")
        val departure = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS).plus(7, java.time.temporal.ChronoUnit.DAYS)
        val panel = open(0.0, 0.0, "UTC", departure.plusSeconds(1800).toString())
        activity.importFromUri(null, flightKml(departure))
        val shown = text(page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_flight_planning), IdRes.text_departure)
        assertNotEquals("xx:xx", shown)
        assertEquals(shortTime(departure.toEpochMilli()), shown)
    }

    @Test
    fun aBuyersTapsOnTheEphemerisRowRefreshThePagesAndLeaveTheMapsZoom() {
        ElevationProfile(RuntimeEnvironment.getApplication()).recordPurchase("ephemeris")
        open(0.0, 0.0, "UTC", "2024-06-21T12:00:00Z")
        val zoom = MainActivity.getMap()!!.getZoom()
        repeat(8) { activity.drawerController!!.drawer!!.B(31L, true) }
        assertEquals(zoom, MainActivity.getMap()!!.getZoom(), 0f)
    }

    @Test
    fun aLoadedKmlFlightIsDrawnAsALineOnTheEditionsMap() {
        val departure = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS)
        open(0.0, 0.0, "UTC", departure.plusSeconds(1800).toString())
        activity.importFromUri(null, flightKml(departure))
        assertEquals(listOf(0.0, 10.0, 0.0, 11.0), mapLines().single().points.toList())
    }

    /** The lines drawn on the edition's (Tencent) map. */
    private fun mapLines() = (activity.findViewById<ViewGroup>(com.dorvodor.photographertools.common.R.id.map).getChildAt(0) as StubMapView)
        .items.filterIsInstance<StubMapView.Shape>().filter { !it.closed }

    private fun degrees(text: String) = text.removeSuffix("°").toDouble()

    @Test
    fun rainbowPageShowsTheBowOppositeTheEveningSun() {
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-21T18:00:00Z")
        val rainbow = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_rainbow)
        assertEquals("Sun", text(rainbow, IdRes.enable_light))
        val sunElevation = degrees(text(rainbow, IdRes.text_elevation))
        val sunAzimuth = degrees(text(rainbow, IdRes.text_azimuth))
        // The bow is the 42° circle around the antisolar point: its top 42° less the sun's height,
        // its middle opposite the sun, its feet where cos 42° = cos(sun height)·cos(half width).
        assertEquals(42.0 - sunElevation, degrees(text(rainbow, IdRes.rainbow_elevation)), 0.15)
        assertEquals((sunAzimuth + 180) % 360, degrees(text(rainbow, IdRes.rainbow_azimuth_center)), 0.15)
        val half = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(42.0)) / Math.cos(Math.toRadians(sunElevation))))
        assertEquals((sunAzimuth + 180 - half) % 360, degrees(text(rainbow, IdRes.rainbow_azimuth_left)), 0.3)

        // The light source's settings: the settings screen at its rainbow category.
        rainbow.findViewById<View>(IdRes.enable_rainbow).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(com.dorvodor.photographertools.common.PrefActivity::class.java.name, started.component!!.className)
        assertEquals(6, started.getIntExtra("Category", -1))
    }

    @Test
    fun rainbowLongPressAimsTheMapOverlayAtTheLightSource() {
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-21T18:00:00Z")
        val rainbow = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_rainbow)
        panel.showPage(CloudFilter.Rainbow.id)
        val overlay = activity.overlayView!!
        fun lines(): List<org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent> {
            val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(overlay.width, overlay.height, android.graphics.Bitmap.Config.ARGB_8888))
            overlay.draw(canvas)
            return (0 until shadowOf(canvas).linePaintHistoryCount).map { shadowOf(canvas).getDrawnLine(it) }
        }
        val before = lines()
        rainbow.findViewById<View>(IdRes.text_elevation).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // One line more, in a colour of its own: the finder's target, where the light source stands.
        val after = lines()
        assertEquals(before.size + 1, after.size)
        val target = after.single { line -> before.none { it.paint.color == line.paint.color } }
        val aim = Math.toDegrees(Math.atan2((target.stopX - target.startX).toDouble(), (target.startY - target.stopY).toDouble()))
        assertEquals(degrees(text(rainbow, IdRes.text_azimuth)), (aim + 360) % 360, 0.5)
    }

    /** Where a sight line at [elevation] degrees meets a layer [height] km up, over a round earth: the slant s from
     *  s² + 2Rs·sin e = 2Rh + h², then the ground distance R·atan(s·cos e / (R + s·sin e)). */
    private fun layerDistance(elevation: Double, height: Double): Double {
        val r = 6371.0
        val e = Math.toRadians(elevation)
        val s = -r * Math.sin(e) + Math.sqrt(r * r * Math.sin(e) * Math.sin(e) + 2 * r * height + height * height)
        return r * Math.atan(s * Math.cos(e) / (r + s * Math.sin(e)))
    }

    private fun km(text: String) = text.removeSuffix(" km").toDouble()

    @Test
    fun cloudPageShowsHowFarTheLowSunAndThenTheMoonLightEachLayer() {
        // A June evening in London, the sun a few degrees up, the first-quarter moon high in the south.
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-14T19:30:00Z")
        val clouds = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_cloud_distance)
        val sky = AppPreferences.sunMoonData
        // Auto picks the sun while it is up; the layers stand at 2, 4 and 6 km.
        assertEquals(activity.getString(com.dorvodor.photographertools.common.StringRes.text_block_sun_cloud_distance), text(clouds, IdRes.enable_distance))
        assertEquals(layerDistance(sky.sunElevation, 2.0), km(text(clouds, IdRes.low_distance)), 0.1)
        assertEquals(layerDistance(sky.sunElevation, 6.0), km(text(clouds, IdRes.high_distance)), 0.1)

        // The light source chosen in the chooser: the moon.
        clouds.findViewById<View>(IdRes.enable_distance).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(com.dorvodor.photographertools.common.StringRes.text_block_moon_cloud_distance), text(clouds, IdRes.enable_distance))
        assertEquals(layerDistance(sky.moonElevation, 4.0), km(text(clouds, IdRes.medium_distance)), 0.1)
    }

    @Test
    fun cloudHeightDialogAsksAndTakesMetres() {
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-14T19:30:00Z")
        val clouds = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_cloud_distance)
        // The low layer's dialog asks in metres, and 1500 typed puts the layer 1.5 km up.
        clouds.findViewById<View>(IdRes.cloud_low).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().endsWith("and 2000 m. Default: 2000 m."))
        dialog.findViewById<EditText>(IdRes.input).setText("1500")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1500 m", text(clouds, IdRes.cloud_low))
        assertEquals(layerDistance(AppPreferences.sunMoonData.sunElevation, 1.5), km(text(clouds, IdRes.low_distance)), 0.1)
    }

    /**
     * The rocket page, the clock a minute after [launch], with a trajectory CSV of [rows] (longitude,
     * latitude, altitude, epoch seconds) loaded through its load button (request 4002).
     */
    private fun loadRocket(launch: java.time.Instant, rows: String): Pair<View, java.io.File> {
        val panel = open(0.0, 0.0, "UTC", launch.plusSeconds(60).toString())
        val rocket = page(panel, com.dorvodor.photographertools.common.StringRes.ephemeris_pages_rocket_transit)
        panel.showPage(CloudFilter.RocketTransit.id)
        rocket.findViewById<View>(IdRes.tap_to_load).performClick()
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4002, ask.requestCode)
        val csv = java.io.File.createTempFile("Test rocket", ".csv").apply { writeText("Test rocket\nlongitude,latitude,altitude,time\n$rows\n") }
        shadowOf(activity).receiveResult(ask.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(csv)))
        return rocket to csv
    }

    @Test
    fun rocketPageShowsTheRocketOfALoadedTrajectoryCsvAtTheClockTime() {
        // Launched a minute before the clock's time (its first row's epoch seconds), 0.1° east of the observer.
        val launch = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS)
        val s = launch.epochSecond
        val (rocket, csv) = loadRocket(launch, "0.1,0,0,$s\n0.1,0,12000,${s + 120}")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(csv.nameWithoutExtension, text(rocket, IdRes.text_name))
        // Halfway up its first two minutes: 6 km over a point 11.12 km due east.
        assertEquals("6 km", text(rocket, IdRes.text_height))
        assertEquals(90.0, degrees(text(rocket, IdRes.text_azimuth)), 0.1)
        val ground = 6371.0 * Math.toRadians(0.1)
        val angle = Math.toDegrees(Math.atan2(6.0 - ground * ground / (2 * 6371.0), ground))
        assertEquals(angle, degrees(text(rocket, IdRes.text_elevation)), 0.2)
    }

    /** The rocket page's sun transit path once its computation ends. */
    private fun sunPath(): List<TimedLatLng>? {
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (RocketStore.getTask() != null && System.currentTimeMillis() < deadline)
        return RocketStore.currentHolder()?.firstTransit()?.primary
    }

    @Test
    fun rocketPageComputesTheSunTransitPathOfALoadedTrajectoryAtTheChosenLaunchTime() {
        // A noon launch on the equator in March 2024, the clock a minute later: the sun stands high.
        val launch = java.time.Instant.parse("2024-03-20T12:00:00Z")
        val s = launch.epochSecond
        val rocket = loadRocket(launch, "0.1,0,0,$s\n0.1,0,12000,${s + 120}\n0.1,0,30000,${s + 240}").first
        // From the ground the sun stands behind the rocket once it is up: at 2 and 4 minutes after the launch.
        assertEquals(listOf(s + 120, s + 240).map { it * 1000 }, sunPath()!!.map { it.time })
        // On the map: the ground track and the paths, which the next computation's replace.
        val drawn = mapLines().size
        assertTrue(drawn > 1)

        // Launched at the clock's time instead ("now" among the launch time choices), an hour later.
        TimeUtils.setTime(launch.toEpochMilli() + 3_600_000, true)
        rocket.findViewById<View>(IdRes.time_choices).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(listOf(s + 3720, s + 3840).map { it * 1000 }, sunPath()!!.map { it.time })
        assertEquals(drawn, mapLines().size)

        // Linked to the clock, then unlinked by a tap on the launch time: the paths stay on the map.
        rocket.findViewById<View>(IdRes.time_choices).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        rocket.findViewById<View>(IdRes.text_launch_time).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(drawn, mapLines().size)
    }

    @Test
    fun rocketPageCancelEndsTheComputationAndHidesItsProgress() {
        val launch = java.time.Instant.parse("2024-03-20T12:00:00Z")
        val s = launch.epochSecond
        val rocket = loadRocket(launch, (0..3000).joinToString("\n") { "0.1,0,${it * 10},${s + it}" }).first
        shadowOf(Looper.getMainLooper()).idle()
        val progress = rocket.findViewById<View>(IdRes.progress_view)
        assertEquals(View.VISIBLE, progress.visibility)
        rocket.findViewById<View>(IdRes.cancel).performClick()
        assertNull(sunPath())
        assertNull(RocketStore.getTask())
        assertEquals(View.GONE, progress.visibility)
    }
}
