package app.ephemeris

import android.preference.PreferenceManager
import astro.AltAz
import astro.MoonPhase
import astronomy.MoonPhaseRecord
import astronomy.SunTimes
import com.dorvodor.photographertools.common.PlanItApp
import constants.GeoConstants
import ephemeris.SunMoonData
import ephemeris.EphemerisCalculator
import ephemeris.geo.GeoPoint
import java.util.TimeZone

/**
 * The ephemeris state the pages read: sun and moon at the app's place and time, the day's sun
 * times and crescent windows, and the sun/moon display switches. update() recomputes the values
 * for a new place or time. Also the ephemeris and elevation preferences (default preferences),
 * and the rise and set page's data (AppSettings2 is this object under its other name).
 */
object AppPreferences {
    var sunMoonData: SunMoonData = SunMoonData(
        Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, MoonPhase.New, Double.NaN, Double.NaN, Double.NaN
    )
        private set

    var moonPhaseRecord: MoonPhaseRecord? = null
        private set

    /** The day's sun and moon positions every ten minutes from the solar day's start, which the overlay draws as their tracks. */
    var dayTrack: List<SunMoonData> = emptyList()
        private set

    private var sunTimes = SunTimes(null, null, null, null, null, null, null, null, null)

    private var riseSet = RiseSetData(null, null, null, null, null, Double.NaN, Double.NaN, Double.NaN, Double.NaN)

    var sunPositionEnabled = true
    var moonPositionEnabled = true
    var showSunMoonTrack = true
    var showSunMoonTrackOnMap = true

    /** The ephemeris page shown: the modes that depend on it (exposure, star trails) read it. */
    var simulateMode = CloudFilter.Position

    fun simulateMode(): CloudFilter = simulateMode

    /** Whether the sun's place in the sky is known (update has run). */
    fun hasSunPosition(): Boolean = !sunMoonData.sunElevation.isNaN()

    /** The sun's azimuth and altitude, in degrees. */
    fun sunPosition(): AltAz = AltAz(sunMoonData.sunAzimuth, sunMoonData.sunElevation, 0)

    /** Whether the clock plays through time; it has no playback in this build. */
    fun isPlaying(): Boolean = false

    /** Whether the tide layer is shown. */
    var tideEnabled = false

    /** Darkness limit of the night queries: 0 astronomical, 1 nautical, 2 civil twilight. */
    var ephemerisMode = 0

    fun ephemerisMode(): Int = ephemerisMode

    /** Ephemeris while the main screen shows the ephemeris panel, else Map. */
    fun getMapMode(): MapMode =
        if (com.dorvodor.photographertools.common.MainActivity.liveInstance()?.ephemerisFragment?.isShown() == true) MapMode.Ephemeris else MapMode.Map

    /** The switches back at their defaults, as a new plan asks: sun and moon with their tracks, no tide layer, astronomical darkness. */
    fun resetEphemerisSettings() {
        sunPositionEnabled = true
        moonPositionEnabled = true
        showSunMoonTrack = true
        showSunMoonTrackOnMap = true
        tideEnabled = false
        ephemerisMode = 0
    }

    fun getSunTimes(): SunTimes = sunTimes

    fun getRiseSetData(): RiseSetData = riseSet

    private fun number(key: String, default: Double): Double {
        val value = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext()).all[key]
        return (value as? Number)?.toDouble() ?: (value as? String)?.toDoubleOrNull() ?: default
    }

    /** The camera's height over the ground in km, which the sight lines start from. */
    fun getObserverHeight(): Double = GeoConstants.getDefaultHeight()

    fun heightOffset(): Double = getObserverHeight()

    fun getTimeOffset(): Double = getObserverHeight()

    fun getAltitudeOffset(): Double = getObserverHeight()

    /**
     * How far the elevation profiles and sight lines reach, in metres: setting "maxDistance" in
     * km, 50 by default. All profiles use the same reach.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getMaxDistance(fullProfile: Boolean): Int = (number("maxDistance", 50.0) * 1000).toInt()

    fun getMaxDistanceMeters(fullProfile: Boolean): Int = getMaxDistance(fullProfile)

    /** The half side, in metres, of the area whose heights matter around a place: the profile reach. */
    fun getResolution(fullProfile: Boolean): Double = getMaxDistance(fullProfile).toDouble()

    /** The light-pollution and weather overlays' transparency, as 0-1: the settings' "darkSkyLayerTransparency" (0-3 for 0-75%, 50% by default). */
    fun getOverlayOpacity(): Double = number("darkSkyLayerTransparency", 2.0) / 4

    /** The compression quality (0-100) of re-encoded map tiles: setting "tileQuality", 100 by default. */
    fun getTileQuality(): Int = number("tileQuality", 100.0).toInt()

    fun imageQuality(): Int = getTileQuality()

    /**
     * Recomputes the values for location at time, with the day's rise and set times that
     * getRiseSetData holds; days are taken in timeZone.
     */
    fun update(location: GeoPoint, time: Long, timeZone: TimeZone) {
        sunMoonData = EphemerisCalculator.calculate(location, time)
        val dayStart = EphemerisCalculator.solarDayStart(location, time)
        dayTrack = (0..144).map { EphemerisCalculator.calculate(location, dayStart + it * 600_000L) }
        sunTimes = EphemerisCalculator.sunTimes(location, time, timeZone)
        moonPhaseRecord = EphemerisCalculator.moonPhaseRecord(location, time, timeZone)
        val moon = EphemerisCalculator.moonTimes(location, time, timeZone)
        fun sunAzimuth(t: Long?) = t?.let { EphemerisCalculator.azimuths(location, it)[0] } ?: Double.NaN
        fun moonAzimuth(t: Long?) = t?.let { EphemerisCalculator.azimuths(location, it)[1] } ?: Double.NaN
        riseSet = RiseSetData(
            time, sunTimes.getSunrise(), sunTimes.getSunset(), moon[0], moon[1],
            sunAzimuth(sunTimes.getSunrise()), sunAzimuth(sunTimes.getSunset()), moonAzimuth(moon[0]), moonAzimuth(moon[1])
        )
    }
}
