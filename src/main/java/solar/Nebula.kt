package solar

import celestial.CelestialEvent

/**
 * A deep-sky object (nebula, cluster or galaxy) as a sky target.
 */
open class Nebula(
    name: String,
    ra: Double,
    dec: Double,
    magnitude: Double = Double.NaN,
    nameRes: Int = 0
) : CelestialEvent(name, ra, dec, magnitude, 0, name, nameRes)
