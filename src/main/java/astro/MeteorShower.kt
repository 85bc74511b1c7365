package astro

import celestial.CelestialEvent

/**
 * A yearly meteor shower: its radiant (J2000 right ascension and declination in degrees at the
 * peak), its active period and peak as month (1-12) and day, its zenithal hourly rate and its
 * population index r. A period may run over New Year, so its start can lie after its end.
 */
class MeteorShower(
    id: String,
    nameRes: Int,
    private val startMonth: Int,
    private val startDay: Int,
    private val peakMonth: Int,
    private val peakDay: Int,
    private val endMonth: Int,
    private val endDay: Int,
    ra: Double,
    dec: Double,
    private val zhr: Double,
    private val populationIndex: Double
) : CelestialEvent(id, ra, dec, Double.NaN, 0, null, nameRes) {

    fun startMonth(): Int = startMonth

    fun startDay(): Int = startDay

    fun peakMonth(): Int = peakMonth

    fun peakDay(): Int = peakDay

    fun endMonth(): Int = endMonth

    fun endDay(): Int = endDay

    fun zhr(): Double = zhr

    /** The rate that picks the shower's icon: its ZHR. */
    fun rate(): Double = zhr

    fun populationIndex(): Double = populationIndex

    /** Whether month (1-12) and day lie in the active period, ends included. */
    fun isActive(month: Int, day: Int): Boolean {
        val date = month * 100 + day
        val start = startMonth * 100 + startDay
        val end = endMonth * 100 + endDay
        return if (start <= end) date in start..end else date >= start || date <= end
    }
}
