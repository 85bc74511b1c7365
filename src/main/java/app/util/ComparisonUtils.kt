package app.util

/**
 * Comparisons for comparators.
 */
object ComparisonUtils {
    /** As kotlin.comparisons.compareValues: null sorts first. */
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)
}
