package ephemeris

/**
 * The eclipses the eclipse list shows (rows holding the eclipse's index under ResultKeys.indexKey(),
 * its class under valueKey(), 0 solar or 1 lunar, and its date under dateKey()), and the solar and
 * lunar eclipse chosen (-1 for none).
 */
object EclipseState {
    private var results: List<Map<String, Any?>>? = null
    private var solarIndex = -1
    private var lunarIndex = -1

    fun getResults(): List<Map<String, Any?>>? = results

    fun setSolarIndex(index: Int) {
        solarIndex = index
    }

    fun setLunarIndex(index: Int) {
        lunarIndex = index
    }
}
