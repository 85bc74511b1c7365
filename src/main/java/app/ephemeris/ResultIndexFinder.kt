/*
 * Finds positions in a list of result maps kept in ascending order of the time stored under
 * ResultKeys.timeKey(), relative to the clock in TimeUtils.calendar(). findCurrentIndex does the
 * lookup: it tries the given index first, then binary-searches for the current time. findIndex
 * keeps only exact hits, and findInsertionIndex turns misses into an insertion point. nextIndex
 * and previousIndex use these when nothing is selected, and otherwise step by one without wrapping
 * past either end.
 */
package app.ephemeris

import astro.ResultKeys
import time.TimeUtils

object ResultIndexFinder {
    @JvmStatic
    fun nextIndex(results: List<Map<String, Any>?>, currentIndex: Int): Int {
        val lastIndex = results.size - 1

        when {
            // No selection yet: start from the entry nearest the current time
            currentIndex == -1 -> {
                val calculated = findInsertionIndex(results, currentIndex)
                // For times 100, 200, 300 and a clock at 250, the insertion point 2 picks the
                // entry at 300. A clock at 200 gives the exact hit 1, and a clock at 350 gives
                // point 3, which is past the end and wraps to 0.
                val adjusted = if (calculated < -1) -(calculated + 2) else calculated
                return if (adjusted > lastIndex) 0 else adjusted
            }

            currentIndex < 0 || currentIndex >= results.size -> return 0

            // At the last index the selection stays where it is.
            currentIndex < results.size - 1 -> return currentIndex + 1
        }

        return currentIndex
    }

    @JvmStatic
    fun previousIndex(results: List<Map<String, Any>?>, currentIndex: Int): Int {
        when {
            // No selection yet: start from the entry before the current time
            currentIndex == -1 -> {
                val calculated = findInsertionIndex(results, currentIndex)
                // For times 100, 200, 300 and a clock at 250, the insertion point 2 becomes 1. A
                // clock at 50 gives point 0, which becomes -1 and wraps to the last entry.
                val adjusted = if (calculated - 1 < -1) -(calculated - -1) else calculated - 1
                return if (adjusted < 0) results.size - 1 else adjusted
            }

            currentIndex < 0 || currentIndex >= results.size -> return results.size - 1

            currentIndex > 0 -> return currentIndex - 1
        }

        return currentIndex
    }

    @JvmStatic
    fun findIndex(rs: List<Map<String, Any>?>?, currentIndex: Int): Int {
        // Look for the entry at the current time
        val foundIndex = findCurrentIndex(rs, currentIndex)

        // If no exact match is found, return -1 to indicate no valid index was found
        return if (foundIndex < 0) -1 else foundIndex
    }

    fun findInsertionIndex(rs: List<Map<String, Any>?>?, currentIndex: Int): Int {
        val foundIndex = findCurrentIndex(rs, currentIndex)
        return if (foundIndex < 0) foundIndex.inv() else foundIndex
    }

    @JvmStatic
    fun binarySearch(get: (Int) -> Long, fromIndex: Int, toIndex: Int, targetValue: Long): Int {
        var left = fromIndex
        var right = toIndex - 1
        while (left <= right) {
            val mid = (left + right) ushr 1
            val midValue = get(mid).toDouble()
            val target = targetValue.toDouble()
            if (midValue == target) {
                return mid
            } else if (midValue < target) {
                left = mid + 1
            } else {
                right = mid - 1
            }
        }
        return left.inv()
    }

    fun findCurrentIndex(rs: List<Map<String, Any>?>?, currentIndex: Int): Int {
        if (rs == null) {
            return -1
        }
        val timeKey = ResultKeys.timeKey()
        fun getTimeAt(index: Int): Long {
            // A null entry or a missing time throws, and the catch below turns that into -1.
            return rs[index]!!.get(timeKey) as Long? ?: throw IllegalArgumentException()
        }
        try {
            if (rs.isNotEmpty() && currentIndex in rs.indices) {
                val timeForCurrent = rs[currentIndex]!!.get(timeKey) as Long?
                if (timeForCurrent != null && TimeUtils.calendar().timeInMillis == timeForCurrent) {
                    return currentIndex
                }
            }
            if (rs.isNotEmpty()) {
                val fromIndex = 0
                val toIndex = rs.size

                val currentTime = TimeUtils.calendar().timeInMillis
                val index = binarySearch({ getTimeAt(it) },
                    fromIndex, toIndex, currentTime)
                return index
            }
        } catch (e: Exception) {
            // Malformed entries are treated as no match
        }

        return -1
    }
}
