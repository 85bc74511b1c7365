package ephemeris.geo

/**
 * One step of an elevation profile along a ray: the altitude angle of the ground there and how
 * it shows from the ray's start.
 */
class ProfilePoint {
    /** In rising order: a merge keeps the highest. */
    enum class PointVisibility { INVISIBLE, VISIBLE, PEAK, MAX }

    var angle = 0.0
    var visibility = PointVisibility.INVISIBLE
}
