/*
 * The four list levels match GeoJSON MultiPolygon nesting: polygons, rings, points, then
 * coordinate numbers.
 */
package com.dorvodor.photographertools.common.elevation

import androidx.annotation.Keep

@Keep
data class GeoJsonPolygon(
        val coordinates: List<List<List<List<Double>>>>
)
