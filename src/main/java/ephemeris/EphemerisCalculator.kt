package ephemeris

import astro.MoonPhase
import astro.ResultKeys
import astro.TiltCalculator
import astronomy.MoonPhaseRecord
import astronomy.SunTimes
import celestial.CelestialEvent
import celestial.CelestialPositions
import crescent.YallopCriteria
import ephemeris.geo.GeoPoint
import org.shredzone.commons.suncalc.MoonIllumination
import org.shredzone.commons.suncalc.MoonPosition
import org.shredzone.commons.suncalc.MoonTimes
import org.shredzone.commons.suncalc.SunPosition
import org.shredzone.commons.suncalc.SunTimes.Twilight
import java.time.Instant
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Sun, moon and Milky Way calculations for a place and a time. Sun and moon come from
 * commons-suncalc; the Milky Way centre is the galactic centre (galactic longitude and latitude
 * 0) through the fixed-star formulas of CelestialPositions. Angles are in degrees, azimuths from
 * north through east, times in epoch milliseconds.
 */
object EphemerisCalculator {
    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR
    private const val SIDEREAL_DAY = 86_164_091L
    private const val EARTH_RADIUS_KM = 6378.137

    /** The Milky Way centre as a sky target. */
    internal val milkyWayCenter: CelestialEvent by lazy {
        val coordinates = CelestialPositions.convertCoordinates(0.0, 0.0)
        CelestialEvent("MilkyWayCenter", coordinates[0], coordinates[1])
    }

    /** Sun and moon positions, the moon's illumination, phase, limb and distance, and Yallop's q. */
    fun calculate(location: GeoPoint, time: Long): SunMoonData {
        val date = Date(time)
        val lat = location.latitude
        val lng = location.longitude
        val sun = SunPosition.compute().at(lat, lng).on(date).execute()
        val moon = MoonPosition.compute().at(lat, lng).on(date).execute()
        val illumination = MoonIllumination.compute().at(lat, lng).on(date).execute()
        // Yallop's ARCV is airless and geocentric: the moon's parallax is added back to its
        // topocentric altitude. His W is topocentric, in arc minutes.
        val parallax = Math.toDegrees(asin(EARTH_RADIUS_KM / moon.distance))
        val geocentricMoon = moon.trueAltitude + parallax * cos(Math.toRadians(moon.trueAltitude))
        val q = YallopCriteria.q(geocentricMoon - sun.trueAltitude, illumination.crescentWidth * 60.0)
        return SunMoonData(
            sun.azimuth, sun.altitude,
            moon.azimuth, moon.altitude,
            illumination.fraction,
            MoonPhase.find(-1.0, lunation(time))!!,
            CelestialPositions.normalize(illumination.angle - moon.parallacticAngle),
            moon.distance / 1000.0,
            q
        )
    }

    /**
     * Within [start, end] (typically a dark night), the longest span in which the Milky Way centre
     * is above the horizon: its begin and end with the centre's azimuth and altitude there, and
     * the highest altitude in between. Without such a span, or without start or end, result keeps
     * its empty values.
     */
    fun computeRiseSet(latLng: GeoPoint, time: Long, start: Long?, end: Long?, result: EphemerisResult) {
        if (start == null || end == null || end <= start) return
        val span = longestSpan(start, end) { milkyWayCenterAltitude(latLng, it) } ?: return
        val rise = milkyWayCenterPosition(latLng, span.first)
        val set = milkyWayCenterPosition(latLng, span.second)
        result.riseTime = span.first
        result.settingTime = span.second
        result.riseAzimuth = rise[0]
        result.riseAltitude = rise[1]
        result.settingAzimuth = set[0]
        result.settingAltitude = set[1]
        var peak = maxOf(rise[1], set[1])
        var t = span.first
        while (t < span.second) {
            peak = maxOf(peak, milkyWayCenterAltitude(latLng, t))
            t += 5 * MINUTE
        }
        result.peakAltitude = peak
    }

