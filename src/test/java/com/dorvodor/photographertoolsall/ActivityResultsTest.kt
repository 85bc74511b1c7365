/*
 * Checks what the main screen does with the answers of the screens it starts: a photo for the
 * light meter, a known exposure value, a flight KML, a rocket trajectory CSV and a shot from the
 * sequence list. Most tests trigger a real request through a menu or the drawer and feed the
 * result back with receiveResult. answer instead starts an ACTION_GET_CONTENT request under any
 * given code, so any request code can be answered. The states these jobs load are static, so
 * forgetWhatWasLoaded resets each one and drops the purchase after every test.
 */
package com.dorvodor.photographertoolsall

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import app.ephemeris.AppPreferences
import app.ephemeris.CloudFilter
import app.ephemeris.ResultType
import app.ephemeris.RocketStore
import app.ephemeris.SequenceState
import app.flight.FlightPlanState
import com.dorvodor.photographertools.common.controls.WheelView
import ephemeris.ExposureSettings
import ephemeris.LightMeterState
import geomath.AngleUtils
import purchase.ElevationProfile
import purchase.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import time.TimeUtils
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the screens the main screen starts answer reaches their jobs through its onActivityResult (ActivityResults). */
@RunWith(RobolectricTestRunner::class)
class ActivityResultsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, passing or failing, so the next test finds empty flight, trajectory,
     * light-meter and sequence state and the default modes.
     */
    @After
    fun forgetWhatWasLoaded() {
        FlightPlanState.clear()
        RocketStore.clearTrajectory()
        LightMeterState.setLightValue(LightMeterState.NO_VALUE)
        SequenceState.setIndex(-1)
        ExposureSettings.mode = ExposureSettings.ExposureMode.ShutterSpeed
        AppPreferences.simulateMode = CloudFilter.Position
        PreferenceStore.clearPurchase(app, "ephemeris")
    }

    private fun start(): MainActivity {
        // Reading a picked photo needs read access, so both the older storage permission and the
        // media-images permission are granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        return EditionStart.start()
    }

    /** The main screen asks for requestCode and the screen it started answers with data. */
    private fun answer(activity: MainActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The request is started first so a pending request with this code exists, then answered;
        // idling lets the result work posted to the main looper finish.
        val ask = Intent(Intent.ACTION_GET_CONTENT)
        activity.startActivityForResult(ask, requestCode)
        shadowOf(activity).receiveResult(ask, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes the text to a fresh temporary file and returns that file's Uri.
     */
    private fun file(suffix: String, text: String): Uri = Uri.fromFile(File.createTempFile("result", suffix).apply { writeText(text) })

    @Test
    fun aPickedPhotoGivesTheLightMeterItsEv() {
        val activity = start()
        val photo = File.createTempFile("light", ".jpg")
        // An 8 × 8 JPEG gives ExifInterface a file to write the tags into.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_F_NUMBER, "8")
            setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008")
            setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "100")
            saveAttributes()
        }
        // The camera list's last row asks for a photo (1011); the equivalent exposure then shows its EV.
        shadowOf(activity).clickMenuItem(R.id.action_camera)
        // Row 11 of the camera list is the one that asks for a photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(11)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1011, pick.requestCode)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(Looper.getMainLooper()).idle()
        // Worked: EV = log2(N² / t) = log2(64 / 0.008) = log2(8000) ≈ 12.97 at ISO 100.
        assertEquals(12.97, LightMeterState.getLightValue(), 0.01)
        assertEquals(activity.getString(R.string.toast_light_meter_reflected_success), ShadowToast.getTextOfLatestToast())
        shadowOf(activity).clickMenuItem(R.id.action_camera)
        // Row 1 opens the equivalent exposure, whose message shows the stored EV.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Light meter: EV 12.97", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // A cancelled pick leaves no stale value.
        answer(activity, 1011, Activity.RESULT_CANCELED, null)
        // The cancelled answer sets the value back to NO_VALUE.
        assertEquals(LightMeterState.NO_VALUE, LightMeterState.getLightValue(), 0.0)
    }

    @Test
    fun aKnownExposureValueGivesTheAutoShutterSpeedOnTheExposurePage() {
        // The purchase is recorded before the start, since the start reads the purchase record.
        ElevationProfile(app).recordPurchase("ephemeris")
        val activity = start()
        // The drawer's ephemeris row, then the exposure page's tab.
        activity.drawerController!!.drawer!!.B(31L, true)
        // The exposure page is shown so its texts can be read.
        activity.getEphemerisPanel().showPage(CloudFilter.Exposure.id)
        val page = activity.getEphemerisPanel().pageView(R.string.title_exposure_value)!!
        fun shown(id: Int) = page.findViewById<TextView>(id).text.toString()
        // Camera settings, shutter speed, its Auto button: the page works the time out.
        shadowOf(activity).clickMenuItem(R.id.action_camera)
        // Row 4 opens the shutter speed picker, whose neutral button is the Auto the page uses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        /** Camera settings, equivalent exposure, its known-EV button: the list answers request 1024 with [row]. */
        fun knownEv(row: Int) {
            shadowOf(activity).clickMenuItem(R.id.action_camera)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val list = shadowOf(activity).nextStartedActivityForResult
            assertEquals(1024, list.requestCode)
            // Answers request 1024 the way the list would, with the chosen row index.
            shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT_INDEX", row))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Row 2 of the list: "15|Full moon (the moon itself)"; at f/8 and ISO 100, 64 / 2^15 s.
        knownEv(2)
        assertEquals("EV 15", shown(R.id.text_exposure_value))
        assertEquals("f/8", shown(R.id.text_aperture))
        assertEquals("100", shown(R.id.text_iso))
        // Worked: 64 / 2^15 = 64 / 32768 = 1/512 s.
        assertEquals("1/512", shown(R.id.text_shutter_speed))
        // A tap on the page's aperture opens its picker, whose Auto this page offers: f/16.2 at 1/125 s and EV 15.
        page.findViewById<TextView>(R.id.text_aperture).performClick()
        // The aperture picker's neutral button puts the aperture on Auto, so the next known EV
        // works out the aperture.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        knownEv(2)
        // Worked: N² = 2^15 × 1/125 ≈ 262.1, so N ≈ 16.2.
        assertEquals("f/16.2", shown(R.id.text_aperture))
        // The picker's wheel stopped on f/11: Compensation keeps it, log2(11² × 125) = EV 13.88, 1.12 stops over EV 15.
        page.findViewById<TextView>(R.id.text_aperture).performClick()
        val wheel = ShadowAlertDialog.getLatestAlertDialog().findViewById<WheelView>(R.id.wheel_view_wv)
        // Moving the wheel updates the page at once, with the dialog still open.
        wheel.setSelection(AngleUtils.getAvailableApertures().indexOf("11"))
        assertEquals("f/11", shown(R.id.text_aperture))
        // Worked: 15 − 13.88 = 1.12 stops.
        assertEquals("+1.12 stops", shown(R.id.text_compensation))
    }

    /** A flight from [east] degrees east along the equator, departing at [departure], an hour long. */
    private fun flight(departure: java.time.Instant, east: Int) = Intent().setData(file(".kml", """<kml><Document><name>Picked flight</name><Placemark><gx:Track>
            <when>$departure</when><when>${departure.plusSeconds(3600)}</when>
            <gx:coord>$east 0 8000</gx:coord><gx:coord>${east + 1} 0 11000</gx:coord></gx:Track></Placemark></Document></kml>"""))

    @Test
    fun aPickedFlightKmlIsLoaded() {
        val activity = start()
        activity.getEphemerisPanel().show()
        // The track is an hour long, so the arrival time is its second timestamp, an hour after
        // departure.
        val departure = java.time.Instant.parse("2024-05-11T10:00:00Z")
        answer(activity, 4001, Activity.RESULT_OK, flight(departure, 10))
        assertEquals("Picked flight", FlightPlanState.getName().toString())
        assertEquals(departure.plusSeconds(3600).toEpochMilli(), FlightPlanState.getArrivalTime())
        // The map engine's view is the first child of the map container.
        val map = activity.findViewById<android.view.ViewGroup>(R.id.map).getChildAt(0) as mapstub.StubMapView
        // Open shapes only, each as its point list; closed shapes are left out.
        fun lines() = map.items.filterIsInstance<mapstub.StubMapView.Shape>().filter { !it.closed }.map { it.points.toList() }
        // A second flight answered under the same code replaces the first, leaving one line.
        answer(activity, 4001, Activity.RESULT_OK, flight(departure, 20))
        // Points are stored latitude first: the line runs along the equator from 20 to 21 degrees
        // east.
        assertEquals(listOf(listOf(0.0, 20.0, 0.0, 21.0)), lines())
        // The flight page's Close takes the line off the map.
        activity.getEphemerisPanel().pageView(R.string.ephemeris_pages_flight_planning)!!.findViewById<android.view.View>(R.id.button_close).performClick()
        // After Close, no open line remains on the map.
        assertEquals(emptyList<List<Double>>(), lines())
    }

    @Test
    fun aPickedFlightKmlIsDrawnOnBaiduAndAMap() {
        for (engine in listOf("BaiduMap", "AMap")) {
            // Each pass starts the main screen with the named map engine.
            val activity = EditionStart.start(engine)
            activity.getEphemerisPanel().show()
            val departure = java.time.Instant.parse("2024-05-11T10:00:00Z")
            answer(activity, 4001, Activity.RESULT_OK, flight(departure, 10))
            val map = activity.findViewById<android.view.ViewGroup>(R.id.map).getChildAt(0) as mapstub.StubMapView
            // Each line's distinct points (Baidu pads a two-point line with its last point).
            fun lines() = map.items.filterIsInstance<mapstub.StubMapView.Shape>().filter { !it.closed }.map { it.points.toList().chunked(2).distinct() }
            answer(activity, 4001, Activity.RESULT_OK, flight(departure, 20))
            // The engine name labels the assertion, so a failure names the engine.
            assertEquals(engine, listOf(listOf(listOf(0.0, 20.0), listOf(0.0, 21.0))), lines())
            activity.getEphemerisPanel().pageView(R.string.ephemeris_pages_flight_planning)!!.findViewById<android.view.View>(R.id.button_close).performClick()
            assertEquals(engine, emptyList<List<List<Double>>>(), lines())
        }
    }

    @Test
    fun aPickedTrajectoryCsvIsLoadedAndABadOneRefused() {
        val activity = start()
        // A name line, a header line and three data rows give three trajectory items.
        answer(activity, 4002, Activity.RESULT_OK, Intent().setData(file(".csv", "Falcon 9\nlongitude,latitude,altitude,time\n-80.6,28.6,0,0\n-80.5,28.7,12000,60\n-80.3,28.8,45000,120\n")))
        assertEquals(3, RocketStore.trajectoryItems()!!.size)

        // This file has two text lines before a single row, and it is refused.
        answer(activity, 4002, Activity.RESULT_OK, Intent().setData(file(".csv", "header\nheader\n-80.6,28.6,0,0\n")))
        assertEquals(activity.getString(R.string.help_rocket_csv), ShadowToast.getTextOfLatestToast())
        // A refused file leaves the earlier trajectory loaded.
        assertEquals(3, RocketStore.trajectoryItems()!!.size)
    }

    @Test
    fun aShotChosenFromTheSequenceListMovesTheClockToIt() {
        val activity = start()
        // An hour from 10:00, a shot every 5 minutes: the third shot is at 10:10.
        val begin = java.time.Instant.parse("2024-05-11T10:00:00Z").toEpochMilli()
        SequenceState.setBeginTime(begin)
        // The result names the sequence list by its ResultType ordinal and picks the row at index
        // 2.
        answer(activity, 1012, Activity.RESULT_OK, Intent().putExtra("EXTRA_RESULT_TYPE", ResultType.Sequence.ordinal).putExtra("EXTRA_RESULT_INDEX", 2))
        assertEquals(2, SequenceState.index)
        // Worked: index 2 × 5 minutes = 600 000 ms after the begin time.
        assertEquals(begin + 600_000, TimeUtils.currentTime())
    }
}
