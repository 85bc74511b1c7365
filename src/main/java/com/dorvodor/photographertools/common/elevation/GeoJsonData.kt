/*
 * Holds a GeoJSON object's type string and its polygon geometry; @Keep retains it under code
 * shrinking.
 */
package com.dorvodor.photographertools.common.elevation

import androidx.annotation.Keep

@Keep
data class GeoJsonData (
        val type: String,
        val geometry: GeoJsonPolygon
)
