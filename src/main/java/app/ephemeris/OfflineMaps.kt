package app.ephemeris

/**
 * The offline map sources the source list offers, three entries per choice (the source and its two
 * parts), the source chosen with its parts, the overlay source over it, and the altitude results
 * (rows holding a satellite pass under ResultKeys.nameKey()).
 */
object OfflineMaps {
    private val mapSources = ArrayList<String>()
    private var selectedSource: String? = null
    private var sourceParts: Array<String>? = null
    private var overlaySource: String? = null
    private var altitudeResults: List<Map<String, Any?>>? = null

    fun getMapSources(): List<String> = mapSources

    fun setSelectedSource(source: String) {
        selectedSource = source
    }

    fun setSourceParts(parts: Array<String>) {
        sourceParts = parts
    }

    fun setOverlaySource(source: String?) {
        overlaySource = source
    }

    fun getAltitudeResults(): List<Map<String, Any?>>? = altitudeResults
}
