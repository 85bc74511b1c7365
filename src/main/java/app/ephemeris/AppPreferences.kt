package app.ephemeris

import astro.MoonPhase
import astronomy.MoonPhaseRecord
import astronomy.SunTimes
import d5.SunMoonData
import ephemeris.EphemerisCalculator
import ephemeris.geo.GeoPoint
import java.util.TimeZone

/**
 * The ephemeris state the pages read: sun and moon at the app's place and time, the day's sun
 * times and crescent windows, and the sun/moon display switches. update() recomputes the values
 * for a new place or time.
 */
object AppPreferences {
    var sunMoonData: SunMoonData = SunMoonData(
        Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, MoonPhase.New, Double.NaN, Double.NaN, Double.NaN
    )
        private set

    var moonPhaseRecord: MoonPhaseRecord? = null
        private set

    private var sunTimes = SunTimes(null, null, null, null, null, null, null, null, null)

    var sunPositionEnabled = true
    var moonPositionEnabled = true
    var showSunMoonTrack = true
    var showSunMoonTrackOnMap = true

    /** Darkness limit of the night queries: 0 astronomical, 1 nautical, 2 civil twilight. */
    var ephemerisMode = 0

    fun ephemerisMode(): Int = ephemerisMode

    fun getSunTimes(): SunTimes = sunTimes

    /**
     * Recomputes the values for location at time, with the day's rise and set times that
     * AppSettings2 holds; days are taken in timeZone.
     */
    fun update(location: GeoPoint, time: Long, timeZone: TimeZone) {
        sunMoonData = EphemerisCalculator.calculate(location, time)
        sunTimes = EphemerisCalculator.sunTimes(location, time, timeZone)
        moonPhaseRecord = EphemerisCalculator.moonPhaseRecord(location, time, timeZone)
        val moon = EphemerisCalculator.moonTimes(location, time, timeZone)
        fun sunAzimuth(t: Long?) = t?.let { EphemerisCalculator.azimuths(location, it)[0] } ?: Double.NaN
        fun moonAzimuth(t: Long?) = t?.let { EphemerisCalculator.azimuths(location, it)[1] } ?: Double.NaN
        AppSettings2.riseSet = RiseSetData(
            time, sunTimes.getSunrise(), sunTimes.getSunset(), moon[0], moon[1],
            sunAzimuth(sunTimes.getSunrise()), sunAzimuth(sunTimes.getSunset()), moonAzimuth(moon[0]), moonAzimuth(moon[1])
        )
    }
}
