package app.ephemeris

import astro.AngleUnits
import astro.MeteorShower
import celestial.CatalogReader
import com.dorvodor.photographertools.common.PlanItApp
import ephemeris.SunMoonData
import ephemeris.EphemerisCalculator
import ephemeris.geo.GeoPoint
import java.util.Calendar
import java.util.TimeZone

/**
 * The ephemeris catalogue: the meteor showers of raw/meteor_showers, the notable events of a year
 * (principal moon phases, meteor shower peaks, equinoxes and solstices) and the night ranges and
 * ratings the calendar shows. A night is the one that follows the (mean solar) date of the time
 * given; mode picks the darkness limit (0 astronomical, 1 nautical, 2 civil twilight).
 */
object CatalogStore {
    private val showers: List<MeteorShower> by lazy {
        CatalogReader.readMeteorShowers(PlanItApp.getAppContext())
    }

    private var cachedYear: Triple<GeoPoint, Int, List<EphemerisEvent>>? = null

    fun getInstance(): CatalogStore = this

    fun getMeteorShowers(): List<MeteorShower> = showers

    /** The year's events at a location in time order; null without a location. */
    @Synchronized
    fun yearEvents(center: GeoPoint?, year: Int): List<EphemerisEvent>? {
        if (center == null) return null
        cachedYear?.let { if (it.first == center && it.second == year) return it.third }
        val start = utcDate(year, 0, 1)
        val end = utcDate(year + 1, 0, 1)
        val events = ArrayList<EphemerisEvent>()
        val phaseTypes = mapOf(
            astro.MoonPhase.New to EventType.NewMoon,
            astro.MoonPhase.FirstQuarter to EventType.FirstQuarter,
            astro.MoonPhase.Full to EventType.FullMoon,
            astro.MoonPhase.LastQuarter to EventType.LastQuarter
        )
        for ((phase, moment) in EphemerisCalculator.moonPhases(start, end)) {
            events.add(bodyEvent(phaseTypes.getValue(phase), moment.time.toInstant().toEpochMilli(), center, null))
        }
        for (shower in showers) {
            // The peak night is dated by its evening: noon in the location's mean solar time.
            val noon = utcDate(year, shower.peakMonth() - 1, shower.peakDay()) + 12 * HOUR -
                (center.longitude * 240_000).toLong()
            events.add(bodyEvent(EventType.MeteorShower, noon, center, shower))
        }
        val seasonTypes = arrayOf(EventType.MarchEquinox, EventType.JuneSolstice, EventType.SeptemberEquinox, EventType.DecemberSolstice)
        EphemerisCalculator.seasons(year).forEachIndexed { i, time -> events.add(bodyEvent(seasonTypes[i], time, center, null)) }
        events.sortBy { it.time }
        cachedYear = Triple(center.copy(), year, events)
        return events
    }

    /** Start and end of the moonless dark part of the night, null when there is none. */
    fun darkRange(center: GeoPoint, millis: Long, mode: Int): Array<EphemerisEvent>? =
        EphemerisCalculator.moonlessNightOf(center, millis, EphemerisCalculator.darkLimit(mode))?.let {
            arrayOf(bodyEvent(EventType.DarkStart, it[0], center, null), bodyEvent(EventType.DarkEnd, it[1], center, null))
        }

    /** Start and end of the Milky Way centre's time above the horizon in the dark night, null when none. */
    fun milkyWayRange(center: GeoPoint, millis: Long, mode: Int): Array<EphemerisEvent>? =
        EphemerisCalculator.milkyWayNightOf(center, millis, EphemerisCalculator.darkLimit(mode))?.let {
            arrayOf(bodyEvent(EventType.MilkyWayStart, it[0], center, null), bodyEvent(EventType.MilkyWayEnd, it[1], center, null))
        }

    /**
     * 0-3 by the length of the night's moonless dark: 0 up to 10 minutes, 1 under 2 hours, 2
     * under 4 hours, 3 for 4 hours or more.
     */
    fun darkSkyRating(center: GeoPoint, millis: Long): Int {
        val range = EphemerisCalculator.moonlessNightOf(center, millis, EphemerisCalculator.darkLimit(0)) ?: return 0
        val minutes = (range[1] - range[0]) / 60_000.0
        return when {
            minutes >= 240 -> 3
            minutes >= 120 -> 2
            minutes > 10 -> 1
            else -> 0
        }
    }

    /** The moon (and sun) at a time; the moon's phase and illumination barely depend on the place. */
    fun moonInfo(location: GeoPoint?, millis: Long): SunMoonData =
        EphemerisCalculator.calculate(location ?: GeoPoint(0.0, 0.0), millis)

    /**
     * The Milky Way moments of the night around time (the one it falls in, else the coming one),
     * each with the Milky Way centre's position then; empty without a location or a dark night.
     */
    fun query(location: GeoPoint?, time: Long): List<AngleUnits.SeekerItem?>? {
        if (location == null) return emptyList()
        val night = EphemerisCalculator.currentNight(location, time, EphemerisCalculator.darkLimit(0)) ?: return emptyList()
        return EphemerisCalculator.milkyWayEvents(location, night).map { (name, t) ->
            val position = EphemerisCalculator.milkyWayCenterPosition(location, t)
            AngleUnits.SeekerItem(t, position[0], position[1], EventType.valueOf(name).ordinal)
        }
    }

    fun eventTypeOf(item: AngleUnits.SeekerItem): EventType? = EventType.entries.getOrNull(item.kind)

    private fun bodyEvent(type: EventType, time: Long, location: GeoPoint, detail: Any?): BodyEvent = BodyEvent(
        time, type, detail,
        EphemerisCalculator.calculate(location, time),
        EphemerisCalculator.milkyWayCenterPosition(location, time),
        EphemerisCalculator.milkyWayArch(location, time)
    )

    private fun utcDate(year: Int, month: Int, day: Int): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(year, month, day)
    }.timeInMillis

    private const val HOUR = 3_600_000L
}