    /**
     * The times between start and end at which the Milky Way centre stands where it stands at
     * time (same azimuth and altitude: one sidereal day apart) while the sky is dark for mode (see
     * darkLimit), at most one per day and no more than days + 1 of them. Each transit is a map with
     * the time under ResultKeys.timeKey(). A fixed target needs no range-bearing mapper.
     */
    fun searchTransits(
        latitude: Double, longitude: Double, time: Long, start: Long, end: Long, mode: Int, days: Int,
        offset: Int, mapper: ((GeoPoint, Long, Int) -> Any?)?
    ): EphemerisResult {
        val location = GeoPoint.create(latitude, longitude)
        val limit = darkLimit(mode)
        val transits = ArrayList<Map<String, Any>?>()
        var k = Math.ceil((start - time).toDouble() / SIDEREAL_DAY).toLong() + offset
        var t = time + k * SIDEREAL_DAY
        while (t <= end && transits.size <= days) {
            if (sunAltitude(location, t) < limit) {
                transits.add(hashMapOf(ResultKeys.timeKey() to t))
            }
            k++
            t = time + k * SIDEREAL_DAY
        }
        val result = EphemerisResult()
        result.transits = transits
        return result
    }

    /**
     * The fraction of the lunation at time: 0 at new moon, 0.25 first quarter, 0.5 full moon,
     * 0.75 last quarter, in proportion to the time between the principal phases around it.
     */
    internal fun lunation(time: Long): Double {
        // Principal phases are at most 8 days apart, so the next one of each kind after 9 days
        // before time gives one before time and one after it.
        val phases = org.shredzone.commons.suncalc.MoonPhase.Phase.values()
        val events = (0..3).map { quarter ->
            val phase = org.shredzone.commons.suncalc.MoonPhase.compute().phase(phases[quarter * 2])
                .on(Date(time - 9 * DAY)).execute().time.millis()!!
            quarter to phase
        }
        val previous = events.filter { it.second <= time }.maxBy { it.second }
        val next = events.filter { it.second > time }.minBy { it.second }
        return 0.25 * (previous.first + (time - previous.second).toDouble() / (next.second - previous.second))
    }

    /** The sun's depression limit of darkness for a mode: 0 astronomical, 1 nautical, 2 civil. */
    internal fun darkLimit(mode: Int): Double = when (mode) {
        1 -> -12.0
        2 -> -6.0
        else -> -18.0
    }

    /** True altitude of the sun. */
    internal fun sunAltitude(location: GeoPoint, time: Long): Double =
        SunPosition.compute().at(location.latitude, location.longitude).on(Date(time)).execute().trueAltitude

    /** Azimuths of the sun and the moon at a time, as [sun, moon]. */
    internal fun azimuths(location: GeoPoint, time: Long): DoubleArray = doubleArrayOf(
        SunPosition.compute().at(location.latitude, location.longitude).on(Date(time)).execute().azimuth,
        MoonPosition.compute().at(location.latitude, location.longitude).on(Date(time)).execute().azimuth
    )

    /** Refracted altitude of the moon's centre. */
    internal fun moonAltitude(location: GeoPoint, time: Long): Double =
        MoonPosition.compute().at(location.latitude, location.longitude).on(Date(time)).execute().altitude

    /** Azimuth and true altitude of the Milky Way centre. */
    internal fun milkyWayCenterPosition(location: GeoPoint, time: Long): DoubleArray =
        TiltCalculator.targetPosition(milkyWayCenter, location.latitude, location.longitude, time)

    internal fun milkyWayCenterAltitude(location: GeoPoint, time: Long): Double =
        milkyWayCenterPosition(location, time)[1]

    /** Start of the mean solar day (at the location's longitude) that time falls in. */
    internal fun solarDayStart(location: GeoPoint, time: Long): Long {
        val offset = (location.longitude * 240_000).toLong()
        return floor((time + offset).toDouble() / DAY).toLong() * DAY - offset
    }

