package astro

/**
 * Moon size and Milky Way position helpers.
 */
object AngleUnits {
    /** Mean distance of the moon in thousands of km. */
    private const val MEAN_MOON_DISTANCE = 384.4

    /**
     * How much larger (positive) or smaller (negative) the moon's disc looks at a distance (in
     * thousands of km) than at its mean distance, as a fraction of the disc's area. A close
     * perigee full moon gives about +0.16, an apogee moon about -0.11.
     */
    fun sizeDifference(distance: Double): Double {
        val ratio = MEAN_MOON_DISTANCE / distance
        return ratio * ratio - 1.0
    }

    /**
     * A position of the Milky Way at a time. kind is the ordinal of the event type the position
     * stands for.
     */
    class SeekerItem(
        private val timeMillis: Long,
        private val azimuth: Double,
        private val elevation: Double,
        internal val kind: Int
    ) {
        fun timeMillis(): Long = timeMillis

        fun azimuth(): Double = azimuth

        fun elevation(): Double = elevation
    }
}
