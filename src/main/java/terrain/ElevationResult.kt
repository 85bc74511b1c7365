package terrain

/**
 * The heights a lookup gave, one per point in the order asked, or the message of its failure.
 * Profiles and circle samplers are results too.
 */
open class ElevationResult() {
    var elevations: DoubleArray? = null

    /** The failure's message; null when the lookup succeeded. */
    var error: String? = null

    /**
     * The coarsest resolution the service reported for these heights, in km as the app keeps
     * lengths; the setters take the services' metres.
     */
    var resolution: Double? = null
        private set

    var zoomLevel: Int? = null

    /** False when some heights were fetched rather than all read from the caches. */
    var cached = true

    /** How much of a lookup has arrived, while one runs. */
    var fraction: Double? = null

    constructor(elevations: DoubleArray) : this() {
        this.elevations = elevations
    }

    constructor(message: String?, isError: Boolean) : this() {
        if (isError) {
            error = message ?: ""
        }
    }

    constructor(message: String?) : this(message, true)

    fun setResolution(metres: Double) {
        resolution = metres / 1000
    }

    fun addResolution(metres: Double) {
        resolution = Math.max(resolution ?: 0.0, metres / 1000)
    }
}
