/*
 * Drives the ephemeris panel's stars page through a started edition under Robolectric. Each test
 * fixes the place, zone and clock, shows the panel, idles the main looper, then reads the page's
 * text views or taps its controls. The checks cover the pole star's position, the star-trail
 * exposure measured against commons-suncalc's astronomical twilight, the 500 rule's shutter limit,
 * and a star chosen through a result handed back to the activity. StarsState and TimeUtils are
 * shared objects, so reset puts back the zone, the trail mode and the selected event after every
 * test.
 */
package app.ephemeris

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.location.LocationTracker
import app.location.TargetType
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.simulate.StarsLayer
import com.dorvodor.photographertoolsall.EditionStart
import ephemeris.geo.GeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.shredzone.commons.suncalc.SunTimes
import settings.AppSettings
import time.TimeUtils
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone

/** The stars page of the ephemeris panel, as the drawer's ephemeris row opens it. */
@RunWith(RobolectricTestRunner::class)
class StarsPageTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    /**
     * The location, zone and clock are all set before EditionStart.start(). The idle then runs the
     * work the panel posted on showing, before the root view is handed back.
     */
    private fun open(time: String): View {
        LocationTracker.updateLocation(GeoPoint(51.5074, -0.1278), TargetType.Search)
        TimeUtils.timeZone = TimeZone.getTimeZone("Europe/London")
        TimeUtils.setTime(utc(time), true)
        val activity = EditionStart.start()
        activity.getEphemerisPanel().show()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.getEphemerisPanel().rootView!!
    }

    /**
     * Reads a view's text by id. If the id is absent, findViewById gives null, and the call to
     * .text then throws instead of returning an empty string.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @After
    fun reset() {
        TimeUtils.timeZone = TimeZone.getDefault()
        StarsState.setStarTrail(false)
        StarsState.setSelectedEvent(null)
    }

    @Test
    fun starsPageShowsThePoleStarAndItsTrailsOverTheDarkNight() {
        // London, 15 January 2024, 22:00 UT: Polaris (dec 89.26) stands due north about as high
        // as the latitude; it never sets, so its night is the astronomically dark one.
        val root = open("2024-01-15T22:00:00Z")
        // The suffix "°" is stripped before parsing. Azimuth wraps at 360, so "due north within
        // 1.5°" means below 1.5 or above 358.5.
        val azimuth = text(root, IdRes.star_azimuth).removeSuffix("°").toDouble()
        assertTrue(azimuth < 1.5 || azimuth > 358.5)
        // A star near the celestial pole stands about as high as the latitude, here 51.5, with 1°
        // allowed.
        assertEquals(51.5, text(root, IdRes.star_elevation).removeSuffix("°").toDouble(), 1.0)

        // Star trail mode: the exposure spans astronomical dusk to dawn (commons-suncalc).
        root.findViewById<View>(IdRes.toggle_trails).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The twilight is computed from noon on the 15th. The next set is that evening's dusk and
        // the next rise is the following dawn, so rise minus set gives the dark span in ms, and
        // /1000 turns it into seconds.
        val dark = SunTimes.compute().on(Date(utc("2024-01-15T12:00:00Z"))).at(51.5074, -0.1278)
            .twilight(SunTimes.Twilight.ASTRONOMICAL).execute()
        val seconds = (dark.rise!!.toInstant().toEpochMilli() - dark.set!!.toInstant().toEpochMilli()) / 1000.0
        // The duration may differ by 600 s. The trail angle follows from it: a 12 h span gives
        // 43200·360/86164.1 = 180.5°. Its 2.6° tolerance covers those 600 s, which at the sky's
        // rate is 2.51°.
        assertEquals(seconds, text(root, IdRes.text_duration).toDouble(), 600.0)
        // The sky turns 360° in a sidereal day: about 15° an hour.
        assertEquals(seconds * 360 / 86164.1, text(root, IdRes.text_startrail).removeSuffix("°").toDouble(), 2.6)
        assertEquals(View.VISIBLE, root.findViewById<View>(IdRes.text_start_time).visibility)
    }

    @Test
    fun avoidModeShowsTheShutterLimitOfTheRule() {
        // The 500 rule at 50 mm on a full-frame sensor: 10 s, shown in ms.
        AppSettings.focalLength = 50.0
        // The rule is set before the edition starts, so the page opens already in avoid mode.
        StarsState.setRule(StarsState.StarTrailRule.Rule500)
        val root = open("2024-01-15T22:00:00Z")
        assertEquals("< 10000", text(root, IdRes.text_startrail_shutter_speed))
        // In this mode only the shutter limit is shown, and the aperture line is gone.
        assertEquals(View.GONE, root.findViewById<View>(IdRes.text_startrail_aperture).visibility)
    }

    @Test
    fun choosingAStarShowsTheStarsLayerWithTheCatalogue() {
        val root = open("2024-01-15T22:00:00Z")
        val activity = root.context as MainActivity
        root.findViewById<View>(IdRes.star).performClick()
        // Tapping the star button starts an activity for a result. The shadow returns that
        // request, and receiveResult answers it with OK, index 1 and the Stars type, as a picker
        // would.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("EXTRA_RESULT_INDEX", 1).putExtra("EXTRA_RESULT_TYPE", ResultType.Stars.ordinal))
        shadowOf(Looper.getMainLooper()).idle()
        val layer = activity.findViewById<StarsLayer>(IdRes.layer_stars)
        assertEquals(View.VISIBLE, layer.visibility)
        // The layer holds the whole catalogue from loadStars, not only the star that was picked.
        assertEquals(EphemerisFragment.loadStars(activity).size, layer.stars.size)
    }
}
