package astro

import kotlin.math.abs
import kotlin.math.floor

/**
 * The eight named moon phases, in the order of a lunation starting at new moon. The order is the
 * order of the moon_phases string array.
 */
enum class MoonPhase(private val center: Double) {
    New(0.0),
    WaxingCrescent(0.125),
    FirstQuarter(0.25),
    WaxingGibbous(0.375),
    Full(0.5),
    WaningGibbous(0.625),
    LastQuarter(0.75),
    WaningCrescent(0.875);

    private val principal: Boolean get() = ordinal % 2 == 0

    companion object {
        /**
         * The phase for a lunation fraction (0 new, 0.5 full). With a negative tolerance every
         * fraction gets the phase whose eighth of the lunation it falls in. Otherwise only the
         * four principal phases are returned, and only within tolerance (as a lunation fraction)
         * of their exact time; anything else gives null.
         */
        fun find(tolerance: Double, phase: Double): MoonPhase? {
            if (phase.isNaN()) return null
            val p = phase - floor(phase)
            if (tolerance < 0) {
                return entries[(floor(p * 8 + 0.5).toInt()) % 8]
            }
            return entries.firstOrNull {
                it.principal && abs(((p - it.center + 1.5) % 1.0) - 0.5) <= tolerance
            }
        }
    }
}
