package com.dorvodor.photographertools.common.elevation

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.InputStreamReader

abstract class GeoJsonHelper {
    companion object {
        /**
         * A point counts if it lies inside the outer ring of any polygon and outside all of that
         * polygon's inner rings.
         */
        fun containsPoint(lat: Double, lng: Double, multiPolygon: GeoJsonPolygon): Boolean {
            for (polygon in multiPolygon.coordinates) {
                if (polygon.isEmpty()) continue
                if (!isInsideRing(lat, lng, polygon[0])) continue
                if (polygon.drop(1).none { isInsideRing(lat, lng, it) }) return true
            }
            return false
        }

        // ray casting test against one ring of [lng, lat] pairs
        private fun isInsideRing(lat: Double, lng: Double, ring: List<List<Double>>): Boolean {
            var inside = false
            var j = ring.size - 1
            for (i in ring.indices) {
                val xi = ring[i][0]
                val yi = ring[i][1]
                val xj = ring[j][0]
                val yj = ring[j][1]
                // The edge must straddle the point's latitude, which also keeps yj − yi nonzero.
                // The test then toggles if the crossing lies east of the point.
                if (((yi > lat) != (yj > lat)) && (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)) {
                    inside = !inside
                }
                j = i
            }
            return inside
        }

        fun parseGeoJson(stream: InputStream): GeoJsonData {
            val geoJson = JsonParser.parseReader(InputStreamReader(stream)).asJsonObject
            return Gson().fromJson(geoJson, GeoJsonData::class.java)
        }
    }
}
