package celestial

import ephemeris.EphemerisResult

/**
 * Calculation flags for a sky body.
 */
object CelestialBody {
    /** Position (azimuth and altitude) with atmospheric refraction. */
    fun defaultFlags(): Int = EphemerisResult.positionFlag() or EphemerisResult.refractionFlag()
}
