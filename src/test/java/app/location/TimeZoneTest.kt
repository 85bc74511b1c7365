package app.location

import android.app.AlertDialog
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.ephemeris.EphemerisFragment
import app.time.DateFormatter
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.timezone.TimeZoneServer
import time.TimeUtils
import java.io.File
import java.time.ZonedDateTime
import java.util.TimeZone

/** The place's time zone: the pages show their times in the zone of the place chosen, or of a city typed on the clock. */
@RunWith(RobolectricTestRunner::class)
class TimeZoneTest {
    private val server = TimeZoneServer(TimeZoneServer.read(File("stubs/standin/timezone/zones.tsv")))
    private val time = ZonedDateTime.parse("2024-07-01T12:00:00Z").toInstant().toEpochMilli()

    @After
    fun reset() {
        System.clearProperty("timezone.server")
        server.stop()
        TimeUtils.timeZone = TimeZone.getDefault()
    }

    /** The ephemeris pages opened at the clock's time, with the zones from Google's service (its stand-in), or offline ones. */
    private fun open(online: Boolean = true): EphemerisFragment {
        if (online) {
            System.setProperty("timezone.server", "http://127.0.0.1:${server.start(0)}")
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("timezoneProvider", "0").putString("googleMapsKey", "key").commit()
        }
        TimeUtils.setTime(time, true)
        val panel = EditionStart.start().getEphemerisPanel()!!
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        return panel
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Minutes after midnight of the sunrise the page shows ("05:28" or "5:28 AM"). */
    private fun sunrise(panel: EphemerisFragment): Int {
        val text = panel.rootView!!.findViewById<TextView>(IdRes.sunrise_time).text.toString()
        val match = Regex("(\\d{1,2}):(\\d{2})").find(text) ?: return -1
        val hour = match.groupValues[1].toInt() % (if (text.contains("M")) 12 else 24) + if (text.contains("PM")) 12 else 0
        return hour * 60 + match.groupValues[2].toInt()
    }

    /** Chooses a place and waits until the page shows a sunrise near the expected one. */
    private fun sunriseAt(panel: EphemerisFragment, latitude: Double, longitude: Double, expected: Int): Int {
        LocationTracker.updateLocation(GeoPoint(latitude, longitude), TargetType.Search)
        idleUntil { Math.abs(sunrise(panel) - expected) <= 3 }
        return sunrise(panel)
    }

    /** Taps the clock's time and enters the city and country. */
    private fun typeCity(panel: EphemerisFragment, text: String) {
        ((panel.rootView as ViewGroup).getChildAt(0)).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun thePagesShowTheTimesOfEachPlaceInItsZoneAndTheZoneOfACityTypedOnTheClock() {
        val panel = open()
        // Almanac, 1 July 2024: sunrise in New York 05:28 EDT, in Paris 05:51 CEST (an hour and two
        // hours off the zones of their longitudes).
        assertEquals(5 * 60 + 28.0, sunriseAt(panel, 40.7128, -74.0060, 5 * 60 + 28).toDouble(), 3.0)
        assertEquals("America/New_York", TimeUtils.timeZoneID)
        assertEquals(5 * 60 + 51.0, sunriseAt(panel, 48.8566, 2.3522, 5 * 60 + 51).toDouble(), 3.0)
        assertEquals("Europe/Paris", TimeUtils.timeZoneID)

        typeCity(panel, "Tokyo, Japan")
        idleUntil { TimeUtils.timeZoneID == "Asia/Tokyo" }
        val clock = (panel.rootView as ViewGroup).getChildAt(0) as TextView
        val context = panel.rootView!!.context
        assertEquals(DateFormatter.formatDateAndTime(context, time, TimeZone.getTimeZone("Asia/Tokyo")).toString(), clock.text.toString())
    }

    @Test
    fun withoutNetworkEachPlaceHasItsOwnZoneWithSummerTime() {
        val panel = open(online = false)
        assertEquals(5 * 60 + 28.0, sunriseAt(panel, 40.7128, -74.0060, 5 * 60 + 28).toDouble(), 3.0)
        assertEquals("America/New_York", TimeUtils.timeZoneID)
        assertEquals(5 * 60 + 51.0, sunriseAt(panel, 48.8566, 2.3522, 5 * 60 + 51).toDouble(), 3.0)
        assertEquals("Europe/Paris", TimeUtils.timeZoneID)
    }

    @Test
    fun aMapTapShowsTheSunriseOfTheTappedCityWithoutAClockChange() {
        val panel = open(online = false)
        // A tap on Tokyo, the map's centre. Tokyo keeps JST, its longitude's whole hours, all year: sunrise 04:27 on 1 July 2024.
        MainActivity.map!!.setCenterAt(GeoPoint(35.6762, 139.6503), 10)
        val map = MainActivity.getInstance().findViewById<ViewGroup>(R.id.map).getChildAt(0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.width / 2f, map.height / 2f, 0))
        idleUntil { Math.abs(sunrise(panel) - (4 * 60 + 27)) <= 3 }
        assertEquals(4 * 60 + 27.0, sunrise(panel).toDouble(), 3.0)
        assertEquals(time, TimeUtils.currentTime())
    }

    @Test
    fun aCountryTheLookupDoesNotKnowGivesItsMessageAndKeepsTheZone() {
        val panel = open()
        val zone = TimeUtils.timeZoneID
        typeCity(panel, "Paris, Atlantis")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Country name Atlantis not found", ShadowToast.getTextOfLatestToast())
        assertEquals(zone, TimeUtils.timeZoneID)
    }
}
