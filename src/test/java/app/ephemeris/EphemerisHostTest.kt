package app.ephemeris

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertools.common.slider.DefaultCalendarSlider
import app.time.DateFormatter
import ephemeris.geo.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.location.LocationTracker
import app.location.TargetType
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.tan

/**
 * The ephemeris pages as the main screen opens them (its drawer row calls
 * getEphemerisPanel().show()), for a place and a clock time set as a user sets them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class EphemerisHostTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    /** Opens the pages at a place and time, as the drawer's ephemeris row does. */
    private fun open(latitude: Double, longitude: Double, zone: String, time: String): EphemerisFragment {
        LocationTracker.updateLocation(GeoPoint(latitude, longitude), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone(zone)
        TimeUtils.setTime(utc(time), true)
        val activity = EditionStart.start()
        val panel = activity.getEphemerisPanel()!!
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        return panel
    }

    private fun text(panel: EphemerisFragment, id: Int): String = panel.rootView!!.findViewById<TextView>(id).text.toString()

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { i -> find(view.getChildAt(i), type)?.let { return it } }
        return null
    }

    private fun degrees(text: String) = text.removeSuffix("°").toDouble()

    /** Minutes after midnight of a shown time of day ("22:03" or "10:03 PM"). */
    private fun minutes(text: String): Int {
        val match = Regex("(\\d{1,2}):(\\d{2})").find(text)!!
        var hour = match.groupValues[1].toInt() % 12 + if (text.contains("PM")) 12 else 0
        if (!text.contains("AM") && !text.contains("PM")) hour = match.groupValues[1].toInt()
        return hour * 60 + match.groupValues[2].toInt()
    }

    @After
    fun reset() {
        TimeUtils.timeZone = TimeZone.getDefault()
        // A hint bubble left showing would be dismissed in the next test's window.
        app.time.ToastHelper.dismiss()
        OverlayController.resetRange()
    }

    @Test
    fun hostShowsThePagesUnderTabsColouredByGroupAndItsSliderMovesTheClock() {
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-21T12:00:00Z")
        assertEquals(0, panel.pageIndex(0))
        val colors = IndicatorColorAdapter(PageIndicatorColorProvider(panel, panel.rootView!!))
        val context = panel.rootView!!.context
        assertEquals(context.getColor(ColorRes.indicator_sun_moon), colors.getIndicatorColor(0))
        assertEquals(context.getColor(ColorRes.indicator_night), colors.getIndicatorColor((0 until 10).first { panel.pageIndex(it) == 5 }))

        // Dragging the slider a seventh of its width to the left moves the clock two days on.
        val slider = find(panel.rootView!!, DefaultCalendarSlider::class.java)!!
        val before = TimeUtils.currentTime()
        val y = slider.height / 2f
        val start = slider.width * 0.6f
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, start - slider.width / 7f, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, start - slider.width / 7f, y, 0))
        assertEquals(2 * 86_400_000.0, (TimeUtils.currentTime() - before).toDouble(), 3_600_000.0)
        assertTrue(!DefaultCalendarSlider.isDragMode())
    }

    @Test
    fun sunAndMoonPagesShowTheAlmanacValuesForLondonAtTheSolstice() {
        // Almanac: 21 June 2024, London: sunrise 04:43 BST; at local noon the sun stands due south,
        // 90 - 51.51 + 23.44 = 61.93 degrees high; full moon on 22 June 01:08 UT.
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-21T12:02:00Z")
        assertEquals(180.0, degrees(text(panel, IdRes.sun_azimuth)), 1.0)
        assertEquals(61.93, degrees(text(panel, IdRes.sun_elevation)), 0.15)
        assertEquals(4 * 60 + 43.0, minutes(text(panel, IdRes.sunrise_time)).toDouble(), 2.0)
        assertEquals("Full Moon", text(panel, IdRes.moon_phase))
        assertTrue(text(panel, IdRes.moon_phase_percent).startsWith("99"))
    }

    @Test
    fun onADayOfPolarNightTheSunPageShowsNoSunriseOrSunset() {
        // Longyearbyen, 78.22 N: the sun rises on 1 October 2025, not on 1 December (polar night).
        val panel = open(78.2232, 15.6267, "Arctic/Longyearbyen", "2025-10-01T12:00:00Z")
        assertTrue(text(panel, IdRes.sunrise_time).contains(":"))
        TimeUtils.setDate(2025, 11, 1) // the clock's date picker; the pages are recomputed in the background
        val shown = { listOf(IdRes.sunrise_time, IdRes.sunset_time).map { text(panel, it).filter(Char::isDigit) } }
        val deadline = System.currentTimeMillis() + 10_000
        while (shown() != listOf("", "") && System.currentTimeMillis() < deadline) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf("", ""), shown())
    }

    @Test
    fun sunAndMoonTracksFollowTheSavedSettingAndTheTrackToggle() {
        // An earlier session hid the tracks on the map.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showSunMoonTrackOnMap", false).commit()
        val panel = open(51.5074, -0.1278, "Europe/London", "2024-06-21T12:00:00Z")
        val toggle = panel.rootView!!.findViewById<View>(IdRes.enable_track)
        assertFalse(toggle.isSelected)
        val overlay = MainActivity.getInstance().overlayView!!
        fun tracks(): Int {
            val canvas = Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888))
            overlay.draw(canvas)
            return shadowOf(canvas).pathPaintHistoryCount
        }
        assertEquals(0, tracks())
        // Shown again: the sun's and the moon's tracks of the day, drawn anew at once.
        shadowOf(overlay).clearWasInvalidated()
        toggle.performClick()
        assertTrue(shadowOf(overlay).wasInvalidated())
        assertEquals(2, tracks())
    }

    @Test
    fun milkyWayPageShowsTheCoreRisingWhenTheStandardFormulaSays() {
        // La Silla, the night of 10 April 2024 (UTC-4): the Galactic Centre (J2000 266.405, -28.936)
        // rises when the local sidereal time reaches its right ascension less the hour angle
        // acos(-tan(latitude) tan(declination)), well after astronomical dusk.
        val latitude = -29.2563
        val longitude = -70.7380
        val panel = open(latitude, longitude, "America/Santiago", "2024-04-11T00:00:00Z")
        val hourAngle = Math.toDegrees(acos(-tan(Math.toRadians(latitude)) * tan(Math.toRadians(-28.936))))
        var t = utc("2024-04-11T00:00:00Z")
        // Step to the minute at which the sidereal time passes ra - hourAngle (+0.35 for precession).
        val target = 266.405 + 0.35 - hourAngle
        while (((siderealDegrees(t, longitude) - target + 540) % 360) - 180 < 0) t += 60_000
        val rise = Calendar.getInstance(TimeZone.getTimeZone("America/Santiago")).apply { timeInMillis = t }
        val expected = rise.get(Calendar.HOUR_OF_DAY) * 60 + rise.get(Calendar.MINUTE)
        assertEquals(expected.toDouble(), minutes(text(panel, IdRes.text_time_range_start)).toDouble(), 5.0)
        assertEquals(View.GONE, panel.rootView!!.findViewById<View>(IdRes.milkyway_not_visible).visibility)
    }

    @Test
    fun milkyWaySeekerKeepsItsResultsAsNextStepsOverMidnight() {
        val panel = open(-29.2563, -70.7380, "America/Santiago", "2024-04-10T20:00:00Z")
        panel.showPage(CloudFilter.MilkyWaySeeker.id)
        val seeker = panel.pageView(com.dorvodor.photographertools.common.StringRes.ephemeris_pages_milky_way_seeker)!!
        // The first and second results of the range taken at the start, each on a night of its own.
        seeker.findViewById<View>(IdRes.next).performClick()
        seeker.findViewById<View>(IdRes.next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val count = SkyCache.transits.transits()!!.size
        assertEquals("2 of $count", seeker.findViewById<TextView>(IdRes.text_pages).text.toString())
        seeker.findViewById<View>(IdRes.previous).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 of $count", seeker.findViewById<TextView>(IdRes.text_pages).text.toString())
    }

    // Local mean sidereal time in degrees (Meeus 12.4).
    private fun siderealDegrees(time: Long, longitude: Double): Double {
        val d = time / 86_400_000.0 + 2440587.5 - 2451545.0
        return ((280.46061837 + 360.98564736629 * d + longitude) % 360 + 360) % 360
    }

    @Test
    fun meteorShowerPageShowsThePeakOfTheChosenShower() {
        // As the meteor shower list's answer does (request 1015): the Perseids, peak 12 August.
        val showers = CatalogStore.getInstance().getMeteorShowers()
        val perseids = showers.indexOfFirst { it.id() == "PER" }
        MeteorShowerSelection.setSelectedShower(showers[perseids])
        MeteorShowerSelection.setSelectedIndex(perseids)
        val panel = open(45.0, 7.0, "Europe/Rome", "2024-08-01T22:00:00Z")
        val peak = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).apply { clear(); set(2024, Calendar.AUGUST, 12) }
        assertEquals(DateFormatter.formatMediumDate(panel.rootView!!.context, peak).toString(), text(panel, IdRes.meteor_shower_date_peak))
    }

    @Test
    fun meteorShowerOverNewYearStartsTheYearBefore() {
        val showers = CatalogStore.getInstance().getMeteorShowers()
        MeteorShowerSelection.setSelectedShower(showers.first { it.id() == "QUA" })
        val panel = open(45.0, 7.0, "Europe/Rome", "2025-01-05T12:00:00Z")
        val start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).apply { clear(); set(2024, Calendar.DECEMBER, 28) }
        assertEquals(DateFormatter.formatMediumDate(panel.rootView!!.context, start).toString(), text(panel, IdRes.meteor_shower_date_start))
    }

    @Test
    fun sequencePageCountsTheShotsFromNow() {
        // An hour at one shot every five minutes, begun now with a long press on the start
        // time's choices: 13 shots.
        SequenceState.setDurationSeconds(3600.0)
        SequenceState.setIntervalSeconds(300.0)
        val panel = open(45.0, 7.0, "Europe/Rome", "2024-08-01T22:00:00Z")
        panel.rootView!!.findViewById<View>(IdRes.start_time_choices).performLongClick()
        assertEquals("13 photos", text(panel, IdRes.sequence_shots))
    }
}