    /**
     * The night, as [start, end] of the sun below limit, between the local solar noons around
     * midnight at the end of the solar day of time; the whole noon-to-noon span when the sun stays
     * below, null when it never gets below.
     */
    internal fun nightOf(location: GeoPoint, time: Long, limit: Double): LongArray? {
        val noon = solarDayStart(location, time) + 12 * HOUR
        return longestSpan(noon, noon + DAY) { limit - sunAltitude(location, it) }
            ?.let { longArrayOf(it.first, it.second) }
    }

    /** The night around time: the one it falls in, else the coming one. */
    internal fun currentNight(location: GeoPoint, time: Long, limit: Double): LongArray? {
        val night = nightOf(location, time - DAY, limit)
        return if (night != null && night[1] > time) night else nightOf(location, time, limit)
    }

    /** The longest span of a night (see nightOf) in which the moon is below the horizon too. */
    internal fun moonlessNightOf(location: GeoPoint, time: Long, limit: Double): LongArray? {
        val night = nightOf(location, time, limit) ?: return null
        return longestSpan(night[0], night[1]) { -moonAltitude(location, it) }
            ?.let { longArrayOf(it.first, it.second) }
    }

    /** The longest span of the Milky Way centre above the horizon within a night (see nightOf). */
    internal fun milkyWayNightOf(location: GeoPoint, time: Long, limit: Double): LongArray? {
        val night = nightOf(location, time, limit) ?: return null
        return longestSpan(night[0], night[1]) { milkyWayCenterAltitude(location, it) }
            ?.let { longArrayOf(it.first, it.second) }
    }

    /** The north galactic pole as a sky target. */
    private val galacticPole = CelestialEvent("GalacticPole", 192.85948, 27.12825)

    /**
     * The top of the Milky Way's arch (the highest point of the galactic plane) as [azimuth,
     * altitude, 1 when it lies on the galactic centre's side (the summer Milky Way) else 0].
     */
    internal fun milkyWayArch(location: GeoPoint, time: Long): DoubleArray {
        val pole = unitVector(TiltCalculator.targetPosition(galacticPole, location.latitude, location.longitude, time))
        val center = unitVector(milkyWayCenterPosition(location, time))
        // The zenith minus its component along the pole: the plane's direction closest to it.
        val apex = doubleArrayOf(-pole[2] * pole[0], -pole[2] * pole[1], 1.0 - pole[2] * pole[2])
        val length = Math.sqrt(apex[0] * apex[0] + apex[1] * apex[1] + apex[2] * apex[2])
        if (length < 1e-9) return doubleArrayOf(0.0, 0.0, 1.0)
        val summer = apex[0] * center[0] + apex[1] * center[1] + apex[2] * center[2] > 0
        return doubleArrayOf(
            CelestialPositions.normalize(Math.toDegrees(Math.atan2(apex[1], apex[0]))),
            Math.toDegrees(asin(apex[2] / length)),
            if (summer) 1.0 else 0.0
        )
    }

    /**
     * The Milky Way moments of a night (see nightOf), in time order, named like the event types:
     * the centre's rise and set, the arch's top passing 10 to 50 degrees (MilkyWayArchAt..) and 60
     * to 80 (MilkyWayAt..), the band standing vertical (the galactic pole on the horizon), each
     * with a Winter prefix when the top lies on the side away from the centre.
     */
    internal fun milkyWayEvents(location: GeoPoint, night: LongArray): List<Pair<String, Long>> {
        val events = ArrayList<Pair<String, Long>>()
        for (t in crossings(night[0], night[1]) { milkyWayCenterAltitude(location, it) }) {
            val rising = milkyWayCenterAltitude(location, t + MINUTE) > 0
            events.add((if (rising) "MilkyWayCenterRise" else "MilkyWayCenterSet") to t)
        }
        for (height in 10..80 step 10) {
            for (t in crossings(night[0], night[1]) { milkyWayArch(location, it)[1] - height }) {
                val winter = if (milkyWayArch(location, t)[2] > 0) "" else "Winter"
                events.add((winter + if (height <= 50) "MilkyWayArchAt$height" else "MilkyWayAt$height") to t)
            }
        }
        for (t in crossings(night[0], night[1]) {
            TiltCalculator.targetPosition(galacticPole, location.latitude, location.longitude, it)[1]
        }) {
            events.add((if (milkyWayCenterAltitude(location, t) > 0) "MilkyWayVertical" else "WinterMilkyWayVertical") to t)
        }
        return events.sortedBy { it.second }
    }

