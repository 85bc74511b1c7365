package duplicates

import com.planitphoto.photo.entity.Marker
import kotlin.math.abs

/**
 * Tells whether an imported marker is one already stored. Both tests need the two markers within
 * [tolerance] degrees of each other on both axes.
 */
object DuplicateDetector {
    /** About 11 m of latitude. */
    const val tolerance = 1.0E-4

    private fun samePlace(a: Marker, b: Marker): Boolean =
        abs(a.latitude - b.latitude) < tolerance && abs(a.longitude - b.longitude) < tolerance

    private fun nameOf(m: Marker): String = m.name?.trim()?.lowercase() ?: ""

    /** The same marker: same place, same icon and same name (case and blanks aside). */
    fun isDuplicate(a: Marker, b: Marker): Boolean = samePlace(a, b) && a.icon == b.icon && nameOf(a) == nameOf(b)

    /** Another marker of the same named place: same place and the same non-empty name. */
    fun isSimilar(a: Marker, b: Marker): Boolean = samePlace(a, b) && nameOf(a).isNotEmpty() && nameOf(a) == nameOf(b)
}
