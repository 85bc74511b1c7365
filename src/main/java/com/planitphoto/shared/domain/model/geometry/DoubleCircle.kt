package com.planitphoto.shared.domain.model.geometry

/** A circle marker's shape ("kml_circle radius1 radius2"): two circles around the marker, radii in metres. */
class DoubleCircle(val radius: Double, private val outer: Double) {
    /** The outer radius; never less than [r]. */
    fun outerRadius(r: Double): Double = if (outer > r) outer else r
}
