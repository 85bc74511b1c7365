/*
 * Finds the marker at or near a map point and uses it to correct elevations. Two one-entry caches,
 * one for findMarkerAt and one for findNearestMarker, are keyed by the last point queried.
 * DataManager's dirty flag forces a fresh search; the search that sees the flag clears it and also
 * drops the other cache's key, so that cache searches again on its next call. correctElevation and
 * getTerrainElevation use the exact-match cache to add the marker's height and GeoConstants'
 * default height to the terrain elevation.
 */
package com.dorvodor.photographertools.common

import com.planitphoto.photo.entity.Marker
import com.dorvodor.photographertools.common.elevation.ElevationManager
import constants.GeoConstants
import data.DataManager
import ephemeris.geo.GeoPoint as LatLng
import overlay.KmlPolygon
import java.util.Collections
import kotlin.math.max

object MarkerFinder {
    private var cachedMarker: Marker? = null
    private var cachedLatLng: LatLng? = null

    @JvmStatic
    fun correctElevation(elevation: Double, latLng: LatLng?): Double {
        var loc = getCachedMarkerFor(latLng)

        // An absolute-height marker discards the terrain elevation. Its height is divided by 1000,
        // so 1500 adds 1.5, and the default height is added in both branches.
        var elv: Double
        if (loc != null) {
            elv = if (loc.isAbsoluteHeight()) 0.0 else elevation
            elv += loc.getHeight() / 1000.0
            elv += GeoConstants.getDefaultHeight()
        } else {
            elv = elevation + GeoConstants.getDefaultHeight()
        }

        return elv
    }

    @JvmStatic
    fun getCachedMarkerFor(latLng: LatLng?): Marker? {
        // A null point returns the previous result without searching.
        return if (latLng != null) {
            val isDirty = DataManager.isDirty()
            if (!isDirty && (cachedLatLng != null) && ((cachedLatLng!!) == latLng)) {
                return cachedMarker
            } else {
                val loc = findMarkerAt(latLng)
                // The dirty flag is cleared below for both caches, so the other cache's key is
                // dropped here to make its next lookup search again.
                if (isDirty) cachedSearchLatLng = null
                cachedLatLng = latLng.copy()
                cachedMarker = loc
                DataManager.setDirty(false)
                loc
            }
        } else cachedMarker
    }

    @JvmStatic
    fun findNearestMarker(latLng: LatLng?): Marker? {
        // Starts from markers near the point and adds every visible marker from MainActivity. A
        // marker present in both lists cannot change the winner, because only a strictly larger
        // weight replaces it.
        val markers = DataManager.findMarkersNear(MapUtils.getBoundsAround(latLng), false)
        Collections.synchronizedCollection(MainActivity.getMarkers().values).forEach {
            if (it.isVisible()) {
                markers.add(it)
            }
        }

        val dirtySet = DataManager.getVisitedSet()

        // the marker in range with the largest weight wins
        var nearestMarker: Marker? = null
        var maxWeight = 0.0
        for (marker in markers) {
            if (!DataManager.isUnvisited(marker, dirtySet)) {
                // The diameter is divided by 1000 and halved, and the radius is at least 1.0; for
                // example, 4000 gives 2.0.
                val r = (marker.getDiameter() / 1000f / 2).toDouble()
                // Because the comparison is strict, a weight of 0 or less never wins, and on a tie
                // the first marker seen is kept.
                if (MapUtils.distanceMeters(marker.getLatLng(), latLng) < max(1.0, r) && marker.getWeight() > maxWeight) {
                    maxWeight = marker.getWeight()
                    nearestMarker = marker
                }
            }
        }

        return nearestMarker
    }

    private var cachedSearchMarker : Marker? = null
    private var cachedSearchLatLng: LatLng? = null

