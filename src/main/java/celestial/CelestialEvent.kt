package celestial

/**
 * A sky target: a star or other fixed object with its J2000 right ascension and declination in
 * degrees, or one of the named sun and moon targets below (which have no fixed position, so their
 * coordinates are NaN).
 *
 * nameRes is a string resource id, 0 when the object has no name of its own; designation and
 * hipNumber (0 when unknown) name it otherwise.
 */
open class CelestialEvent(
    private val name: String,
    val ra: Double,
    val dec: Double,
    val magnitude: Double = Double.NaN,
    private val hipNumber: Int = 0,
    private val designation: String? = null,
    private val nameRes: Int = 0
) {
    fun id(): String = name

    fun nameRes(): Int = nameRes

    fun designation(): String? = designation

    fun hipNumber(): Int = hipNumber

    open fun displayName(): String = designation ?: name

    override fun toString(): String = name

    companion object {
        @JvmField val Sunrise = CelestialEvent("Sunrise", Double.NaN, Double.NaN)
        @JvmField val Sunset = CelestialEvent("Sunset", Double.NaN, Double.NaN)
        @JvmField val FullMoon = CelestialEvent("FullMoon", Double.NaN, Double.NaN)
        @JvmField val WaxingGibbousMoon = CelestialEvent("WaxingGibbousMoon", Double.NaN, Double.NaN)
        @JvmField val WaningGibbousMoon = CelestialEvent("WaningGibbousMoon", Double.NaN, Double.NaN)
        @JvmField val FirstQuarterMoon = CelestialEvent("FirstQuarterMoon", Double.NaN, Double.NaN)
        @JvmField val LastQuarterMoon = CelestialEvent("LastQuarterMoon", Double.NaN, Double.NaN)
        @JvmField val WaxingCrescentMoon = CelestialEvent("WaxingCrescentMoon", Double.NaN, Double.NaN)
        @JvmField val WaningCrescentMoon = CelestialEvent("WaningCrescentMoon", Double.NaN, Double.NaN)
    }
}
