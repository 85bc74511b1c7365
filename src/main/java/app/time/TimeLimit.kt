package app.time

import java.util.Calendar
import kotlin.math.abs

/**
 * The free version's time limit: DateFormatter masks the times ("xx:xx") of instants more than two
 * days from now. The app has no purchase state yet, so every user counts as unpaid and the limit
 * is always in force.
 */
object TimeLimit {
    private const val FREE_RANGE_MILLIS = 2 * 24 * 60 * 60 * 1000L

    fun isEnabled(): Boolean = true

    fun isWithinLimit(time: Calendar): Boolean = isWithinLimit(time.timeInMillis)

    fun isWithinLimit(time: Long): Boolean = abs(time - DateRangeChecker.now()) <= FREE_RANGE_MILLIS
}