    @JvmStatic
    fun getCachedNearestMarker(latLng: LatLng?): Marker? {
        return if (latLng != null) {
            val isDirty = DataManager.isDirty()
            if (!isDirty && (cachedSearchLatLng != null) && ((cachedSearchLatLng!!) == latLng)) {
                return cachedSearchMarker
            } else {
                val loc = findNearestMarker(latLng)
                // Mirrors getCachedMarkerFor: because the dirty flag is cleared for both caches,
                // the exact-match key is dropped here.
                if (isDirty) cachedLatLng = null
                cachedSearchLatLng = latLng.copy()
                cachedSearchMarker = loc
                DataManager.setDirty(false)
                loc
            }
        } else cachedSearchMarker
    }

    /**
     * KML polygon markers match only when one of their polygon shapes contains the point, with no
     * distance fallback. Other markers match within max(1.0, diameter/2000) of their centre.
     */
    private fun matchesMarker(latLng: LatLng, marker: Marker?): Marker? {
        if (marker != null) {
            if (marker.getShapeType() != null && marker.getShapeType()!!.contains("kml_polygon")) {
                val model = marker.getKmlModel()
                if (model != null) {
                    model.getShapes().forEach {
                        if (it is KmlPolygon) {
                            if (it.containsPoint(latLng.latitude, latLng.longitude)) {
                                val m = marker
                                return m
                            }
                        }
                    }
                }

                return null
            }

            val r = (marker.getDiameter() / 1000f / 2f).toDouble()
            if (MapUtils.distanceMeters(marker.getLatLng(), latLng) < max(1.0, r)) {
                return marker
            }
        }

        return null
    }

    fun getTerrainElevation(latLng: LatLng): Double {
        var elevation = ElevationManager.getInstance().getElevation(latLng)

        // NaN means the manager had no elevation. In that case the cached value, or 0.0 if there
        // is none, is used and stored back so later calls reuse it.
        if (elevation.isNaN()) {
            // fall back to the cached value if the elevation is not available
            val cachedElevation = ElevationManager.getCachedValue(latLng, true)
            elevation = cachedElevation ?: 0.0
            // put value in to cache so that it may be used later.
            ElevationManager.getInstance().putCachedElevation(latLng, elevation)
        }
        // Because correctElevation always adds the default height, the result is never the raw
        // terrain value.
        elevation = correctElevation(elevation, latLng)

        return elevation
    }

    fun getCachedMarker(): Marker? {
        return cachedMarker
    }

    fun getCachedSearchMarker(): Marker? {
        return cachedSearchMarker
    }

    fun findMarkerAt(latLng: LatLng): Marker? {
        val serverMarkers = Collections.synchronizedCollection(MainActivity.getMarkers().values)

        return findMarkerIn(latLng, serverMarkers)
    }

    fun findMarkerIn(latLng: LatLng, serverMarkers: Collection<Marker>): Marker? {
        // nearby local markers first, then server markers, ordered by distance
        val dirtyMarkers = sequence<Marker> {
            // Only travel-category markers qualify, and local ones must also pass the visited
            // check.
            val list = DataManager.findMarkersNear(MapUtils.getBoundsAround(latLng))
            if (list.isNotEmpty()) {
                val dirtySet = DataManager.getVisitedSet()
                yieldAll(list.asSequence().filter { MarkerHelper.isTravel(it.getCategory()) && !DataManager.isUnvisited(it, dirtySet) })
            }
            if (serverMarkers.isNotEmpty()) {
                yieldAll(serverMarkers.asSequence().filter { MarkerHelper.isTravel(it.getCategory()) })
            }
        }.sortedWith { maker, another ->
            compareValues(
                MapUtils.distanceMeters(maker.getLatLng(), latLng),
                MapUtils.distanceMeters(another.getLatLng(), latLng)
            )
        }

        // The stable sort runs through the whole sequence before the first match test, so at equal
        // distance local markers come before server ones. Returns null when nothing matches.
        return dirtyMarkers.firstOrNull { matchesMarker(latLng, it) != null }
    }

    /**
     * Clear marker and latLng cached by getCachedMarkerFor()
     */
    fun clearCache() {
        // Leaves the dirty flag and the search cache untouched.
        cachedMarker = null
        cachedLatLng = null
    }

    fun clearSearchCache() {
        // Clears only the nearest-marker cache; the exact-match cache keeps its entry.
        cachedSearchMarker = null
        cachedSearchLatLng = null
    }
}
