package app.util

/**
 * Small list helpers.
 */
object CollectionUtils {
    /** The last element, or null for an empty list. */
    fun lastItem(list: List<*>): Any? = list.lastOrNull()
}
