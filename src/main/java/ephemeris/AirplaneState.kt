package ephemeris

/**
 * The aircraft the last search found, those the list shows (the search filtered), and the one
 * chosen from it (by its hex code), with whether the map keeps following it.
 */
object AirplaneState {
    /** An aircraft of the search: its ICAO hex code and its position, when it sent one. */
    class Aircraft(val hex: String, val latitude: Double?, val longitude: Double?)

    private var searchResult: List<Aircraft>? = null
    private var filteredResult: List<Aircraft>? = null
    private var selectedHex: String? = null
    private var tracking = false

    fun getSearchResult(): List<Aircraft>? = searchResult

    /** The aircraft of result that the list shows: those with a position. */
    fun filter(result: List<Aircraft>?): List<Aircraft>? = result?.filter { it.latitude != null && it.longitude != null }

    fun setFilteredResult(result: List<Aircraft>?) {
        filteredResult = result
    }

    fun getAircraftList(): List<Aircraft>? = filteredResult

    fun setSelectedHex(hex: String?) {
        selectedHex = hex
    }

    fun setTracking(tracking: Boolean) {
        this.tracking = tracking
    }
}
