package app.ephemeris

/**
 * Sun and moon rise and set of one day: times in epoch milliseconds (null when the body does not
 * rise or set that day) and the azimuths there (degrees from north through east, NaN without the
 * time). referenceTime is the time the day was taken from.
 */
class RiseSetData(
    private val referenceTime: Long?,
    private val sunriseTime: Long?,
    private val sunsetTime: Long?,
    private val moonriseTime: Long?,
    private val moonsetTime: Long?,
    private val sunriseAzimuth: Double,
    private val sunsetAzimuth: Double,
    private val moonriseAzimuth: Double,
    private val moonsetAzimuth: Double
) {
    fun getReferenceTime(): Long? = referenceTime

    fun getSunriseTime(): Long? = sunriseTime

    fun getSunsetTime(): Long? = sunsetTime

    fun getMoonriseTime(): Long? = moonriseTime

    fun getMoonsetTime(): Long? = moonsetTime

    fun getSunriseAzimuth(): Double = sunriseAzimuth

    fun getSunsetAzimuth(): Double = sunsetAzimuth

    fun getMoonriseAzimuth(): Double = moonriseAzimuth

    fun getMoonsetAzimuth(): Double = moonsetAzimuth
}
