package app.ephemeris

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import app.time.FileUtils
import aurora.AuroraConfig
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils
import java.time.ZonedDateTime

/** The aurora page of the ephemeris panel, as the drawer's ephemeris row opens it. */
@RunWith(RobolectricTestRunner::class)
class AuroraPageTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    @Test
    fun auroraPageShowsTheObservedKpOfThePastTimeChosen() {
        // No service answers (a closed local port); the Kp of 1 January 1932 comes from a saved
        // GFZ file: 03-06 UT gives 2.667, "2.7".
        AuroraConfig.standInBase = "http://localhost:1"
        FileUtils.writeFile(RuntimeEnvironment.getApplication(), "aurora", "kpdata_1932", ".txt", "#YYY MM DD\n" +
            "1932 01 01     0     0.5 1352 10  3.333  2.667  2.333  2.667  3.000  2.667  2.000  2.333   18   12    9   12   15   12    7    9    12  -1     -1.0     -1.0 2\n")
        LocationTracker.updateLocation(GeoPoint(64.84, -147.72), TargetType.Search)
        TimeUtils.setTime(utc("1932-01-01T04:00:00Z"), true)
        val activity = EditionStart.start()
        activity.getEphemerisPanel().show()
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.getEphemerisPanel().rootView!!
        assertEquals("2.7", page.findViewById<TextView>(IdRes.text_observed_kp).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.text_observed_kp_bottom_hint).visibility)
        // The Kp bars of that day for the calendar slider and the calendar's aurora tab.
        assertEquals(64, AuroraPanel.renderBitmap(activity, TimeUtils.getCalendar(), 64, 6)!!.width)
    }
}
