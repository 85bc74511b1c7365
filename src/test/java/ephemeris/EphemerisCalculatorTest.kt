package ephemeris

import app.ephemeris.AppPreferences
import app.ephemeris.AppSettings2
import astro.MoonPhase
import astro.TiltCalculator
import celestial.CelestialEvent
import ephemeris.geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZonedDateTime
import java.util.TimeZone

class EphemerisCalculatorTest {
    private fun utc(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    private val london = GeoPoint(51.5074, -0.1278)

    @Test
    fun sunriseSunsetAndNoonSunInLondonAtTheJuneSolstice() {
        // Almanac: 21 June 2024, London, sunrise 04:43 BST and sunset 21:21 BST.
        val times = EphemerisCalculator.sunTimes(london, utc("2024-06-21T12:00:00Z"), TimeZone.getTimeZone("Europe/London"))
        assertEquals(utc("2024-06-21T03:43:00Z").toDouble(), times.getSunrise()!!.toDouble(), 120_000.0)
        assertEquals(utc("2024-06-21T20:21:00Z").toDouble(), times.getSunset()!!.toDouble(), 120_000.0)
        assertTrue(times.getCivilDawn()!! < times.getSunrise()!! && times.getCivilDusk()!! > times.getSunset()!!)
        // At latitude 51.5 the sun never gets 18 degrees down in midsummer.
        assertNull(times.getAstronomicalDusk())

        // At local noon it stands due south, 90 - 51.51 + 23.44 = 61.93 degrees high.
        AppPreferences.update(london, utc("2024-06-21T12:02:00Z"), TimeZone.getTimeZone("Europe/London"))
        assertEquals(180.0, AppPreferences.sunMoonData.sunAzimuth, 1.0)
        assertEquals(61.93, AppPreferences.sunMoonData.sunElevation, 0.1)
        // It rose in the north-east, at azimuth 49.
        assertEquals(49.0, AppSettings2.getRiseSetData().getSunriseAzimuth(), 1.0)
    }

    @Test
    fun moonPhaseAndIlluminationOnKnownDates() {
        // Full moon 25 January 2024 17:54 UT, new moon 11 January 2024 11:57 UT.
        val full = EphemerisCalculator.calculate(london, utc("2024-01-25T17:54:00Z"))
        assertEquals(MoonPhase.Full, full.moonPhase)
        assertTrue(full.moonIllumination > 0.99)
        val new = EphemerisCalculator.calculate(london, utc("2024-01-11T11:57:00Z"))
        assertEquals(MoonPhase.New, new.moonPhase)
        assertTrue(new.moonIllumination < 0.01)

        val flags = EphemerisResult.phaseFlag() or EphemerisResult.distanceFlag()
        val result = TiltCalculator.instance().calculate(51.5, 0.0, utc("2024-01-25T17:54:00Z"), flags)
        assertEquals(0.5, result.phase(), 0.001)
        assertTrue(result.distance() in 356.0..407.0)
        val phases = EphemerisCalculator.moonPhases(utc("2024-01-01T00:00:00Z"), utc("2024-01-31T00:00:00Z"))
        val fullTime = phases.first { it.first == MoonPhase.Full }.second.time.toInstant().toEpochMilli()
        assertEquals(utc("2024-01-25T17:54:00Z").toDouble(), fullTime.toDouble(), 180_000.0)
    }

    @Test
    fun starAltitudeAndAzimuth() {
        // Meeus, Astronomical Algorithms, example 13.b: Washington, 1987 April 10 19:21 UT,
        // ra 347.3193375, dec -6.719892 (of date) give azimuth 68.0337 from south, altitude 15.1249.
        val position = celestial.CelestialPositions.toHorizontal(
            347.3193375, -6.719892, 38.921389, -77.065556, utc("1987-04-10T19:21:00Z"))
        assertEquals(248.0337, position[0], 0.01)
        assertEquals(15.1249, position[1], 0.01)

        // Sirius from the J2000 catalogue position, precessed: it culminates 90 - 51.5 - 16.7 high.
        val sirius = CelestialEvent("Sirius", 101.287155, -16.716116)
        val calculator = TiltCalculator.instance()
        calculator.setTarget(sirius)
        var highest = -90.0
        var t = utc("2024-01-15T18:00:00Z")
        while (t < utc("2024-01-16T06:00:00Z")) {
            highest = maxOf(highest, calculator.calculate(51.5, 0.0, t, EphemerisResult.positionFlag()).altitude())
            t += 60_000
        }
        assertEquals(90.0 - 51.5 - 16.75, highest, 0.1)
    }

    @Test
    fun milkyWayCenterRisesInTheDarkInMarch() {
        val galacticCenter = celestial.CelestialPositions.convertCoordinates(0.0, 0.0)
        assertEquals(266.405, galacticCenter[0], 0.01)
        assertEquals(-28.936, galacticCenter[1], 0.01)

        // Latitude 40, Greenwich, night of 9 to 10 March 2024: the centre rises at 02:24 UT at
        // azimuth acos(sin dec / cos lat) = 129.2 and is still up at dawn.
        val location = GeoPoint(40.0, 0.0)
        val result = EphemerisResult()
        EphemerisCalculator.computeRiseSet(location, utc("2024-03-09T22:00:00Z"),
            utc("2024-03-09T20:00:00Z"), utc("2024-03-10T04:40:00Z"), result)
        assertEquals(utc("2024-03-10T02:24:00Z").toDouble(), result.riseTime()!!.toDouble(), 180_000.0)
        assertEquals(utc("2024-03-10T04:40:00Z"), result.settingTime())
        assertEquals(129.2, result.riseAzimuth()!!, 0.5)
        assertEquals(0.0, result.riseAltitude()!!, 0.1)
        assertEquals(result.settingAltitude()!!, result.peakAltitude()!!, 0.1)
    }

    @Test
    fun equinoxesAndSolsticesAndTheMoonlessNight() {
        // 2024: equinox 20 March 03:06 UT, solstice 20 June 20:51 UT, equinox 22 September
        // 12:44 UT, solstice 21 December 09:21 UT.
        val expected = listOf("2024-03-20T03:06:00Z", "2024-06-20T20:51:00Z", "2024-09-22T12:44:00Z", "2024-12-21T09:21:00Z")
        EphemerisCalculator.seasons(2024).forEachIndexed { i, time ->
            assertEquals(utc(expected[i]).toDouble(), time.toDouble(), 10 * 60_000.0)
        }
        // Near new moon (10 March 2024) the whole astronomical night is moonless; a day after full
        // moon (26 March) the moon rises in the evening twilight and none of it is.
        val location = GeoPoint(40.0, 0.0)
        val night = EphemerisCalculator.nightOf(location, utc("2024-03-09T12:00:00Z"), -18.0)!!
        assertEquals(night.toList(), EphemerisCalculator.moonlessNightOf(location, utc("2024-03-09T12:00:00Z"), -18.0)!!.toList())
        assertNull(EphemerisCalculator.moonlessNightOf(location, utc("2024-03-26T12:00:00Z"), -18.0))
    }
}
