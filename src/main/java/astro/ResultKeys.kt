package astro

/**
 * Keys of the result maps that lists, pages and result screens share.
 */
object ResultKeys {
    val timeKey = "time"

    fun timeKey(): String = timeKey

    fun availabilityKey(): String = "availability"

    fun indexKey(): String = "index"

    fun valueKey(): String = "value"

    fun dateKey(): String = "date"

    fun starKey(): String = "star"

    fun nameKey(): String = "name"
}
