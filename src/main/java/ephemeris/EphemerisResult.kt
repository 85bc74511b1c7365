package ephemeris

/**
 * The result of one ephemeris calculation. Which values are filled depends on the flags the
 * calculation ran with: position (azimuth, altitude), phase and distance of the moon, rise and
 * set of a target, or a list of transits. Angles are in degrees, distances in thousands of km,
 * times in epoch milliseconds; unset values are NaN or null.
 */
class EphemerisResult {
    internal var azimuth = Double.NaN
    internal var altitude = Double.NaN
    internal var phase = Double.NaN
    internal var distance = Double.NaN

    internal var riseTime: Long? = null
    internal var settingTime: Long? = null
    internal var riseAzimuth: Double? = null
    internal var settingAzimuth: Double? = null
    internal var riseAltitude: Double? = null
    internal var settingAltitude: Double? = null
    internal var peakAltitude: Double? = null

    internal var transits: List<Map<String, Any>?> = emptyList()

    fun azimuth(): Double = azimuth

    fun altitude(): Double = altitude

    /** Moon phase as the fraction of the lunation: 0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter. */
    fun phase(): Double = phase

    /** Moon distance in thousands of km. */
    fun distance(): Double = distance

    fun riseTime(): Long? = riseTime

    fun settingTime(): Long? = settingTime

    fun riseAzimuth(): Double? = riseAzimuth

    fun settingAzimuth(): Double? = settingAzimuth

    fun riseAltitude(): Double? = riseAltitude

    fun settingAltitude(): Double? = settingAltitude

    fun peakAltitude(): Double? = peakAltitude

    fun transits(): List<Map<String, Any>?> = transits

    companion object {
        private const val POSITION = 1
        private const val REFRACTION = 2
        private const val PHASE = 4
        private const val DISTANCE = 8

        fun positionFlag(): Int = POSITION

        fun refractionFlag(): Int = REFRACTION

        fun phaseFlag(): Int = PHASE

        fun distanceFlag(): Int = DISTANCE
    }
}
