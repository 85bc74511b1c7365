package geometry

/**
 * An axis-aligned box in a plane: android-maps-utils' Bounds, with the names QuadTree calls for
 * its two containment tests.
 */
class Bounds(minX: Double, maxX: Double, minY: Double, maxY: Double) :
    com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY) {

    fun containsBounds(bounds: Bounds): Boolean = contains(bounds)

    fun containsPoint(point: Point): Boolean = contains(point)
}
