package terrain

import ephemeris.geo.GeoPoint

/**
 * An elevation web service: one request gives the heights of a batch of points. The current
 * service is one of these, whichever provider it is.
 */
interface ElevationProvider {
    /**
     * The provider's slot in ElevationCache. Providers that give an id use it as their slot.
     */
    val batchLimit: Int
        get() = id

    val id: Int
        get() = 0

    val maxRetries: Int
        get() = 0

    /**
     * Every failure comes back as a result with an error message rather than as an exception.
     */
    fun fetchElevations(locations: Array<GeoPoint>): ElevationResult
}
