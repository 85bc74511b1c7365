/*
 * Geometry, tile, projection and map-source helpers for the map screen, kept as static functions
 * on a companion object. Screen-to-geo conversion goes through MainActivity.getMap(), and its
 * result feeds a cached scale value: computeResolution fills the shared resolution field,
 * getSearchRadius reads it, and resetResolution clears it so the next call measures again. Polygon
 * tests (ray casting plus planar segment crossing) decide which offline tiles a marker's overlay
 * or a drawn region covers. The rest builds tile URL templates, the list of map layers allowed by
 * the current settings, and dialogs that send the user to a key sign-up page.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.location.Location
import android.net.Uri
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import com.dorvodor.photographertools.common.elevation.ElevationAvailability as ElevationProfile2
import data.DataManager
import ephemeris.geo.Angles
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.TileCoords
import geomath.AngleUtils
import geomath.GeoMath
import app.location.Geocoder
import app.location.MapType
import app.location.OfflineMapLevel
import app.location.TileId
import overlay.ElevationProviderGoogleBase
import overlay.KmlPolygon
import overlay.Vertex
import text.StringFormatter
import tools.MirrorHosts
import tools.ScreenMath
import java.util.Collections
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds no instance state; every member lives in the companion object and is called as
 * MapUtils.name.
 */
