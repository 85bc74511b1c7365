package app.ephemeris

/**
 * The tide search page's state: the station, the wanted tide and what the search found. Heights
 * are kept in kilometres, as the app keeps heights; the tide tables give metres.
 */
object TideSearchState {
    /** The entry of [result] the clock stands on, -1 for none. */
    var selectedIndex = -1

    /** The wanted tide: NaN any high or low water, Double.MAX_VALUE high, -Double.MAX_VALUE low, else a height. */
    var height = Double.NaN

    /** The lowest and highest tide at the station over the searched span, or ±MAX_VALUE when unknown. */
    var minHeight = Double.MAX_VALUE
        private set
    var maxHeight = -Double.MAX_VALUE
        private set

    var stationId: String? = null
    var station: TideStation? = null
    val predictor: TidePredictor? = TidePredictor()
    var result = TideSearchResult()
        private set

    /**
     * Searches [start] to [end] at the chosen station for the wanted tide: the highs, the lows, both,
     * or each time the tide passes the wanted height. Without a station the result is empty.
     */
    fun update(start: Long, end: Long) {
        val station = station?.takeIf { it.mId == stationId } ?: predictor?.station(stationId)
        this.station = station
        if (station == null) {
            result = TideSearchResult()
            minHeight = Double.MAX_VALUE
            maxHeight = -Double.MAX_VALUE
            return
        }
        val events = TidePredictor.events(station, start, end)
        minHeight = events.minOfOrNull { it.height / 1000 } ?: Double.MAX_VALUE
        maxHeight = events.maxOfOrNull { it.height / 1000 } ?: -Double.MAX_VALUE
        val wanted = height
        result = TideSearchResult(
            when {
                wanted.isNaN() -> events.map { entry(it.time, it.height, it.high) }
                wanted == Double.MAX_VALUE -> events.filter { it.high }.map { entry(it.time, it.height, true) }
                wanted == -Double.MAX_VALUE -> events.filter { !it.high }.map { entry(it.time, it.height, false) }
                else -> TidePredictor.crossings(station, start, end, wanted * 1000).map { entry(it, wanted * 1000, null) }
            }
        )
    }

    private fun entry(time: Long, height: Double, high: Boolean?): Map<String, Any> =
        if (high == null) mapOf("time" to time, "height" to height) else mapOf("time" to time, "height" to height, "high" to high)
}
