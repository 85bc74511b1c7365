package maps

/**
 * Where the offline elevation tiles may answer when the app restricts them to a region
 * (MainActivity.restrictToRegion).
 */
object ElevationUtils {
    val Instance: ElevationUtils
        get() = this

    /**
     * Whether (lat, lng) lies in an urban area. The app carries no urban-area data, so no point
     * counts as urban.
     */
    fun isUrban(lat: Double, lng: Double): Boolean = false
}
