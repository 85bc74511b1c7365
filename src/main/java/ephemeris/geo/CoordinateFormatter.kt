package ephemeris.geo

import java.util.Locale

/**
 * Coordinates as text.
 */
object CoordinateFormatter {
    /** "latitude, longitude" with [decimals] decimals and "." as the decimal mark. */
    fun format(latitude: Double, longitude: Double, decimals: Int): String =
        String.format(Locale.US, "%.${decimals}f, %.${decimals}f", latitude, longitude)
}
