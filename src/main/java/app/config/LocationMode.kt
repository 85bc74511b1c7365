package app.config

/** How often a LocationEngine client asks for fixes: at most every interval, on any move. */
enum class LocationMode(val intervalMillis: Long, val minDistanceMeters: Float) {
    NAVIGATION(1000L, 0f)
}
