package solar

import celestial.CelestialEvent

/**
 * A planet as a sky target. Its position moves, so ra and dec hold the values it was last
 * computed for.
 */
open class MarkerTool(
    name: String,
    ra: Double,
    dec: Double,
    nameRes: Int = 0
) : CelestialEvent(name, ra, dec, Double.NaN, 0, null, nameRes)
