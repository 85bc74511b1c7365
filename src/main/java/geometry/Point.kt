package geometry

/**
 * A point in a plane (x, y): android-maps-utils' Point, under the name QuadTree uses.
 */
typealias Point = com.google.maps.android.geometry.Point
