package astronomy

/**
 * The sun's rise, set and twilight times of one day, in epoch milliseconds; null where the sun
 * does not reach that depression on the day. referenceTime is the time the day was taken from.
 */
class SunTimes(
    private val referenceTime: Long?,
    private val astronomicalDawn: Long?,
    private val nauticalDawn: Long?,
    private val civilDawn: Long?,
    private val sunrise: Long?,
    private val sunset: Long?,
    private val civilDusk: Long?,
    private val nauticalDusk: Long?,
    private val astronomicalDusk: Long?
) {
    fun getReferenceTime(): Long? = referenceTime

    fun getAstronomicalDawn(): Long? = astronomicalDawn

    fun getNauticalDawn(): Long? = nauticalDawn

    fun getCivilDawn(): Long? = civilDawn

    fun getSunrise(): Long? = sunrise

    fun getSunset(): Long? = sunset

    fun getCivilDusk(): Long? = civilDusk

    fun getNauticalDusk(): Long? = nauticalDusk

    fun getAstronomicalDusk(): Long? = astronomicalDusk
}
