package app.ephemeris

import astro.TiltCalculator
import celestial.CelestialEvent
import celestial.CatalogReader
import com.dorvodor.photographertools.common.PlanItApp
import camera.ElevationSamples
import ephemeris.EphemerisResult
import ephemeris.geo.GeoPoint
import org.shredzone.commons.suncalc.SunPosition
import settings.AppSettings
import solar.MarkerTool
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

/**
 * The stars page's state: the chosen star and where it stands, star trail mode or the rule that
 * avoids trails, the night's range (the dark hours the star is up) and the exposure's start and
 * end within it (null: they follow the range). update() recomputes for a place and time.
 */
object StarsState {
    /** The rules that keep stars points, in the order of the avoid_star_trail labels. */
    enum class StarTrailRule { Rule500, NPF, CoC }

    /** A sidereal day in seconds: the sky turns once in it. */
    private const val SIDEREAL_DAY = 86164.0905

    /** The height hint's distance: how high the line of sight is 1 km away. */
    private const val HINT_DISTANCE = 1000.0

    private const val STEP = 5 * 60 * 1000L
    private const val DAY = 24 * 60 * 60 * 1000L

    private var catalog: List<CelestialEvent>? = null
    private var selectedEvent: CelestialEvent? = null
    private var starTrail = false
    private var rule = StarTrailRule.Rule500
    private var startTime: Long? = null
    private var endTime: Long? = null
    private var rangeStart: Long? = null
    private var rangeEnd: Long? = null
    private var time: Long? = null
    private var azimuth = Double.NaN
    private var elevation = Double.NaN
    private var elongation: Double? = null
    private var autoMode = true
    private var bright = true

    /** The loaded star catalogue; null until a star was chosen or the page computed. */
    fun getCatalog(): List<CelestialEvent>? = catalog

    private fun loadCatalog(): List<CelestialEvent> =
        catalog ?: CatalogReader.readStars(PlanItApp.getAppContext()).also { catalog = it }

    /** The catalogue's pole star and its brightest star: the stars chosen without the list. */
    fun defaultEvents(): List<CelestialEvent> {
        val stars = loadCatalog()
        val pole = stars.maxByOrNull { it.dec } ?: return stars
        val brightest = stars.minByOrNull { it.magnitude } ?: pole
        return listOf(pole, brightest)
    }

    /** The chosen star; the pole star until one is chosen. */
    fun selectedEvent(): CelestialEvent? {
        if (selectedEvent == null) selectedEvent = defaultEvents().firstOrNull()
        return selectedEvent
    }

    fun getSelectedEvent(): CelestialEvent? = selectedEvent()

    fun setSelectedEvent(event: CelestialEvent?) {
        selectedEvent = event
    }

    /** Whether the stars are picked automatically (the bright flag then follows the choice). */
    fun isAutoMode(): Boolean = autoMode

    /** Whether the chosen star is one of the bright default stars, which need no labels. */
    fun setBright(bright: Boolean) {
        this.bright = bright
    }

    fun getShowStars(): Boolean = selectedEvent != null

    fun getShowLabels(): Boolean = !bright

    fun isStarTrail(): Boolean = starTrail

    fun setStarTrail(starTrail: Boolean) {
        this.starTrail = starTrail
    }

    fun rule(): StarTrailRule = rule

    fun setRule(rule: StarTrailRule) {
        this.rule = rule
    }

    fun startTime(): Long? = startTime

    fun setStartTime(time: Long?) {
        startTime = time
    }

    fun endTime(): Long? = endTime

    fun setEndTime(time: Long?) {
        endTime = time
    }

    fun rangeStart(): Long? = rangeStart

    fun rangeEnd(): Long? = rangeEnd

    fun hasTimeRange(): Boolean = rangeStart != null && rangeEnd != null

    /** The exposure's start the user set, if any. */
    fun selectedTime(): Long? = startTime

    /** The time of the last update. */
    fun currentTime(): Long? = time

    fun azimuth(): Double = azimuth

    fun elevation(): Double = elevation

    /** How high the line of sight to the star is 1 km away. */
    fun starHeight(): Double = HINT_DISTANCE * tan(Math.toRadians(elevation))

    /** The angle between the horizon and the star's path where it stands. */
    fun starTilt(): Double = TiltCalculator.instance().tilt(elevation, azimuth)

    /** A planet's angle from the sun; null for other targets. */
    fun elongation(): Double? = elongation

    /** The exposure in seconds: from its start (or the range's) to its end (or the range's). */
    fun duration(): Double {
        val start = startTime ?: rangeStart ?: return 0.0
        val end = endTime ?: rangeEnd ?: return 0.0
        return (end - start) / 1000.0
    }

