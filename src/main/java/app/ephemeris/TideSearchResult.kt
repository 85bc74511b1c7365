package app.ephemeris

/**
 * The tide events a search found, in time order: for the result list ([results]) and for paging
 * ([tides]), the same entries until the result list sets its rows (ListUtils.summarize of the tides). Each is a map holding its time (epoch ms) under "time", the key
 * ResultKeys.timeKey() names, with its height in metres under "height" and "high" for high water
 * (true), low water (false) or, for a crossing of the wanted height, null.
 */
class TideSearchResult(val tides: List<Map<String, Any>?>? = null) {
    var results: List<Map<String, Any>?>? = tides
}
