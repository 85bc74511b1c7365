package astro

/**
 * The moon's apparent size, and the positions the Milky Way seeker lists.
 */
object AngleUnits {
    /** The moon's mean distance, in thousands of kilometres as the ephemeris gives it. */
    private const val MEAN_MOON_DISTANCE = 384.4

    /**
     * How much larger the moon looks at [distance] (thousands of km) than at its mean distance,
     * by its disc's area: 0.16 at a close perigee, -0.13 at a far apogee.
     */
    fun relativeSize(distance: Double): Double {
        val ratio = MEAN_MOON_DISTANCE / distance
        return ratio * ratio - 1
    }

    fun sizeDifference(distance: Double): Double = relativeSize(distance)

    /** Where the Milky Way core stands at a time. */
    class SeekerItem(private val time: Long, private val azimuth: Double, private val elevation: Double) {
        fun timeMillis(): Long = time
        fun azimuth(): Double = azimuth
        fun elevation(): Double = elevation
    }
}
