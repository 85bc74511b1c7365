package app.time

import purchase.PurchaseState
import java.util.Calendar
import kotlin.math.abs

/**
 * The free version's time limit: DateFormatter masks the times ("xx:xx") of instants more than two
 * days from now. It is in force until the ephemeris is bought.
 */
object TimeLimit {
    private const val FREE_RANGE_MILLIS = 2 * 24 * 60 * 60 * 1000L

    fun isEnabled(): Boolean = PurchaseState.of("ephemeris") != PurchaseState.ephemerisUnlocked()

    fun isWithinLimit(time: Calendar): Boolean = isWithinLimit(time.timeInMillis)

    fun isWithinLimit(time: Long): Boolean = abs(time - DateRangeChecker.now()) <= FREE_RANGE_MILLIS
}