    private fun unitVector(position: DoubleArray): DoubleArray {
        val a = Math.toRadians(position[0])
        val h = Math.toRadians(position[1])
        return doubleArrayOf(cos(h) * cos(a), cos(h) * sin(a), sin(h))
    }

    /** Rise, set and twilight times of the sun on the day of time in timeZone. */
    fun sunTimes(location: GeoPoint, time: Long, timeZone: TimeZone): SunTimes {
        val day = dayStart(time, timeZone)
        fun times(twilight: Twilight): org.shredzone.commons.suncalc.SunTimes =
            org.shredzone.commons.suncalc.SunTimes.compute().at(location.latitude, location.longitude)
                .on(day).twilight(twilight).oneDay().execute()
        val horizon = times(Twilight.VISUAL)
        val civil = times(Twilight.CIVIL)
        val nautical = times(Twilight.NAUTICAL)
        val astronomical = times(Twilight.ASTRONOMICAL)
        return SunTimes(
            time,
            astronomical.rise.millis(), nautical.rise.millis(), civil.rise.millis(), horizon.rise.millis(),
            horizon.set.millis(), civil.set.millis(), nautical.set.millis(), astronomical.set.millis()
        )
    }

    /** Moonrise and moonset on the day of time in timeZone, as [rise, set], null where there is none. */
    fun moonTimes(location: GeoPoint, time: Long, timeZone: TimeZone): Array<Long?> {
        val times = MoonTimes.compute().at(location.latitude, location.longitude).on(dayStart(time, timeZone)).oneDay().execute()
        return arrayOf(times.rise.millis(), times.set.millis())
    }

