/*
 * Holds map display settings per instance as plain mutable fields with defaults. The companion
 * holds process-wide state shared by every instance: an id counter, a debug switch and the current
 * map target. Nothing here reads the settings; callers set and read them directly.
 */
package app.location

import ephemeris.geo.GeoPoint

class MapOptions {
    companion object {
        var nextId = 1

        var debugMode = false

        private val history = ArrayList<Any>()

        /** Where the map is to look: the last location set by hand. */
        private var target: GeoPoint? = null

        fun getTarget(): GeoPoint? = target

        /**
         * Accepts null, which clears the target for every user of the companion.
         */
        fun setTarget(point: GeoPoint?) {
            target = point
        }
    }

    var zoomLevel = 1

    var pageIndex = 0

    var pageCount = 0

    var rowCount = 0

    var columnCount = 0

    var primaryTile: GeoPoint? = null

    var secondaryTile: GeoPoint? = null

    var overlayTile: GeoPoint? = null

    var scaleX = 0f

    var scaleY = 0f

    var opacity = 0.0f

    var title: String = ""

    var maxZoom: Int = 0

    var showLabels = true

    var dirty = false

    var showGrid = true
    var showScale = true
    var showCompass = true
    var showLegend = true
    /**
     * showAttribution and showRoads are val, so they stay true for every instance.
     */
    val showAttribution = true
    var showTraffic = true
    var showTerrain = true
    var showBorders = true
    val showRoads = true
    var showWater = true
    var showBuildings = true
    var autoRefresh = false
    var highQuality = false
    var fastMode = false
    var cacheEnabled = false
    var offline = false
    var compact = false
}
