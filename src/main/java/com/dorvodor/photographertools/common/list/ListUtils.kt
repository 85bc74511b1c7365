package com.dorvodor.photographertools.common.list

import astro.ResultKeys

/**
 * Helpers of the result lists.
 */
object ListUtils {
    /**
     * The rows a result list shows for a list of transits: each row holds its transit's position
     * (ResultKeys.indexKey()) and time (ResultKeys.timeKey()), row i for transit i.
     */
    fun summarize(transits: List<Map<String, Any>?>?): List<Map<String, Any>?> =
        transits?.mapIndexed { index, transit ->
            val row = HashMap<String, Any>()
            row[ResultKeys.indexKey()] = index
            transit?.get(ResultKeys.timeKey())?.let { row[ResultKeys.timeKey()] = it }
            row
        } ?: emptyList()
}
