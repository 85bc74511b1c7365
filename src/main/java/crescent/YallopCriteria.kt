package crescent

/**
 * Yallop's criterion for the first sighting of the crescent moon (Yallop 1997, NAO Technical
 * Note 69): q = (ARCV - (11.8371 - 6.3226 W + 0.7319 W^2 - 0.1018 W^3)) / 10, with ARCV the
 * airless geocentric altitude difference of moon and sun in degrees and W the topocentric
 * crescent width in arc minutes, taken at the best time (sunset + 4/9 of the moon's lag).
 */
object YallopCriteria {
    /** Mean apparent semi-diameter of the moon in arc minutes. */
    private const val MEAN_SEMI_DIAMETER = 15.54

    /** Width of the crescent in arc minutes for an illuminated fraction (0-1) of the disc. */
    fun toArcMinutes(illumination: Double): Double = 2.0 * MEAN_SEMI_DIAMETER * illumination

    /** q for ARCV (degrees) and crescent width W (arc minutes). */
    internal fun q(arcv: Double, width: Double): Double =
        (arcv - (11.8371 - 6.3226 * width + 0.7319 * width * width - 0.1018 * width * width * width)) / 10.0

    /**
     * Visibility category of q: 0 A (easily visible), 1 B (visible in perfect conditions),
     * 2 C (may need optical aid), 3 D (needs optical aid), 4 E (not visible with a telescope),
     * 5 F (below the Danjon limit).
     */
    fun category(q: Double): Int = when {
        q > 0.216 -> 0
        q > -0.014 -> 1
        q > -0.160 -> 2
        q > -0.232 -> 3
        q > -0.293 -> 4
        else -> 5
    }
}
