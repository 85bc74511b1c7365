package terrain

import ephemeris.geo.GeoPoint

/**
 * One point of a profile with its height, its distance along the profile and what the sight line
 * leaves above it (clearance, and the angle under which that shows).
 */
class ElevationPoint(val latLng: GeoPoint, val elevation: Double?) {
    var distance = 0.0
    var clearance = 0.0
    var angle = 0.0
    var gradient = 0.0

    val point: GeoPoint
        get() = latLng

    val location: GeoPoint?
        get() = latLng

    /** The height, 0 when unknown. */
    val elevationValue: Double
        get() = elevation ?: 0.0

    /** The angle under which the point shows from the profile's start. */
    val slope: Double
        get() = angle

    /** The lowest height the point gives the profile: the ground under it. */
    val lowest: Double
        get() = elevationValue
}
