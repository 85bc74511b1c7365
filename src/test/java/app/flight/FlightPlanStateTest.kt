/*
 * Imports KML into the shared FlightPlanState and reads the flight back. A LineString without
 * times is flown at an assumed cruise speed from a departure set by hand, and its position is read
 * at the time held by TimeUtils. A gx:Track's when elements fix the departure and arrival
 * themselves.
 */
package app.flight

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class FlightPlanStateTest {
    /**
     * The line runs along the equator from 0° to 7.645° E: 6371 km·0.13343 rad = 850 km. It climbs
     * from 0 to 10000 along the way.
     */
    private val kml = """<kml><Document><Placemark><name>Test flight</name><LineString><coordinates>
        0,0,0 7.645,0,10000
        </coordinates></LineString></Placemark></Document></kml>"""

    @Test
    fun aLoadedFlightIsFlownAtTheClocksTime() {
        FlightPlanState.importKml(kml)
        assertEquals("Test flight", FlightPlanState.getName())
        // 850 km along the equator at the assumed cruise speed: one hour.
        assertEquals(3600.0, FlightPlanState.getFlightPath()!!.last().heading, 5.0)
        val departure = 1_700_000_000_000L
        FlightPlanState.setDepartureTime(departure)
        TimeUtils.setTime(departure + 1_800_000L, false)
        // Half an hour into the one-hour flight, longitude is half of 7.645, giving 3.8225.
        // Altitude reads 5.0, half the climb in the units the position uses. Vertical speed is
        // 10000 spread over 60 minutes.
        val position = FlightPlanState.getCurrentPosition()!!
        assertEquals(3.8225, position.longitude, 0.01)
        assertEquals(5.0, position.altitude, 0.01)
        assertEquals(850.0, FlightPlanState.getSpeed(), 1.0)
        assertEquals(90.0, FlightPlanState.getBearing(), 1e-6)
        assertEquals(10000.0 / 60, FlightPlanState.getVerticalSpeed(), 0.2)
        // Before departure there is no position.
        TimeUtils.setTime(departure - 60_000L, false)
        assertNull(FlightPlanState.getCurrentPosition())
    }

    @Test
    fun aTimedTrackFixesDepartureAndArrival() {
        FlightPlanState.importKml("""<kml><Placemark><gx:Track><when>2024-05-11T10:00:00Z</when><when>2024-05-11T11:30:00Z</when>
            <gx:coord>8.55 47.45 400</gx:coord><gx:coord>2.55 49.0 100</gx:coord></gx:Track></Placemark></kml>""")
        // 10:00 UTC on that day is 1 715 421 600 000 ms. Arrival 90 minutes later adds 5 400 000
        // ms. Each gx:coord lists longitude, latitude and altitude.
        assertEquals(1_715_421_600_000L, FlightPlanState.getDepartureTime())
        assertEquals(1_715_427_000_000L, FlightPlanState.getArrivalTime())
    }
}
