package ephemeris.geo

/**
 * A ridge seen from the lookout: its far and near points along one bearing, with the slopes under
 * which they show.
 */
class ElevationSegment(val first: GeoPoint, val last: GeoPoint, val firstSlope: Double, val lastSlope: Double)