    /** The arc in degrees the stars turn through during the exposure. */
    fun trailLength(): Double = duration() * 360 / SIDEREAL_DAY

    /**
     * The longest exposure in seconds that keeps stars points under a rule, at a focal length in
     * mm: the 500 rule (500 / the 35 mm equivalent focal length), the NPF rule ((35 N + 30 p) / f,
     * p the pixel pitch in µm) or the CoC rule (a star near the celestial equator, or at the chosen
     * star's declination, moves less than the circle of confusion on the sensor).
     */
    fun ruleLimit(rule: StarTrailRule, focalLength: Double = AppSettings.focalLength): Double {
        val width = ElevationSamples.getSensorWidth()
        val height = ElevationSamples.getSensorHeight()
        return when (rule) {
            StarTrailRule.Rule500 -> 500 / (focalLength * hypot(36.0, 24.0) / hypot(width, height))
            StarTrailRule.NPF -> {
                val pitch = ElevationSamples.getAdjustedCircleOfConfusion(ElevationSamples.getSensorSize()) / 2 * 1000
                (35 * AppSettings.aperture + 30 * pitch) / focalLength
            }
            StarTrailRule.CoC -> {
                val dec = selectedEvent?.dec?.takeUnless { it.isNaN() } ?: 0.0
                ElevationSamples.getFrameRate() / (focalLength * 2 * PI / SIDEREAL_DAY * cos(Math.toRadians(dec)))
            }
        }
    }

    /** The current rule's longest exposure at a focal length (the focal length list's rows). */
    fun getDistance(focalLength: Double): Double = ruleLimit(rule, focalLength)

    /**
     * Recomputes for location at calendar's time: the star's azimuth and elevation, a planet's
     * elongation, and the night's range: the longest stretch, in the night that calendar's day
     * begins (before noon: the night before), in which the sky is dark (the sun below -18°, -12° or
     * -6° by the ephemeris mode) and the star is up; null when there is none.
     */
    fun update(location: GeoPoint, calendar: Calendar) {
        val now = calendar.timeInMillis
        time = now
        val event = selectedEvent()
        val calculator = TiltCalculator.instance()
        calculator.setTarget(event)
        val result = calculator.calculate(
            location.latitude, location.longitude, now,
            EphemerisResult.positionFlag() or EphemerisResult.refractionFlag()
        )
        azimuth = result.azimuth()
        elevation = result.altitude()
        elongation = if (event is MarkerTool) {
            val sun = SunPosition.compute().at(location.latitude, location.longitude).on(Date(now)).execute()
            separation(sun.azimuth, sun.altitude, azimuth, elevation)
        } else null

        rangeStart = null
        rangeEnd = null
        if (event == null || event.ra.isNaN()) return
        val noon = calendar.clone() as Calendar
        noon.set(Calendar.HOUR_OF_DAY, 12)
        noon.set(Calendar.MINUTE, 0)
        noon.set(Calendar.SECOND, 0)
        noon.set(Calendar.MILLISECOND, 0)
        var from = noon.timeInMillis
        if (now < from) from -= DAY
        val darkness = when (AppPreferences.ephemerisMode()) { 1 -> -12.0; 2 -> -6.0; else -> -18.0 }
        var runStart: Long? = null
        var t = from
        while (t <= from + DAY) {
            val sun = SunPosition.compute().at(location.latitude, location.longitude).on(Date(t)).execute()
            val good = sun.trueAltitude < darkness &&
                TiltCalculator.targetPosition(event, location.latitude, location.longitude, t)[1] > 0
            if (good && runStart == null) runStart = t
            if ((!good || t + STEP > from + DAY) && runStart != null) {
                val runEnd = if (good) t else t - STEP
                if (rangeStart == null || runEnd - runStart > rangeEnd!! - rangeStart!!) {
                    rangeStart = runStart
                    rangeEnd = runEnd
                }
                runStart = null
            }
            t += STEP
        }
    }

    /** The angle in degrees between two directions given as azimuth and altitude. */
    private fun separation(az1: Double, alt1: Double, az2: Double, alt2: Double): Double {
        val a1 = Math.toRadians(alt1)
        val a2 = Math.toRadians(alt2)
        val c = sin(a1) * sin(a2) + cos(a1) * cos(a2) * cos(Math.toRadians(abs(az1 - az2)))
        return Math.toDegrees(acos(c.coerceIn(-1.0, 1.0)))
    }
}