abstract class MapUtils {
    companion object {
        /**
         * Cached map scale, with -1.0 meaning "not measured yet". It is a plain var, unlike urls,
         * and is read and written only through getCurrentResolution and updateResolution.
         */
        private var resolution: Double = -1.0
        /**
         * Cache of rewritten URLs keyed by string resource id, filled only by getLocalizedUrl in
         * mode 1; the synchronized wrapper guards single get and put calls.
         */
        private val urls: MutableMap<Int, String> = Collections.synchronizedMap(HashMap<Int, String>())

        /**
         * Derives a radius from the cached scale: half the resolution, truncated to Int and capped
         * at 300000. With resolution 800 this gives 400. It falls back to 10000 when there is no
         * map, the resolution is not positive, or computeResolution throws.
         */
        private fun getSearchRadius(): Int {
            if (MainActivity.getMap() != null) {
                try {
                    val resolution = computeResolution()
                    if (resolution > 0) {
                        return min(300000, (resolution / 2).toInt())
                    }
                } catch (_: Exception) {
                }
            }

            return 10000
        }

        /**
         * Treats both lists as closed rings, since the modulo joins the last vertex to the first.
         * It reports true as soon as a vertex of poly2 lies inside poly1 or any pair of edges
         * cross. Only poly2's vertices are tested for containment, so poly1 lying wholly inside
         * poly2 is caught only through the edge test.
         */
        private fun polygonsIntersect(poly1: List<GeoPoint>, poly2: List<GeoPoint>): Boolean {
            for (i in poly1.indices) {
                for (j in poly2.indices) {
                    // Check vertex containment, then edge intersection
                    if (isPointInPolygon(poly1, poly2[j]))
                        return true

                    val ni = (i + 1) % poly1.size
                    val nj = (j + 1) % poly2.size
                    if (segmentsIntersect(poly1[i], poly1[ni], poly2[j], poly2[nj])) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * The first list is an open polyline, with no edge from its last point back to the first,
         * while poly2 is closed. Only edge crossings count, so a polyline lying wholly inside
         * poly2 gives false, and so does a polyline of fewer than two points.
         */
        private fun polylineIntersectsPolygon(queue: List<GeoPoint>, poly2: List<GeoPoint>): Boolean {
            for (i in 0 until queue.size - 1) {
                for (j in poly2.indices) {
                    val nj = (j + 1) % poly2.size
                    if (segmentsIntersect(queue[i], queue[i + 1], poly2[j], poly2[nj])) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Mercator y is ln((1+sin φ)/(1−sin φ))/2. It is clamped to ±π and then halved, so the
         * result lies in ±π/2 and the full height of the world spans π.
         */
        private fun mercatorY(lat: Double): Double {
            val sinLat = sin(lat * Math.PI / 180.0)
            val y = Math.log((1 + sinLat) / (1 - sinLat)) / 2.0
            // At the poles the log goes to ±infinity; for example latitude 90 makes the divisor 0.
            // The clamp turns that into ±π, so callers get ±π/2 instead of an infinite value.
            return max(min(y, Math.PI), -Math.PI) / 2.0
        }

        /**
         * Builds a single Google hybrid layer using the "y" tile code, the same code getMapTypes
         * uses when labels are enabled on satellite.
         */
        fun createHybridMapType(): MapLayerItem {
            val context = PlanItApp.Instance.getResourceProvider()

            return MapLayerItem(StringFormatter.format(context.getString(StringRes.map_type_hybrid),
                    context.getString(StringRes.map_provider_google)), MapType.Hybrid.ordinal, getGoogleTileUrl("y"),
                "0123", 0, 21)
        }

        /**
         * The negative-button handlers of the key dialogs only cancel the dialog; the which
         * argument is not read.
         */
        private fun dismissBingDialog(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }

        /**
         * Positive-button handler: opens the sign-up URL from a string resource in whatever app
         * handles ACTION_VIEW for it. The Google and GPXZ variants below follow the same pattern.
         */
        private fun openBingKeyPage(context: Context, dialog: DialogInterface, which: Int) {
            val url = context.getString(StringRes.url_bing_maps_key)

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            context.startActivity(browserIntent)
        }

        private fun dismissGoogleDialog(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }

        private fun openGoogleKeyPage(context: Context, dialog: DialogInterface, which: Int) {
            val url = context.getString(StringRes.url_google_maps_key)

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            context.startActivity(browserIntent)
        }

        private fun dismissGpxzDialog(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }

        private fun openGpxzKeyPage(context: Context, dialog: DialogInterface, which: Int) {
            val url = context.getString(StringRes.url_gpxz_key)

            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            context.startActivity(browserIntent)
        }

        /**
         * Returns [from, to] for the smallest bearing arc holding all inputs, with bearings
         * expected in 0..360 because the trackers start at 0 and 360. A single input gives [x, x].
         */
        private fun longitudeRange(vararg longitudes: Double): DoubleArray  {
            if (longitudes.size == 1) {
                return doubleArrayOf(longitudes[0], longitudes[0])
            } else {
                var bigPositiveLongitude = 0.0
                var smallPositiveLongitude = 360.0
                var bigLongitude = 0.0
                var smallLongitude = 360.0
                for (longitude in longitudes) {
                    if (longitude > bigLongitude) {
                        bigLongitude = longitude
                    }
                    if (longitude < smallLongitude) {
                        smallLongitude = longitude
                    }

                }

                // When max − min is at most 180, the plain span is already the short arc, so it is
                // returned as it stands.
                if (bigLongitude > smallLongitude && bigLongitude - smallLongitude <= 180) {
                    return doubleArrayOf(smallLongitude, bigLongitude)
                } else {
                    // Otherwise the arc crosses north. For inputs 10 and 350, the widest value at
                    // or below 180 is 10 and the smallest above 180 is 350, so the result is [350,
                    // 10], read as running from 350 through 0 to 10.
                    for (longitude in longitudes) {
                        if (longitude <= 180.0) {
                            if (longitude > bigPositiveLongitude) {
                                bigPositiveLongitude = longitude
                            }
                        } else {
                            if (longitude < smallPositiveLongitude) {
                                smallPositiveLongitude = longitude
                            }
                        }
                    }
                    return doubleArrayOf(smallPositiveLongitude, bigPositiveLongitude)
                }
            }
        }

        /**
         * Largest whole zoom at which fraction of the world fits on screen. For example, screen
         * 1024, tile 256 and fraction 0.25 give log2(4 / 0.25) = log2(16) = 4.
         */
        private fun zoomLevel(screenSize: Double, tileSize: Double, fraction: Double): Double {
            return floor(Math.log((screenSize / tileSize) / fraction) / Math.log(2.0))
        }

        /**
         * Square bounds centred on the point with 1,000,000 as the half-side passed to
         * getBoundsFromCenter.
         */
        fun getBoundsAround(ctf: GeoPoint?): LatLngBounds2 {
            return getBoundsFromCenter(ctf, 1000_000.0)
        }

        /**
         * The braced {z}/{x}/{y} placeholders stay in the returned template; none of the URL
         * builders here fill them.
         */
        protected fun getOsmUrl(): String {
            return "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
        }

        /**
         * Lists one Point(lat, lng) per whole-degree cell covering the bounds, with x holding
         * latitude and y holding longitude. Cells inside the offline elevation area are skipped
         * unless includeOverlay is true.
         */
        fun getTileIndices(v: LatLngBounds2, includeOverlay: Boolean): List<Point> {
            val indices = ArrayList<Point>()

            for (lat in floor(v.southwest.latitude).toInt() until ceil(v.northeast.latitude).toInt()) {
                // Bounds crossing the antimeridian. With southwest longitude 178.5 and northeast
                // longitude −179.2, floor is 178 > 0 and ceil is −179 < 0, so cells 178 and 179
                // are listed, then −180.
                if (floor(v.southwest.longitude) > 0 && ceil(v.northeast.longitude) < 0) {
                    for (lng in floor(v.southwest.longitude).toInt() until 180) {
                        if (includeOverlay || !ElevationProfile2.isWithinOfflineArea(lat.toDouble(), lng.toDouble())) {
                            indices.add(Point(lat, lng))
                        }
                    }

                    for (lng in -180 until ceil(v.northeast.longitude).toInt()) {
                        if (includeOverlay || !ElevationProfile2.isWithinOfflineArea(lat.toDouble(), lng.toDouble())) {
                            indices.add(Point(lat, lng))
                        }
                    }
                } else {
                    for (lng in floor(v.southwest.longitude).toInt() until ceil(v.northeast.longitude).toInt()) {
                        if (includeOverlay || !ElevationProfile2.isWithinOfflineArea(lat.toDouble(), lng.toDouble())) {
                            indices.add(Point(lat, lng))
                        }
                    }
                }
            }

            return indices
        }

        /**
         * Lazily measures the scale by projecting two screen points 100 px apart on row 300 and
         * dividing their distanceKm by 100. The result is stored through updateResolution, so
         * later calls return it until resetResolution runs.
         */
        fun computeResolution(): Double {
            if (getCurrentResolution() == -1.0) {
                val point1 = fromScreenPoint(Point(0, 300))
                val point2 = fromScreenPoint(Point(100, 300))
                // If either projection fails, 0.0 is returned without caching, so the next call
                // tries again.
                if (point1 != null && point2 != null) {
                    val distance = distanceKm(point1, point2)
                    val resolution = distance / 100.0
                    updateResolution(resolution)
                    return resolution
                } else {
                    return 0.0
                }
            }

            return getCurrentResolution()
        }

        /**
         * The lookout sweep over the visible region seen from location: [the nearest corner's
         * distance (km), the farthest corner's distance (km), the first and the last bearing of
         * the smallest arc that holds the region]. From inside the region the sweep goes all round.
         */
        fun getLookoutRange(location: GeoPoint, region: LatLngBounds2): DoubleArray {
            val sw = region.southwest
            val ne = region.northeast
            // Corners are listed in ring order: southwest, southeast, northeast, northwest.
            val corners = listOf(sw, GeoPoint(sw.latitude, ne.longitude), ne, GeoPoint(ne.latitude, sw.longitude))
            val distances = corners.map { GeoMath.distance(location, it) }
            if (region.contains(location)) {
                return doubleArrayOf(0.0, ceil(distances.max()), 0.0, 360.0)
            }
            val bearings = corners.map { GeoMath.distanceBetween(location, it)[1] }.sorted()
            // the arc begins after the widest gap between neighbouring bearings
            var start = 0
            var widest = -1.0
            for (k in bearings.indices) {
                // The gap at k runs from the previous bearing to bearings[k]; at k = 0 the
                // previous one is the last bearing, so the gap that wraps through north is also
                // compared.
                val gap = AngleUtils.angleBetween(bearings[(k + bearings.size - 1) % bearings.size], bearings[k])
                if (gap > widest) {
                    widest = gap
                    start = k
                }
            }
            val first = bearings[start]
            // The arc ends at the bearing just before start in the cycle, so going from first to
            // last passes all corners and skips only the widest gap. With start 0, last is
            // bearings[3].
            val last = bearings[(start + bearings.size - 1) % bearings.size]
            return doubleArrayOf(floor(distances.min()), ceil(distances.max()), first, last)
        }

        /**
         * Places the northeast corner at bearing 45 and the southwest corner at bearing 225, each
         * meters·√2/1000 from the center, giving a square whose half-side is meters in that scale.
         * A null center throws at the !! check.
         */
        fun getBoundsFromCenter(center: GeoPoint?, meters: Double): LatLngBounds2 {
            // The distance is truncated to Int. With 1000 meters it becomes 1, and anything below
            // about 708 becomes 0, which collapses the bounds onto the center.
            val distance = (meters * sqrt(2.0) / 1000.0).toInt()

            val latLng1 = GeoMath.destinationPoint(center!!, distance.toDouble(), 45.0)
            val latLng2 = GeoMath.destinationPoint(center, distance.toDouble(), 225.0)
            return LatLngBounds2(GeoPoint.create(latLng2[0], latLng2[1]), GeoPoint.create(latLng1[0], latLng1[1]))
        }

        /**
         * Adapts the geocoder callback to (center, error, address, exception), so the caller gets
         * back the point it asked about.
         */
        fun reverseGeocode(
            searchProvider: Geocoder, ctx: Context, center: GeoPoint?,
            callback: (GeoPoint?, String?, String?, Exception?) -> Unit
        ) {
            searchProvider.reverseGeocoding(ctx, center) { error, address, exception ->
                callback(center, error, address, exception)
            }
        }

        /**
         * Only the map style fills the %s slot; {key} and the tile placeholders are left in the
         * template.
         */
        protected fun getThunderforestUrl(type: String): String {
            return String.format("https://tile.thunderforest.com/%s/{z}/{x}/{y}.png?apikey={key}", type)
        }

        /**
         * The layer name fills both the path and the LAYER parameter. {server} and {key} are left
         * in the template, along with the tile matrix placeholders.
         */
        protected fun getTianDiTuUrl(layer: String): String {
            return String.format(
                "https://t{server}.tianditu.gov.cn/%s_w/wmts?SERVICE=WMTS" +
                        "&REQUEST=GetTile&VERSION=1.0.0&LAYER=%s&STYLE=default&TILEMATRIXSET=w&FORMAT=tiles&TILEMATRIX={z}&TILECOL={x}&TILEROW={y}&tk={key}",
                layer, layer)
        }

        /**
         * Picks a zoom from the smaller of two fits: the latitude share of the Mercator height
         * (span divided by π) against mapHeight, and the longitude share of 360° against mapWidth,
         * both with 256 px tiles.
         */
        fun getZoomForBounds(bounds: LatLngBounds2, mapWidth: Int, mapHeight: Int): Float {
            val northeast = bounds.northeast
            val southwest = bounds.southwest
            var latFraction = (mercatorY(northeast.latitude) - mercatorY(southwest.latitude)) / Math.PI

            var lngDiff = northeast.longitude- southwest.longitude
            // A negative longitude span means the bounds cross the antimeridian. For example, 170
            // to −170 gives −340 + 360 = 20 degrees.
            lngDiff = if (lngDiff < 0) {
                lngDiff + 360
            } else {
                lngDiff
            }

            val lngFraction = lngDiff / 360
            val latZoom = zoomLevel(mapHeight.toDouble(), 256.0, latFraction)
            val lngZoom = zoomLevel(mapWidth.toDouble(), 256.0, lngFraction)

            // The chosen zoom is scaled by 0.83 (a fit of 4 gives 3.32) and capped at 23. A
            // zero-size bounds makes the fraction 0, the log and floor infinite, and the cap then
            // returns 23.
            return (0.83*min(latZoom, lngZoom)).coerceAtMost(23.0).toFloat()
        }

        /**
         * Sets the sentinel back so the next computeResolution call measures again.
         */
        fun resetResolution() {
            updateResolution(-1.0)
        }

        /**
         * Planar segment crossing that treats latitude and longitude as flat x/y: ua and ub are
         * the positions of the crossing along each segment. Both are in 0..1, inclusive, so
         * touching at an endpoint counts.
         */
        fun segmentsIntersect(p1: GeoPoint, p2: GeoPoint, p3: GeoPoint, p4: GeoPoint): Boolean {
            val denominator = (p4.latitude - p3.latitude) * (p2.longitude - p1.longitude) -
                            (p4.longitude - p3.longitude) * (p2.latitude - p1.latitude)
            val ua = ((p4.longitude - p3.longitude) * (p1.latitude - p3.latitude) -
                            (p4.latitude - p3.latitude) * (p1.longitude - p3.longitude)) / denominator
            val ub = ((p2.longitude - p1.longitude) * (p1.latitude - p3.latitude) -
                            (p2.latitude - p1.latitude) * (p1.longitude - p3.longitude)) / denominator

            // Parallel segments make the denominator 0. The results are then ±Infinity or NaN
            // (collinear case), both of which fail the range check, so overlapping collinear
            // segments report false.
            return ua in 0.0..1.0 && ub in 0.0..1.0
        }

        /**
         * Even-odd ray casting toward smaller longitudes, with vertices and points exactly on an
         * edge counted as inside. For the ring (0,0),(0,2),(2,2),(2,0) and the point (1,1), the
         * two horizontal edges are skipped, the edge at longitude 2 is not counted, and the edge
         * at longitude 0 is, so one crossing means inside.
         */
        fun isPointInPolygon(polygon: List<GeoPoint>?, ctf: GeoPoint?): Boolean {
            if (polygon == null || polygon.size == 0 || ctf == null) {
                return false
            }

            // Edge case: check if point matches a polygon vertex
            for(i in polygon.indices) {
                if (ctf.longitude == polygon[i].longitude && ctf.latitude == polygon[i].latitude) {
                    return true
                }
            }

            var inside = false
            var intersections = 0
            val n = polygon.size

            for (i in 0 until n) {
                val i1 = i
                val i2 = (i + 1) % n // Move to the next edge in a cyclic fashion
                val p1 = polygon[i1]
                val p2 = polygon[i2]

                // Edge case: skip horizontal edges as they won't affect intersections
                if (p1.latitude == p2.latitude) {
                    continue
                }

                // Ray casting: check if the ray intersects the edge
                if (ctf.latitude >= min(p1.latitude, p2.latitude)  &&
                    ctf.latitude < max(p1.latitude, p2.latitude)) {
                    // Longitude at which the edge reaches the point's latitude. The half-open
                    // latitude test above makes a vertex shared by two edges count for only one of
                    // them.
                    val intersectX = (ctf.latitude - p1.latitude) * (p2.longitude - p1.longitude) /
                            (p2.latitude - p1.latitude) + p1.longitude

                    // Edge case: check if the point lies exactly on an edge
                    if (intersectX == ctf.longitude) {
                        return true // The point is on the edge
                    }

                    // Count this edge as an intersection if the ray intersects it
                    if (intersectX < ctf.longitude) {
                        intersections++
                    }
                }
            }

            // If the number of intersections is odd, the point is inside
            if (intersections % 2 == 1) {
                inside = true
            }

            return inside
        }

        /**
         * Returns null for a null or NaN point, when there is no map, or when the projection
         * throws.
         */
        fun toScreenPoint(ctf: GeoPoint?): Point? {
            var point: Point? = null
            if (ctf != null && !ctf.latitude.isNaN() && !ctf.longitude.isNaN()) {
                try {
                    point = MainActivity.getMap()?.toScreenLocation2(ctf)
                    // A result of exactly (0, 0) is treated as a failed projection, not as the
                    // top-left pixel.
                    if (point != null && point.x == 0 && point.y == 0) {
                        return null
                    }
                } catch (_: Exception) {}
            }

            return point
        }

        /**
         * Inclusive range check that expects bound1 to be the upper bound; given in the other
         * order it returns false for every target.
         */
        fun isBetween(target: Double, bound1: Double, bound2: Double): Boolean {
            return bound1 >= bound2 && bound1 >= target && target >= bound2
        }

        /**
         * Inclusive check that allows the range to wrap. For bounds 170 and −170, target 175
         * passes the OR branch, while 0 fails both sides.
         */
        fun isBetweenWrapped(target: Double, bound1: Double, bound2: Double): Boolean {
            return if (bound1 <= bound2) {
                bound1 <= target && target <= bound2
            } else {
                bound1 <= target || target <= bound2
            }
        }

        /**
         * Returns null when there is no map or the conversion throws.
         */
        fun fromScreenPoint(point: Point?): GeoPoint? {
            var ctf: GeoPoint? = null
            try {
                if (MainActivity.getMap() != null) {
                    ctf = MainActivity.getMap()?.fromScreenLocation(point)
                }
            } catch (_: Exception) {}

            return ctf
        }

        /**
         * Walks the same whole-degree cells, in the same antimeridian-aware order, as
         * getTileIndices. It stops and returns false the first time callback returns false, and
         * returns true once every cell is visited.
         */
        fun forEachTile(v: LatLngBounds2, callback: (Int, Int) -> Boolean): Boolean {
            for (lat in floor(v.southwest.latitude).toInt() until ceil(v.northeast.latitude).toInt()) {
                if (floor(v.southwest.longitude) > 0 && ceil(v.northeast.longitude) < 0) {
                    for (lng in floor(v.southwest.longitude).toInt() until 180) {
                        if (!callback(lat, lng))
                            return false
                    }

                    for (lng in -180 until ceil(v.northeast.longitude).toInt()) {
                        if (!callback(lat, lng))
                            return false
                    }
                } else {
                    for (lng in floor(v.southwest.longitude).toInt() until ceil(v.northeast.longitude).toInt()) {
                        if (!callback(lat, lng))
                            return false
                    }
                }
            }

            return true
        }

        /**
         * Writes the shared cache read by computeResolution and getCurrentResolution; −1.0 is the
         * "not measured" value.
         */
        fun updateResolution(res: Double) {
            resolution = res
        }

        /**
         * Shows a two-button dialog whose message comes from getBingKeyMessage: the negative
         * button cancels and the positive button opens the key page. The Google and GPXZ versions
         * below differ only in message and URL.
         */
        fun showBingKeyDialog(context: Context, @Suppress("SameParameterValue") title: String?) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(getBingKeyMessage(context))
                .setNegativeButton(StringRes.action_close) { dialog, which ->
                    dismissBingDialog(dialog, which)
                }
                .setPositiveButton(StringRes.button_apply_for_key) { dialog, which ->
                    openBingKeyPage(
                        context,
                        dialog,
                        which
                    )
                }
                .create().show()
        }

        /**
         * Same dialog flow as showBingKeyDialog, using getGoogleKeyMessage and the Google key
         * page.
         */
        fun showGoogleKeyDialog(context: Context, @Suppress("SameParameterValue") title: String?) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(getGoogleKeyMessage(context))
                .setNegativeButton(StringRes.action_close) { dialog, which ->
                    dismissGoogleDialog(dialog, which)
                }
                .setPositiveButton(StringRes.button_apply_for_key) { dialog, which ->
                    openGoogleKeyPage(
                        context,
                        dialog,
                        which
                    )
                }
                .create().show()
        }

        /**
         * Same dialog flow as showBingKeyDialog, using getGpxzKeyMessage and the GPXZ key page.
         */
        fun showGpxzKeyDialog(context: Context, @Suppress("SameParameterValue") title: String?) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(getGpxzKeyMessage(context))
                .setNegativeButton(StringRes.action_close) { dialog, which ->
                    dismissGpxzDialog(dialog, which)
                }
                .setPositiveButton(StringRes.button_apply_for_key) { dialog, which ->
                    openGpxzKeyPage(
                        context,
                        dialog,
                        which
                    )
                }
                .create().show()
        }

        /**
         * Turns a screen direction into a geographic bearing. It has three paths, tried in order:
         * geodesic measurement on a rotated map, an offset by getZoomRange, and a plain +90 shift.
         */
        fun getBearing(point: Point?, center: GeoPoint?, degree: Double): Double {
            MainActivity.apply {
                if (getMap() != null && point != null && center != null && getMap()?.getBearing() != 0f) {
                    // On a rotated map, it steps 100 px from point in the given direction,
                    // converts that back to a coordinate, and returns slot 1 of GeoMath.inverse
                    // from center. If the conversion gives null, it falls through to the later
                    // branches.
                    fromScreenPoint(ScreenMath.offsetPoint(point, degree, 100))?.let {
                        val latlng = DoubleArray(2)
                        GeoMath.inverse(center, 0.0, it, 0.0, latlng)
                        return latlng[1]
                    }
                }

                if (getMap() != null && getMap()?.getZoomRange() != 0f) {
                    return AngleUtils.normalize(degree + 90 + getMap()?.getZoomRange()!!)
                }

                // Plain shift by 90 degrees, wrapped into 0..360; for example 300 becomes 390 %
                // 360 = 30.
                return (degree + 90) % 360
            }
        }

        /**
         * Converts each vertex to a GeoPoint, keeping the vertex order.
         */
        fun getLatLngs(vertices: List<Vertex>): List<GeoPoint> {
            val latLngs = ArrayList<GeoPoint>()
            for (v in vertices) {
                latLngs.add(v.toGeoPoint())
            }

            return latLngs
        }

        /** The region of a map source (model.MapSourceItem's settings, "lng,lat lng,lat ..."). */
        fun parseSource(settings: String): List<GeoPoint> =
            settings.split(Regex("\\s+")).mapNotNull { p ->
                val v = p.split(',')
                // Tokens are "lng,lat", longitude first, and any token that does not parse is
                // dropped. For "10.5,45.2 x 11,46" the result is (45.2, 10.5) and (46, 11);
                // leading whitespace yields an empty first token, which is dropped the same way.
                val lng = v[0].toDoubleOrNull()
                val lat = v.getOrNull(1)?.toDoubleOrNull()
                if (lng == null || lat == null) null else GeoPoint(lat, lng)
            }

        fun identity(value: Int): Int {
            return value
        }

        fun roundCoordinate(lon: Double): Double {
            return StringUtils.round(lon, 6)
        }

        fun getCurrentResolution(): Double {
            return resolution
        }

        /**
         * The inverse direction of getBearing: a geographic degree becomes a screen angle. On a
         * rotated map it projects a point getSearchRadius away at that bearing and measures the
         * screen angle from there to point.
         */
        fun getScreenAngle(point: Point?, center: GeoPoint?, degree: Double): Double {
            MainActivity.apply {
                if (getMap() != null && center != null && point != null && getMap()?.getBearing() != 0f) {
                    // Consider map bearing
                    val farPoint = GeoMath.destinationPoint(center, getSearchRadius().toDouble(), degree)
                    val ctf = getMap()?.toScreenLocation2(GeoPoint.create(farPoint[0], farPoint[1]))
                    return ScreenMath.angleBetween(ctf, point)
                } else {
                    val mapZoom = getMap()
                    // Unrotated case: shift by −90, wrapped above 0. For example 180 gives 90, and
                    // 45 gives 45 − 90 + 360 = 315. Exactly 90 takes the else branch and gives
                    // 360.
                    var screenAngle = if (degree > 90)
                        (degree - 90)
                    else
                        (degree - 90 + 360)
                    // If getZoomRange is non-zero, it is subtracted and the result normalized,
                    // mirroring the addition in getBearing.
                    if (getMap() != null && getMap()?.getZoomRange() != 0f) {
                        screenAngle = AngleUtils.normalize(screenAngle - getMap()?.getZoomRange()!!)
                    }

                    return screenAngle
                }
            }
        }

        /**
         * False when either point is null; otherwise it compares the distanceKm value against the
         * given limit.
         */
        fun isWithinDistance(p1: GeoPoint?, p2: GeoPoint?, distance: Int): Boolean {
            return p1 != null && p2 != null && distanceKm(p1, p2) <= distance.toDouble()
        }

        /**
         * Returns 0.0 when either point is null, so a missing point looks like zero distance.
         */
        fun distanceKm(poi1: GeoPoint?, poi2: GeoPoint?): Double {
            return if (poi1 != null && poi2 != null) {
                val distance = FloatArray(3)
                Location.distanceBetween(poi1.latitude, poi1.longitude, poi2.latitude, poi2.longitude, distance)
                (distance[0] * 1000).toDouble()
            } else 0.0
        }

        /**
         * Location.distanceBetween writes meters into slot 0 and bearings into slots 1 and 2,
         * which is why the array has 3 slots. A null point gives 0.0.
         */
        fun distanceMeters(poi1: GeoPoint?, poi2: GeoPoint?): Double {
            return if (poi1 != null && poi2 != null) {
                val distance = FloatArray(3)
                Location.distanceBetween(poi1.latitude, poi1.longitude, poi2.latitude, poi2.longitude, distance)
                distance[0].toDouble()
            } else 0.0
        }

        /**
         * Requires a non-null marker. The first matching shape decides: KmlPolygon is treated
         * as an area, ElevationProviderGoogleBase as a line. No overlay or no matching shape gives
         * an empty list.
         */
        fun getMarkerTiles(marker: Marker?, offlineMapType: OfflineMapLevel): List<TileId> {
            marker!!.getOverlay()?.let { overlay ->
                for (shape in overlay.getShapes()) {
                    if (shape is KmlPolygon) {
                        // The overlay flag picks the test in getPolygonTiles: true means area
                        // overlap via polygonsIntersect, false means line crossing via
                        // polylineIntersectsPolygon.
                        return getPolygonTiles(getLatLngs(shape.getVertices()), true, offlineMapType)
                    } else if (shape is ElevationProviderGoogleBase) {
                        return getPolygonTiles(getLatLngs(shape.getVertices()), false, offlineMapType)
                    }
                }
            }

            return ArrayList()
        }

        /**
         * Collects the offline tiles for every marker and plan whose location lies inside region.
         * Markers with an overlay contribute their overlay's tiles; the others contribute the one
         * tile holding their point. contains checks keep each TileId only once.
         */
        fun getRegionTiles(region: List<GeoPoint>, offlineMapType: OfflineMapLevel, marker: Marker?): List<TileId> {
            val results = ArrayList<TileId>()

            // The bounding box is seeded with the first point, so an empty region throws here.
            var bounds = LatLngBounds2(region[0], region[0])
            for(point in region) {
                bounds = bounds.extend(point)
            }

            val markers = DataManager.getMarkersInBounds(bounds)
            val plans = DataManager.getPlansInBounds(bounds)
            // Plans are converted and appended to the marker list, so both are filtered the same
            // way below.
            markers.addAll(MarkerHelper.toMarkers(plans))

            for (m in markers) {
                // Skips the marker that triggered the request and any excluded one. marker must be
                // non-null whenever at least one candidate is found.
                if (marker!!.getId() == m.getId() || DataManager.isExcluded(m)) {
                    continue
                }
                val mp = m.getLocation()
                if (isPointInPolygon(region, mp)) {
                    if (m.hasOverlay()) {
                        val tiles = getMarkerTiles(m, offlineMapType)
                        if (tiles.size > 0) {
                            for (t in tiles) {
                                if (!results.contains(t)) {
                                    results.add(t)
                                }
                            }
                        }
                    } else {
                        // Tile indices at the level's minimum zoom. This TileId also carries the
                        // maximum zoom, unlike those built in getPolygonTiles.
                        val indices =
                            TileCoords.latLngToTile(
                                mp.latitude,
                                mp.longitude, offlineMapType.getMinZoom()
                            )
                        val tId = TileId(
                            indices[0],
                            indices[1],
                            offlineMapType.getMinZoom(),
                            offlineMapType.getMaxZoom()
                        )
                        if (!results.contains(tId)) {
                            results.add(tId)
                        }
                    }
                }
            }

            return results
        }

        /**
         * Finds the tiles at the level's minimum zoom whose corner polygon meets region: area
         * overlap when overlay is true, line crossing otherwise. An empty region throws at
         * region[0].
         */
        fun getPolygonTiles(region: List<GeoPoint>, overlay: Boolean, offlineMapType: OfflineMapLevel): List<TileId> {
            val results = ArrayList<TileId>()

            var bounds = LatLngBounds2(region[0], region[0])
            for(point in region) {
                bounds = bounds.extend(point)
            }

            val minZoom = offlineMapType.getMinZoom()

            val startIndices = TileCoords.latLngToTile(bounds.southwest.latitude,
                bounds.southwest.longitude, minZoom)
            val endIndices = TileCoords.latLngToTile(bounds.northeast.latitude,
                bounds.northeast.longitude, minZoom)

            // When both bounding-box corners fall in the same tile, that tile is returned without
            // any intersection test.
            if (startIndices[0] == endIndices[0] && startIndices[1] == endIndices[1]) {
                results.add(TileId(startIndices[0], startIndices[1], minZoom))
            } else {
                // Scans every tile in the index rectangle between the two corner tiles and keeps
                // only those that pass the test; the two index ranges run in opposite corner
                // order.
                for (row in startIndices[0]..endIndices[0]) {
                    for (col in endIndices[1] .. startIndices[1]) {
                        val tileBounds = TileCoords.tileBounds(row, col, minZoom)

                        if (overlay) {
                            if (polygonsIntersect(region, tileBounds.getCorners())) {
                                results.add(TileId(row, col, minZoom))
                            }
                        } else {
                            if (polylineIntersectsPolygon(region, tileBounds.getCorners())) {
                                results.add(TileId(row, col, minZoom))
                            }
                        }


                    }
                }
            }

            return results
        }

        /**
         * In the China region, the two OSM request URL ids are replaced by their delegate ids;
         * every other id, and every id outside that region, is returned unchanged.
         */
        fun getLocalizedStringId(sid: Int): Int {
            var stringId = sid
            MainActivity.apply {
                if (isChinaRegion()) {
                    if (sid == StringRes.url_reverse_osm_api_request) {
                        stringId = StringRes.url_reverse_osm_api_request_delegate
                    } else if (sid == StringRes.url_search_osm_api_request) {
                        stringId = StringRes.url_search_osm_api_request_delegate
                    }
                }
            }

            return stringId
        }

        /**
         * Haversine central angle in radians. For two equator points 90° apart, a = sin²(π/4) =
         * 0.5, and 2·atan2(√0.5, √0.5) = π/2.
         */
        fun getCentralAngle(latLng1: GeoPoint, latLng2: GeoPoint): Double {
            val deltaLat = Angles.toRadians(latLng2.latitude - latLng1.latitude)
            val deltaLon = Angles.toRadians(latLng2.longitude - latLng1.longitude)
            val lat1 = Angles.toRadians(latLng1.latitude)
            val lat2 = Angles.toRadians(latLng2.latitude)
            val a = (sin(deltaLat / 2) * sin(deltaLat / 2)
                    + (sin(deltaLon / 2) * sin(deltaLon / 2)
                    * cos(lat1) * cos(lat2)))
            return (2.0f *
                    atan2(sqrt(a), sqrt(1 - a)))
        }

        /**
         * Fills the layer and image format; {key} and the tile placeholders are left in the
         * template.
         */
        protected fun getGeovisUrl(layer: String, type: String): String {
            return String.format("https://tiles.geovisearth.com/base/v1/%s/{z}/{x}/{y}" +
                    "?format=%s&tmsIds=w&token={key}", layer, type)
        }

        /**
         * Builds the layer list in a fixed order: Google (or a custom host), custom http server,
         * GeoVisEarth, Tianditu, and then, outside the China edition, IGN, Thunderforest, Mapbox,
         * Windy and OSM. Each group is added only when its setting allows, except Windy and OSM,
         * which are always added outside the China edition.
         */
        fun getMapTypes(): MutableList<MapLayerItem> {
            val MapLayerItems = ArrayList<MapLayerItem>()
            val context = PlanItApp.Instance.getResourceProvider()
            MainActivity.apply {
                // The Google trio appears when Google is enabled or when a custom server is set
                // that does not start with "http", meaning a host name. In the second case the
                // entries carry the custom-provider label.
                if (getMapSettings().isGoogleEnabled() || (getCustomMapServer() != null &&
                            !getCustomMapServer()!!.startsWith("http"))) {
                    val googleApi: Int = if (getMapSettings().isGoogleEnabled()) {
                        StringRes.map_provider_google
                    } else {
                        // Custom google maps API
                        StringRes.map_provider_custom
                    }
                    MapLayerItems.add(MapLayerItem(
                        StringFormatter.format(context.getString(StringRes.map_tile_suffix),
                            StringFormatter.format(context.getString(StringRes.map_type_normal), context.getString(googleApi))),
                        MapType.Normal.ordinal, getGoogleTileUrl("m"), "0123", 0, 22))
                    // With labels enabled, the satellite entry becomes Hybrid and uses tile code
                    // "y" instead of "s". The GeoVisEarth and Tianditu entries below make the same
                    // switch and add a label overlay URL.
                    MapLayerItems.add(MapLayerItem(StringFormatter.format(context.getString(StringRes.map_tile_suffix),
                        StringFormatter.format(context.getString(StringRes.map_type_satellite),
                            context.getString(googleApi))),
                        (if (getMapSettings().isLabelsEnabled()) MapType.Hybrid.ordinal else MapType.Satellite.ordinal),
                        getGoogleTileUrl(if (getMapSettings().isLabelsEnabled()) "y" else "s"),
                        "0123", 0, 22))
                    MapLayerItems.add(MapLayerItem(StringFormatter.format(context.getString(StringRes.map_tile_suffix),
                        StringFormatter.format(context.getString(StringRes.map_type_terrain),
                            context.getString(googleApi))),
                        MapType.Terrain.ordinal, getGoogleTileUrl("p"),
                        "0123", 0, 22))
                }

                // Custom tile URL
                if (!getCustomMapServer().isNullOrBlank() &&
                    getCustomMapServer()!!.startsWith("http")) {
                    // The server string's hashCode is appended to the title so that different
                    // custom servers get different names.
                    val title = "${StringFormatter.format(context.getString(StringRes.map_type_unknown), context.getString(StringRes.map_provider_custom))}${getCustomMapServer().hashCode()}"
                    MapLayerItems.add(MapLayerItem(title,
                        MapType.Normal.ordinal, getCustomMapServer()!!, "", 0, 21).withOverlay(true))
                }

                if (getMapSettings().isGeovisEarthEnabled()) {
                    MapLayerItems.add(MapLayerItem(
                        StringFormatter.format(context.getString(StringRes.map_type_normal),
                            context.getString(StringRes.map_provider_geovisearth)),
                        MapType.Normal.ordinal, getGeovisUrl( "vec", "png"), "0123",
                        0, 18).withOverlay(true).setApprovalCode(context.getString(StringRes.geovis_map_approval_code)))
                    MapLayerItems.add(MapLayerItem(
                        StringFormatter.format(context.getString(StringRes.map_type_satellite),
                            context.getString(StringRes.map_provider_geovisearth)),
                        (if (getMapSettings().isLabelsEnabled()) MapType.Hybrid.ordinal else MapType.Satellite.ordinal),
                        getGeovisUrl("img", "webp"),
                            if (getMapSettings().isLabelsEnabled()) getGeovisUrl( "cia", "png")
                            else null,
                        "0123", 0, 18).withOverlay(true).
                    setApprovalCode(context.getString(StringRes.geovis_map_approval_code)))
                }

                if (getMapSettings().isTiandituEnabled()) {
                    MapLayerItems.add(MapLayerItem(
                        StringFormatter.format(context.getString(StringRes.map_type_satellite), context.getString(StringRes.map_provider_tianditu)),
                        if (getMapSettings().isLabelsEnabled()) MapType.Hybrid.ordinal else MapType.Satellite.ordinal,
                        getTianDiTuUrl("img"),
                        if (getMapSettings().isLabelsEnabled()) getTianDiTuUrl("cia") else null,
                        "01234567", 0, 18).withOverlay(true).setApprovalCode(context.getString(StringRes.tianditu_map_approval_code)))
                }

                // The China edition stops here, so it lists only the Google/custom, GeoVisEarth
                // and Tianditu sources.
                if (!isChinaEdition()) {
                    if (getMapSettings().isIgnEnabled()) {
                        MapLayerItems.add(MapLayerItem(
                            StringFormatter.format(context.getString(StringRes.map_type_satellite),
                                context.getString(StringRes.map_provider_ign)),
                            MapType.Normal.ordinal, getActivity().getString(StringRes.url_ign_satellite), "",
                            0, 20).withOverlay(true))
                    }
                    if (getMapSettings().isThunderforestEnabled()) {
                        MapLayerItems.add(
                            MapLayerItem(
                                StringFormatter.format(
                                    context.getString(StringRes.map_type_normal),
                                    context.getString(StringRes.map_provider_thunderforest)
                                ),
                                MapType.Normal.ordinal, getThunderforestUrl(
                                    "atlas"
                                ), "", 0, 19
                            ).withOverlay(true)
                        )
                        MapLayerItems.add(
                            MapLayerItem(
                                StringFormatter.format(
                                    context.getString(StringRes.map_type_outdoors),
                                    context.getString(StringRes.map_provider_thunderforest)
                                ),
                                MapType.Terrain.ordinal, getThunderforestUrl(
                                    "outdoors"
                                ), "", 0, 19
                            ).withOverlay(true)
                        )
                        MapLayerItems.add(
                            MapLayerItem(
                                StringFormatter.format(
                                    context.getString(StringRes.map_type_landscape),
                                    context.getString(StringRes.map_provider_thunderforest)
                                ),
                                MapType.Terrain.ordinal, getThunderforestUrl(
                                    "landscape"
                                ), "", 0, 19
                            ).withOverlay(true)
                        )
                    }
                    if (getMapSettings().isMapboxEnabled()) {
                        MapLayerItems.add(MapLayerItem(
                            StringFormatter.format(context.getString(StringRes.map_type_normal),
                                context.getString(StringRes.map_provider_mapbox)),
                            MapType.Normal.ordinal, getActivity().getString(StringRes.url_mapbox_normal), "",
                            0, 21).withOverlay(true))
                        MapLayerItems.add(MapLayerItem(
                            StringFormatter.format(context.getString(StringRes.map_type_satellite),
                                context.getString(StringRes.map_provider_mapbox)),
                            MapType.Satellite.ordinal, getActivity().getString(StringRes.url_mapbox_satellite_street), "",
                            0, 21).withOverlay(true))
                        MapLayerItems.add(MapLayerItem(
                            StringFormatter.format(context.getString(StringRes.map_type_terrain),
                                context.getString(StringRes.map_provider_mapbox)),
                            MapType.Terrain.ordinal, getActivity().getString(StringRes.url_mapbox_terrain), "",
                            0, 21).withOverlay(true))
                    }

                    MapLayerItems.add(MapLayerItem(
                        StringFormatter.format(context.getString(StringRes.map_type_outdoors), context.getString(StringRes.map_provider_windy)
                        ),
                        MapType.Normal.ordinal, getActivity().getString(StringRes.url_windy_outdoor),"", 0, 20).withOverlay(true))
                    // OSM is always the last entry outside the China edition, and it uses the
                    // template from getOsmUrl.
                    MapLayerItems.add(MapLayerItem(
                        context.getString(StringRes.map_provider_osm),
                        MapType.Normal.ordinal, getOsmUrl(), "abc", 0, 19).withOverlay(true))

                }
            }
            return MapLayerItems
        }

        /**
         * Replaces the literal "{0}" in the resource text with the shared policy-change notice.
         * The Google and GPXZ message builders do the same.
         */
        fun getBingKeyMessage(context: Context): String {
            return context.getString(StringRes.message_bing_key).replace(
                "{0}",
                context.getString(StringRes.message_possible_policy_change)
            )
        }

        /**
         * Returns [min km, max km, first bearing, last bearing] as seen from latLng; slot 0 of
         * each distanceAndBearing result is meters and slot 1 is the bearing. From inside the
         * bounds, the result is [0, farthest corner, 0, 360].
         */
        fun getLatLngRange(latLng: GeoPoint, bounds: LatLngBounds2): DoubleArray {
            val ne = GeoMath.distanceAndBearing(latLng, bounds.northeast)
            val sw = GeoMath.distanceAndBearing(latLng, bounds.southwest)
            val nw = GeoMath.distanceAndBearing(latLng, GeoPoint.create(bounds.northeast.latitude, bounds.southwest.longitude))
            val sn = GeoMath.distanceAndBearing(latLng, GeoPoint.create(bounds.southwest.latitude, bounds.northeast.longitude))
            // distance and direction to each corner

            if (bounds.contains(latLng)) {
                val distances = listOf(ne[0], sw[0], nw[0], sn[0])
                return doubleArrayOf(0.0, Collections.max(distances)/1000.0, 0.0, 360.0)
            } else {
                // If the latitude lies within the box, the nearest points are on the east and west
                // edges at that latitude, so they are added to the corners before taking the
                // minimum.
                if (isBetween(latLng.latitude, bounds.northeast.latitude, bounds.southwest.latitude)) {
                    val nn = GeoMath.distanceAndBearing(latLng, GeoPoint.create(latLng.latitude, bounds.northeast.longitude))
                    val sq = GeoMath.distanceAndBearing(latLng, GeoPoint.create(latLng.latitude, bounds.southwest.longitude))

                    val distances = listOf(ne[0], sw[0], nw[0], sn[0], nn[0], sq[0])
                    val angleRange = longitudeRange(ne[1], sw[1], nw[1], sn[1], nn[1], sq[1])
                    return doubleArrayOf(Collections.min(distances)/1000.0, Collections.max(distances)/1000.0,
                        angleRange[0], angleRange[1])
                } else if (isBetweenWrapped(latLng.longitude, bounds.southwest.longitude, bounds.northeast.longitude)) {
                    // Likewise, if the longitude is inside the possibly wrapped span, points on
                    // the north and south edges at that longitude are added.
                    val nn = GeoMath.distanceAndBearing(latLng, GeoPoint.create(bounds.northeast.latitude, latLng.longitude))
                    val sq = GeoMath.distanceAndBearing(latLng, GeoPoint.create(bounds.southwest.latitude, latLng.longitude))

                    val distances = listOf(ne[0], sw[0], nw[0], sn[0], nn[0], sq[0])
                    val angleRange = longitudeRange(ne[1], sw[1], nw[1], sn[1], nn[1], sq[1])
                    return doubleArrayOf(Collections.min(distances)/1000.0, Collections.max(distances)/1000.0,
                        angleRange[0], angleRange[1])
                } else {
                    // Otherwise the nearest point is a corner, so the four corners are enough.
                    val distances = listOf(ne[0], sw[0], nw[0], sn[0])
                    val angleRange = longitudeRange(ne[1], sw[1], nw[1], sn[1])
                    return doubleArrayOf(Collections.min(distances)/1000.0, Collections.max(distances)/1000.0,
                        angleRange[0], angleRange[1])
                }
            }
        }

        /**
         * Same "{0}" substitution as getBingKeyMessage, using the Google key message.
         */
        fun getGoogleKeyMessage(context: Context): String {
            return context.getString(StringRes.message_google_key).replace(
                "{0}",
                context.getString(StringRes.message_possible_policy_change)
            )
        }

        /**
         * Builds a Google tile template for the given layer code. In maps mode 1 it uses the
         * current mirror host from MirrorHosts; otherwise it uses a custom host name if one is
         * set; otherwise it uses the default mt{server} host.
         */
        protected fun getGoogleTileUrl(lyrs: String): String {
            if (MainActivity.getGoogleMapsMode() == 1) {
                return String.format("https://%s/maps/vt?lyrs=%s&hl={locale}" +
                        "&gl=CN&src=app&x={x}&y={y}&z={z}&s=Galile&scale=2",
                    MirrorHosts.getPool().getHost(MirrorHosts.getIndex()),
                    lyrs);
            } else {
                // A custom server given as a host name
                return if (!MainActivity.getCustomMapServer().isNullOrBlank() &&
                    !MainActivity.getCustomMapServer()!!.startsWith("http")
                    ) {
                    // Custom host case: the host string is used as it stands, with "/lyrs=" in the
                    // path in place of the query form used in mode 1.
                    String.format("https://%s/maps/vt/lyrs=%s&hl={locale}" +
                            "&gl=CN&x={x}&y={y}&z={z}&s=Galile&scale=2", MainActivity.getCustomMapServer(), lyrs);
                } else {
                    // Default host; the {server} and {locale} placeholders are left in the
                    // template.
                    String.format("https://mt{server}.google.com/vt/lyrs=%s&hl={locale}" +
                            "&gl=CN&x={x}&y={y}&z={z}&s=Galile&scale=2", lyrs)
                }
            }
        }

        /**
         * In mode 1, the "maps.googleapis.com" host in the resource URL is swapped for the current
         * mirror host; otherwise the resource text is returned as it stands.
         */
        fun getLocalizedUrl(context: Context, id: Int): String {
            var url = context.getString(id)
            if (MainActivity.getGoogleMapsMode() == 1) {
                // Once cached, an id keeps the host chosen at that moment, even if the mirror
                // index changes later.
                return if (urls.containsKey(id)) {
                    urls[id]!!
                } else {
                    url = url.replace("maps.googleapis.com",
                        MirrorHosts.getPool()
                            .getHost(MirrorHosts.getIndex())
                    )

                    urls[id] = url
                    url
                }
            } else {
                return url
            }
        }

        /**
         * Same "{0}" substitution as getBingKeyMessage, using the GPXZ key message.
         */
        fun getGpxzKeyMessage(context: Context): String {
            return context.getString(StringRes.message_gpxz_key).replace(
                "{0}",
                context.getString(StringRes.message_possible_policy_change)
            )
        }
    }
}
