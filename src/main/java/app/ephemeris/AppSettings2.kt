package app.ephemeris

/**
 * The sun and moon rise and set page's data; AppPreferences.update() keeps it current.
 */
object AppSettings2 {
    internal var riseSet = RiseSetData(null, null, null, null, null, Double.NaN, Double.NaN, Double.NaN, Double.NaN)

    fun getRiseSetData(): RiseSetData = riseSet
}
