package astro

/**
 * A sky position: azimuth and altitude in degrees. steps and weight carry the sample count and
 * weight of the point a position was computed or interpolated from.
 */
class AltAz(val azimuth: Double, val altitude: Double, val steps: Int, val weight: Double = 0.0)
