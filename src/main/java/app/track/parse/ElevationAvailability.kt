package app.track.parse

/**
 * The marker icon for a GPX waypoint symbol (<sym>, the names GPS units write, such as "Summit" or
 * "Parking Area"). Icon numbers are the marker icons': 0 red, 1xx terrain, 2xx travel, 3xx
 * building, 4xx nature. An unknown or missing symbol gives the red marker.
 */
object ElevationAvailability {
    private val icons = mapOf(
        "summit" to 100, "peak" to 100, "volcano" to 101, "rock" to 102, "beach" to 103,
        "water" to 104, "lake" to 104, "waterfall" to 105, "glacier" to 106, "hot spring" to 107,
        "valley" to 108, "cave" to 110,
        "scenic area" to 200, "overlook" to 200, "parking area" to 202, "trail head" to 203,
        "trailhead" to 203, "trail" to 204, "shopping center" to 205, "restaurant" to 206,
        "fast food" to 206, "cafe" to 207, "gas station" to 208, "drinking water" to 209,
        "lodging" to 210, "hotel" to 210, "campground" to 211, "restroom" to 212, "toilets" to 212,
        "information" to 213, "car" to 214, "airport" to 215, "marina" to 225, "boat ramp" to 225,
        "train" to 226, "train station" to 226,
        "building" to 301, "church" to 302, "museum" to 302, "monument" to 303, "residence" to 304,
        "city (small)" to 305, "village" to 305, "factory" to 306, "bridge" to 307, "tower" to 308,
        "radio beacon" to 308, "lighthouse" to 309, "light" to 309, "crossing" to 311,
        "forest" to 400, "park" to 400, "tree" to 401, "flower" to 403, "farm" to 404,
        "bird" to 405, "animal tracks" to 407, "fishing area" to 409, "fishing hot spot facility" to 409,
    )

    fun fromSymbol(symbol: String?): Int = icons[symbol?.trim()?.lowercase()] ?: 0
}
