package elevation

import com.github.amsacode.predict4java.TLE

/**
 * One pass of a satellite over the observer: its element set, when it rises and sets, and the
 * azimuths it rises and sets at, the sweep between them widened on both sides by a margin.
 */
class ElevationAvailability(
    val tle: TLE,
    private val start: Long,
    val end: Long,
    private val fromAzimuth: Double,
    private val toAzimuth: Double,
    private val margin: Double
) {
    /** When the satellite rises, epoch ms. */
    fun time(): Long = start

    fun fromAzimuth(): Double = fromAzimuth

    fun toAzimuth(): Double = toAzimuth

    fun azimuthMargin(): Double = margin
}
