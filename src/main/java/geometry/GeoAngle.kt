package geometry

/**
 * An angle, kept in radians.
 */
class GeoAngle private constructor(val radians: Double) {
    companion object {
        fun fromRadians(radians: Double): GeoAngle = GeoAngle(radians)
    }
}
