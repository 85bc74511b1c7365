package app.ephemeris

import celestial.CelestialEvent

/**
 * An ephemeris event: its type, its time (epoch milliseconds, null when it has none) and the sky
 * object it concerns, if any (a meteor shower, a planet).
 */
open class EphemerisEvent(val time: Long?, val type: EventType, val detail: Any? = null) {
    fun time(): Long? = time

    fun type(): EventType = type

    fun body(): CelestialEvent? = detail as? CelestialEvent
}