    private fun dayStart(time: Long, timeZone: TimeZone): ZonedDateTime =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), timeZone.toZoneId()).toLocalDate().atStartOfDay(timeZone.toZoneId())

    /**
     * The day's sunset with the first moonset after it, and its sunrise with the last moonrise
     * before it, on the day of time in timeZone: the evening and morning windows of a crescent.
     */
    fun moonPhaseRecord(location: GeoPoint, time: Long, timeZone: TimeZone): MoonPhaseRecord {
        val sun = sunTimes(location, time, timeZone)
        val sunset = sun.getSunset()
        val sunrise = sun.getSunrise()
        val moonset = sunset?.let {
            MoonTimes.compute().at(location.latitude, location.longitude).on(Date(it)).oneDay().execute().set.millis()
        }
        val moonrise = sunrise?.let {
            MoonTimes.compute().at(location.latitude, location.longitude).on(Date(it)).reverse().oneDay()
                .execute().rise.millis()
        }
        return MoonPhaseRecord(sunset, moonset, sunrise, moonrise, location.copy())
    }

    /** Times of the principal moon phases from start to end, in time order. */
    internal fun moonPhases(start: Long, end: Long): List<Pair<MoonPhase, org.shredzone.commons.suncalc.MoonPhase>> {
        val phases = listOf(
            MoonPhase.New to org.shredzone.commons.suncalc.MoonPhase.Phase.NEW_MOON,
            MoonPhase.FirstQuarter to org.shredzone.commons.suncalc.MoonPhase.Phase.FIRST_QUARTER,
            MoonPhase.Full to org.shredzone.commons.suncalc.MoonPhase.Phase.FULL_MOON,
            MoonPhase.LastQuarter to org.shredzone.commons.suncalc.MoonPhase.Phase.LAST_QUARTER
        )
        val found = ArrayList<Pair<MoonPhase, org.shredzone.commons.suncalc.MoonPhase>>()
        for ((phase, libraryPhase) in phases) {
            var from = start
            while (true) {
                val next = org.shredzone.commons.suncalc.MoonPhase.compute().phase(libraryPhase).on(Date(from)).execute()
                val t = next.time.millis()!!
                if (t > end) break
                found.add(phase to next)
                from = t + DAY
            }
        }
        return found.sortedBy { it.second.time.millis() }
    }

    /**
     * March equinox, June solstice, September equinox and December solstice of a year: the times
     * the sun's apparent ecliptic longitude is 0, 90, 180 and 270 (low-precision solar theory,
     * good to a few minutes).
     */
    internal fun seasons(year: Int): LongArray {
        val seasons = LongArray(4)
        for (i in 0..3) {
            // Mean dates: March 20, June 21, September 22, December 21.
            val guess = java.util.GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(year, 2 + 3 * i, if (i == 0) 20 else if (i == 3) 21 else 21 + i / 2)
            }.timeInMillis
            var low = guess - 5 * DAY
            var high = guess + 5 * DAY
            val target = 90.0 * i
            fun offset(t: Long) = ((sunLongitude(t) - target + 540.0) % 360.0) - 180.0
            while (high - low > 1000) {
                val mid = (low + high) / 2
                if (offset(mid) < 0) low = mid else high = mid
            }
            seasons[i] = low
        }
        return seasons
    }

    /** The sun's apparent ecliptic longitude (Meeus chapter 25, low accuracy). */
    private fun sunLongitude(time: Long): Double {
        val t = (CelestialPositions.julianDay(time) - 2451545.0) / 36525.0
        val l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t
        val m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) +
            (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m)
        val omega = Math.toRadians(125.04 - 1934.136 * t)
        return CelestialPositions.normalize(l0 + c - 0.00569 - 0.00478 * sin(omega))
    }

    /**
     * The longest span within [start, end] in which f is positive, with its ends found to the
     * second; null when f is nowhere positive at the 5-minute samples.
     */
    internal fun longestSpan(start: Long, end: Long, f: (Long) -> Double): Pair<Long, Long>? {
        val step = 5 * MINUTE
        var best: Pair<Long, Long>? = null
        var spanStart: Long? = null
        var previous = start
        var previousValue = f(start)
        if (previousValue > 0) spanStart = start
        var t = start
        while (t < end) {
            t = minOf(t + step, end)
            val value = f(t)
            if (previousValue <= 0 && value > 0) {
                spanStart = crossing(previous, t, f)
            } else if (previousValue > 0 && value <= 0 && spanStart != null) {
                val spanEnd = crossing(previous, t, f)
                if (best == null || spanEnd - spanStart > best.second - best.first) best = spanStart to spanEnd
                spanStart = null
            }
            previous = t
            previousValue = value
        }
        if (spanStart != null && (best == null || end - spanStart > best.second - best.first)) best = spanStart to end
        return best
    }

    /** Every time within [start, end] at which f changes sign, to the second. */
    internal fun crossings(start: Long, end: Long, f: (Long) -> Double): List<Long> {
        val found = ArrayList<Long>()
        var previous = start
        var previousValue = f(start)
        var t = start
        while (t < end) {
            t = minOf(t + 5 * MINUTE, end)
            val value = f(t)
            if ((previousValue > 0) != (value > 0)) found.add(crossing(previous, t, f))
            previous = t
            previousValue = value
        }
        return found
    }

    /** The time between a and b where f changes sign, to the second. */
    private fun crossing(a: Long, b: Long, f: (Long) -> Double): Long {
        var low = a
        var high = b
        val lowPositive = f(a) > 0
        while (high - low > 1000) {
            val mid = (low + high) / 2
            if ((f(mid) > 0) == lowPositive) low = mid else high = mid
        }
        return (low + high) / 2
    }

    private fun ZonedDateTime?.millis(): Long? = this?.toInstant()?.toEpochMilli()
}
