package app.ephemeris

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertoolsall.MainActivity
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import ephemeris.geo.GeoPoint
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.TimeZone

/** The calendar panel as the drawer's calendar row opens it (MainActivity.showCalendar). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CalendarPanelTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    /** The calendar opened from the start in London, on 25 January 2024 at 18:00 UT (the full moon). */
    private fun openInLondon(): MainActivity {
        LocationTracker.updateLocation(GeoPoint(51.5074, -0.1278), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone("Europe/London")
        TimeUtils.setTime(utc("2024-01-25T18:00:00Z"), true)
        val activity = EditionStart.start()
        activity.showCalendar()
        return activity
    }

    @Test
    fun calendarMoonTabShowsTheMoonOfEachDayAndMarksThePhases() {
        // January 2024: last quarter on the 4th, new moon on the 11th, first quarter on the
        // 18th, full moon on the 25th (17:54 UT).
        val activity = openInLondon()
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

    @Test
    fun tappingADaySetsTheClockAndALongPressSetsItAndClosesTheCalendar() {
        val activity = openInLondon()
        shadowOf(Looper.getMainLooper()).idle()
        val calendar = activity.findViewById<MaterialCalendarView>(R.id.calendar_view)
        // The grid has a month row, a weekday row, then the weeks: a cell of the third week.
        val row = calendar.height / 8f
        fun touch(action: Int, time: Long) = calendar.dispatchTouchEvent(
            MotionEvent.obtain(0, time, action, calendar.width * 3.5f / 7, row * 4.5f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        touch(MotionEvent.ACTION_UP, 50)
        val tapped = calendar.getSelectedDate()
        val clock = TimeUtils.getCalendar()
        assertEquals(listOf(2024, Calendar.JANUARY, tapped.day), listOf(clock.get(Calendar.YEAR), clock.get(Calendar.MONTH), clock.get(Calendar.DAY_OF_MONTH)))
        assertTrue(tapped.day in 14..20)

        // A long press on the cell before it: that day, and the calendar closes.
        val before = SystemClock.uptimeMillis()
        calendar.dispatchTouchEvent(MotionEvent.obtain(before, before, MotionEvent.ACTION_DOWN, calendar.width * 2.5f / 7, row * 4.5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(tapped.day - 1, TimeUtils.getCalendar().get(Calendar.DAY_OF_MONTH))
        assertEquals(View.GONE, (calendar.parent as View).visibility)
    }

    @Test
    fun theCopyButtonCopiesTheMonthOfTheMoonTabAndTheAuroraTabCopiesNothing() {
        val activity = openInLondon()
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        activity.findViewById<View>(R.id.button_moon).performClick()
        activity.findViewById<View>(R.id.copy_clipboard).performClick()
        val lines = clipboard.primaryClip!!.getItemAt(0).text.lines().filter { it.isNotEmpty() }
        // A line a day of January, with the moon's phase: new on the 11th, full on the 25th.
        assertEquals(31, lines.size)
        assertTrue(lines[10].contains("New Moon"))
        // The phase's name is a comma-separated field of its own, before the size change.
        assertTrue(lines[24].contains("Full Moon,"))

        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "before"))
        activity.findViewById<View>(R.id.button_aurora).performClick()
        activity.findViewById<View>(R.id.copy_clipboard).performClick()
        assertEquals("before", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
