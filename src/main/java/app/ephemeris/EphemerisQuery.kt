package app.ephemeris

import ephemeris.EphemerisCalculator
import ephemeris.geo.GeoPoint

/**
 * Night queries for the sky cache.
 */
object EphemerisQuery {
    /**
     * Start (dusk) and end (dawn) of the night around time at latLng: the one it falls in, else
     * the coming one, with mode's darkness limit (0 astronomical, 1 nautical, 2 civil twilight);
     * null when the sun does not get that low.
     */
    fun findRiseSet(latLng: GeoPoint, time: Long, mode: Int): Array<EphemerisEvent>? =
        EphemerisCalculator.currentNight(latLng, time, EphemerisCalculator.darkLimit(mode))?.let {
            arrayOf(EphemerisEvent(it[0], EventType.AstronomicalSet), EphemerisEvent(it[1], EventType.AstronomicalRise))
        }
}
