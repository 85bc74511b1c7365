package app.ephemeris

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertools.common.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone

/** The calendar panel as the drawer's calendar row opens it (MainActivity.showCalendar). */
@RunWith(RobolectricTestRunner::class)
class CalendarPanelTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    @Test
    fun calendarMoonTabShowsTheMoonOfEachDayAndMarksThePhases() {
        // January 2024: last quarter on the 4th, new moon on the 11th, first quarter on the
        // 18th, full moon on the 25th (17:54 UT).
        LocationTracker.updateLocation(GeoPoint(51.5074, -0.1278), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone("Europe/London")
        TimeUtils.setTime(utc("2024-01-25T18:00:00Z"), true)
        val activity = Robolectric.buildActivity(EphemerisHostTest.Host::class.java).setup().get()
        activity.showCalendar()
        activity.findViewById<View>(R.id.button_moon).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.details).text.contains("Full Moon"))
        val calendar = activity.findViewById<MaterialCalendarView>(R.id.calendar_view)
        val panel = activity.getCalendarPanel()!!
        val marked = (1..31).filter { day ->
            val date = CalendarDay(2024, Calendar.JANUARY, day)
            val icons = calendar.facadeOf(date).getBottomDrawables()
            assertEquals(1, icons.size)
            assertTrue(icons[0] is BitmapDrawable)
            panel.hasMoonPhase(date)
        }
        assertEquals(listOf(4, 11, 18, 25), marked)
    }
}
