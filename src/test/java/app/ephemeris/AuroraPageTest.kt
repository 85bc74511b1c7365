/*
 * Checks the aurora page of the ephemeris panel with no live service. One test points the aurora
 * config at a closed port and relies on a saved Kp file; the other serves a forecast from
 * ovationServer on a free local port. Both set the location and clock before EditionStart.start,
 * so the page's first load uses that place and time, then read its text views. awaitLoad waits for
 * the repository's background refresh and the main looper to settle between each change and its
 * check.
 */
package app.ephemeris

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import app.time.FileUtils
import aurora.AuroraConfig
import aurora.AuroraRepository
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone

/** The aurora page of the ephemeris panel, as the drawer's ephemeris row opens it. */
@RunWith(RobolectricTestRunner::class)
class AuroraPageTest {
    /**
     * Parses an ISO time with its zone into epoch milliseconds for the app clock.
     */
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    @Test
    fun auroraPageShowsTheObservedKpOfThePastTimeChosen() {
        // No service answers (a closed local port); the Kp of 1 January 1932 comes from a saved
        // GFZ file: 03-06 UT gives 2.667, "2.7".
        AuroraConfig.standInBase = "http://localhost:1"
        // The file is written before the activity starts, so the page finds it on its first load.
        FileUtils.writeFile(RuntimeEnvironment.getApplication(), "aurora", "kpdata_1932", ".txt", "#YYY MM DD\n" +
            "1932 01 01     0     0.5 1352 10  3.333  2.667  2.333  2.667  3.000  2.667  2.000  2.333   18   12    9   12   15   12    7    9    12  -1     -1.0     -1.0 2\n")
        LocationTracker.updateLocation(GeoPoint(64.84, -147.72), TargetType.Search)
        // The clock is set before start so the page opens at this past hour.
        TimeUtils.setTime(utc("1932-01-01T04:00:00Z"), true)
        val activity = EditionStart.start()
        activity.getEphemerisPanel().show()
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.getEphemerisPanel().rootView!!
        assertEquals("2.7", page.findViewById<TextView>(IdRes.text_observed_kp).text.toString())
        // The hint under the observed Kp shows for this past time.
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.text_observed_kp_bottom_hint).visibility)
        // The Kp bars of that day for the calendar slider and the calendar's aurora tab.
        assertEquals(64, AuroraPanel.renderBitmap(activity, TimeUtils.getCalendar(), 64, 6)!!.width)
    }

    @Test
    fun auroraPageShowsTheForecastAsItArrivesAndLoadsAgainForAPickedDate() {
        // The OVATION forecast, made for five hours ahead, gives 30% at 65 N 10 W.
        val forecast = java.time.Instant.now().plusSeconds(5 * 3600).truncatedTo(java.time.temporal.ChronoUnit.MINUTES)
        val server = ovationServer("$forecast", "$forecast")
        try {
            AuroraConfig.standInBase = "http://localhost:${server.address.port}"
            // Cleared so that a refresh flag left by an earlier test does not hold awaitLoad until
            // its deadline.
            AuroraRepository.getInstance().refreshing = false
            // The location is the server's only forecast cell, so the page reads that cell's 30%.
            LocationTracker.updateLocation(GeoPoint(65.0, -10.0), TargetType.Search)
            TimeUtils.setTime(System.currentTimeMillis(), true)
            val activity = EditionStart.start()
            activity.getEphemerisPanel().show()
            awaitLoad()
            val page = activity.getEphemerisPanel().rootView!!
            assertEquals("30%", page.findViewById<TextView>(IdRes.text_probability).text.toString())
            assertEquals("5h ahead", page.findViewById<TextView>(IdRes.text_forecast_bottom_hint).text.toString())

            // Two days on, picked in the page's date picker: the latest forecast is not made for that time.
            page.findViewById<View>(IdRes.text_utc_time).performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // Two days after today in UTC falls past the forecast's time, so the hint turns to
            // history data.
            val later = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_MONTH, 2) }
            picker.updateDate(later[Calendar.YEAR], later[Calendar.MONTH], later[Calendar.DAY_OF_MONTH])
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitLoad()
            assertEquals("History data", page.findViewById<TextView>(IdRes.text_forecast_bottom_hint).text.toString())
        } finally {
            server.stop(0)
        }
    }

    private fun awaitLoad() {
        val deadline = System.currentTimeMillis() + 10_000
        // The loop idles at least once, then every 20 ms while the repository refreshes, for up to
        // ten seconds.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (AuroraRepository.getInstance().refreshing && System.currentTimeMillis() < deadline)
        // After the flag drops, the short sleep and a last idle let results posted by the refresh
        // reach the views.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
