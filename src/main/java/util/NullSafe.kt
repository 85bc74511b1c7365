package util

object NullSafe {

    /** first unless it is null, then second (which may be null too). */
    fun <T> firstNonNull(first: T?, second: T?): T? = first ?: second
}
