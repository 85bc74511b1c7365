package util

import kotlin.math.abs

object LocationData {
    /**
     * True for coordinates that name no place: not numbers, out of range, or exactly (0, 0), which
     * the app treats as "no fix" everywhere.
     */
    fun isInvalid(latitude: Double, longitude: Double): Boolean =
        latitude.isNaN() || longitude.isNaN() || abs(latitude) > 90.0 || abs(longitude) > 180.0 ||
            (latitude == 0.0 && longitude == 0.0)
}
