/*
 * Degree-to-radian conversion, delegated to Math.toRadians.
 */
package ephemeris.geo

/**
 * Angle conversions.
 */
object Angles {
    /**
     * JvmStatic lets Java callers write Angles.toRadians without INSTANCE.
     */
    @JvmStatic
    fun toRadians(degrees: Double): Double = Math.toRadians(degrees)
}
