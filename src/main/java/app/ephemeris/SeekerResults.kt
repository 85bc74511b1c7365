package app.ephemeris

/**
 * The Milky Way seeker's result: the transits found (maps holding their time under
 * ResultKeys.timeKey()) and the summary list the result pages show.
 */
class SeekerResults {
    private var summary: List<Map<String, Any>?>? = null
    private var transits: List<Map<String, Any>?>? = null

    fun setSummary(summary: List<Map<String, Any>?>?) {
        this.summary = summary
    }

    fun setTransits(transits: List<Map<String, Any>?>?) {
        this.transits = transits
    }

    fun results(): List<Map<String, Any>?>? = summary

    fun transits(): List<Map<String, Any>?>? = transits
}
