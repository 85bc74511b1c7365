/*
 * Holds terrain elevation along a straight line between two points, or along a path parsed from a
 * coordinate string, and derives elevation ranges, slopes, ascent and descent from it. Sample
 * positions live in latLngByIndex keyed by their order, and elevations live in pointMap keyed by
 * position. An index resolves through both maps, and a missing entry in either means the value is
 * not known yet. The usual order is sampleElevations, then setElevations for the points it
 * returned, then the compute methods, which read points by index. A parsed path also fills points,
 * which samples and getSmoothedElevation read first.
 */
package com.dorvodor.photographertools.common.elevation

import ephemeris.geo.AltitudePoint
import ephemeris.geo.GeoPoint
import geomath.GeoMath
import app.ephemeris.AppPreferences
import terrain.ElevationPoint
import terrain.ElevationResult
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap

class ElevationProfile(private var mStartLatLng: GeoPoint, private var mEndLatLng: GeoPoint): ElevationResult() {

    private var startElevation = 0.0
    private var endElevation = 0.0
    val latLngByIndex = ConcurrentHashMap<Int, GeoPoint>()
    val pointMap = ConcurrentHashMap<GeoPoint, ElevationPoint>()
    var starting: GeoPoint
        get() = mStartLatLng
        set(value) {
            mStartLatLng = value
        }
    var ending: GeoPoint
        get() = mEndLatLng
        set(value) {
            mEndLatLng = value
        }
    var maxElevation = 0.0
        private set
    val pointCount: Int
        get() = latLngByIndex.size
    /**
     * Parsed paths return points directly; otherwise indices are walked from 0 and the list stops
     * at the first index without a resolved elevation.
     */
    val samples: List<ElevationPoint>
        get() {
            if (points.size > 0) return points

            val result = ArrayList<ElevationPoint>()
            for (i in 0 until latLngByIndex.size) {
                val point = getPointAt(i) ?: break
                result.add(point)
            }
            return result
        }
    var totalAscent = 0.0
        private set
    private var totalDescent = 0.0
    /**
     * Walks consecutive index pairs, stopping at a missing index and skipping pairs without
     * elevation. For 100, 120, 110 it gives ascent 20 and descent -10, since descent adds the
     * negative differences; equal neighbours add nothing.
     */
    fun computeAscentDescent() {
        totalAscent = 0.0
        totalDescent = 0.0
        for (i in 0 until latLngByIndex.size - 1) {
            val pt1 = latLngByIndex[i]
            val pt2 = latLngByIndex[i+1]
            if (pt1 == null || pt2 == null) break

            val p1 = pointMap[pt1]
            val p2 = pointMap[pt2]
            if (p1 == null || p2 == null) continue
            if (p2!!.elevation!! > p1.elevation!!) {
                // ascent
                totalAscent += p2.elevation!! - p1.elevation!!
            } else if (p2.elevation!! < p1.elevation!!) {
                // descent
                totalDescent += p2.elevation!! - p1.elevation!!
            }
        }
    }
    var maxGradient = 0.0

    var profileMin: Double = 0.0

    /**
     * The colours of the sight line over the samples; computed from them until set.
     */
    var pointIndexes: IntArray? = null
        get() = field ?: ElevationAvailability.getColors(samples)
    /**
     * Tracks the largest slope and lowest value over rising steps, and the deepest point below the
     * start elevation plus the altitude offset over the other steps. If any index lacks a point,
     * it returns before any bound is set.
     */
    fun computeProfileBounds() {
        // maxSlope starts at -3 degrees in radians, so it never ends below that.
        var max = -3.0
        max = Math.toRadians(max)

        var min = Integer.MAX_VALUE.toDouble()
        val offset = getElevationAt(0) + AppPreferences.getAltitudeOffset()
        // largest drop below the observer elevation
        var maxDrop = Integer.MIN_VALUE.toDouble()
        for (i in 1 until latLngByIndex.size) {
            val prev = getPointAt(i -1) ?: return
            val p = getPointAt(i) ?: return
            val s = p.slope
            if (p.elevation!! > prev.elevation!!) {
                if (s > max) {
                    max = s
                }
                val lowest = p.lowest
                if (lowest < min) {
                    min = lowest
                }
            } else if (offset - p.elevation!! > maxDrop) {
                maxDrop = offset - p.elevation!!
            }

        }

        // With no rising step, min stays at Integer.MAX_VALUE, so profileMin falls back to the
        // offset start elevation.
        profileMin = if (min > offset) offset else min
        profileMax = maxDrop
        maxSlope = max
    }

    var profileMax: Double = 0.0
        private set
    var maxSlope: Double = 0.0
        private set
    var enabled: Boolean = false

    /** The route drawn for the profile on the map, and whether it runs from the end back. */
    var path: List<GeoPoint>? = null
    var reversed = false

    /** The length of the whole profile. */
    var totalDistance = 0.0

    // where a sight line along the profile first meets the ground
    var obstacleDistance = 0.0
    var obstacleLatLng: GeoPoint? = null
    var obstacleElevation = 0.0

    /**
     * Scans indices until one is missing, skipping unresolved elevations. It widens the range by a
     * quarter of its size: for 200 to 600 the margin is 100, giving a minimum of 100 and a maximum
     * of 700 when useScreenSize is set.
     */
    fun computeElevationRange(useScreenSize: Boolean) {
        maxElevation = 0.0

        minElevation = 10000.0

        for (i in 0 until latLngByIndex.size) {
            val pt = latLngByIndex[i] ?: break
            val p = pointMap[pt] ?: continue

            if (p.gradient > maxGradient) {
                maxGradient = p.gradient
            }

            // Only the start point gets the altitude offset, and only for the maximum.
            val offset = if (i == 0) AppPreferences.getAltitudeOffset() else 0.0

            if (p.elevation!! + offset > maxElevation) {
                maxElevation = p.elevation!! + offset
            }
            if (p.elevation!! < minElevation) {
                minElevation = p.elevation!!
            }
        }

        val margin = (maxElevation - minElevation)/4
        if (minElevation > 0.0) {
            minElevation -= margin
        }

        if (useScreenSize) {
            maxElevation += margin
        }
    }
    var minElevation = 10000.0
        private set
    val points: MutableList<ElevationPoint> = Vector()

    /**
     * numberOfSamples of -1 means 100. It returns every sample position still lacking an
     * elevation, with the end point last.
     */
    fun sampleElevations(numberOfSamples: Int): List<GeoPoint> {
        val sampleCount = if (numberOfSamples != -1) numberOfSamples else 100

        val result = DoubleArray(2)
        val pointsToGo = ArrayList<GeoPoint>(sampleCount)

        var elevation = ElevationManager.getInstance().getElevationOrFetch(mStartLatLng, false)
        if (elevation == null) {
            pointsToGo.add(mStartLatLng)
        } else {
            startElevation = elevation
            pointMap[mStartLatLng] = ElevationPoint(mStartLatLng, elevation)
        }
        val endPointElevation = ElevationManager.getInstance().getElevationOrFetch(mEndLatLng, false)

        if (endPointElevation != null) {
            endElevation = endPointElevation
            pointMap[mEndLatLng] = ElevationPoint(mEndLatLng, endPointElevation)
        }

        GeoMath.computeInverse(mStartLatLng, 0.0, mEndLatLng, 0.0, result)

        // result[0] times 1000 is compared with the metre limit; the cap changes only the number
        // of samples, while positions below still spread over the full result[0].
        var dist = result[0] * 1000
        val maxDistance = AppPreferences.getMaxDistanceMeters(true)
        if (dist > maxDistance) {
            dist = maxDistance.toDouble()
        }

        // For short paths there is one sample per 30 m of dist. With dist 1500 and 100 samples
        // requested, 50 are used. At least 2 are kept so start and end each get an index.
        val sampleCount1 = if (dist < sampleCount * 30) (dist / 30).toInt() else sampleCount
        // For dist 45, sampleCount1 is 1 and becomes 2, so the loop adds nothing and only start
        // and end are indexed.
        val sampleCount2 = sampleCount1.coerceAtLeast(2)

        latLngByIndex[0] = mStartLatLng

        // The end occupies the last index, and the loop fills only the indices between start and
        // end, evenly spaced.
        latLngByIndex[sampleCount2 - 1] = mEndLatLng
        for(i in 1 until sampleCount2 -1) {
            // Sample i lies at the fraction i/(sampleCount2 - 1) of result[0] from the start, in
            // the direction result[1].
            val destination = GeoMath.destination(mStartLatLng, result[0] * i / (sampleCount2 - 1), result[1])
            val pt = GeoPoint.of(destination[0], destination[1])

            elevation = ElevationManager.getInstance().getElevationOrFetch(pt, false)
            latLngByIndex[i] = pt
            if (elevation == null) {
                pointsToGo.add(pt)
            } else {
                pointMap[pt] = ElevationPoint(pt, elevation)
            }
        }
        if (endPointElevation == null) {
            pointsToGo.add(mEndLatLng)
        }

        return pointsToGo
    }

    /**
     * Nothing is stored unless both lists match in size. Each value also goes into pointMap and
     * the manager's cache, so later lookups find it.
     */
    fun setElevations(latLngs: List<GeoPoint>, elevations: DoubleArray?) {
        if (elevations != null && latLngs.size == elevations.size) {
            val total = latLngs.size
            for (i in 0 until total) {
                val pt = latLngs[i]
                if (pt == mStartLatLng) {
                    startElevation = elevations[i]
                } else if (pt == mEndLatLng) {
                    endElevation = elevations[i]
                }
                pointMap[pt] = ElevationPoint(pt, elevations[i])
                ElevationManager.getInstance().putCachedElevation(pt, elevations[i])
            }
        }
    }

    /**
     * Returns 0.0 both for an unknown index and for an unresolved or null elevation, so zero
     * cannot be told apart from missing.
     */
    fun getElevationAt(index: Int): Double {
        val pt = latLngByIndex[index]
        if (pt != null) {
            val p = pointMap[pt]
            if (p != null) {
                return p.elevation ?: 0.0
            }
        }
        return 0.0
    }

    fun getPointAt(index: Int): ElevationPoint? {
        val pt = latLngByIndex[index]
        return if (pt != null) {
            pointMap[pt]
        } else null
    }

    /**
     * Averages each point with its neighbours in points: for 10, 20, 60, index 1 gives 30, and the
     * ends average two values.
     */
    fun getSmoothedElevation(index: Int): Double {
        return when {
            points.size == 0 -> 0.0
            points.size == 1 -> points[index].elevationValue
            index == 0 -> (points[index].elevationValue + points[index + 1].elevationValue) / 2
            index == points.size - 1 -> (points[index - 1].elevationValue + points[index].elevationValue) / 2
            else -> (points[index - 1].elevationValue + points[index].elevationValue + points[index + 1].elevationValue) / 3
        }
    }

    companion object {

        /**
         * Tokens are split on single spaces and trailing empty tokens dropped; the first token
         * decides plain or GCJ coordinates, and any other first token gives null.
         */
        fun parseKml(model: String): ElevationProfile? {
            var floats = Regex(" ").split(model, 0)
            var len = floats.indexOfLast { it.isNotEmpty() }
            if (len >= 0) {
                floats = floats.take(len + 1)
            } else {
                floats = listOf()
            }
            return if ("kml_linestring" == floats.getOrNull(0)) {
                buildFromCoordinates(floats, false)
            } else if ("kml_linestring_gcj" == floats.getOrNull(0)) {
                buildFromCoordinates(floats, true)
            } else {
                null
            }
        }

        /**
         * The profile starts with placeholder ends that are replaced once coordinates are parsed.
         * Tokens from index 2 on are read as comma-separated triples, and tokens with fewer than
         * three fields or a bad number are skipped.
         */
        fun buildFromCoordinates(ss: List<String>, fromGcj: Boolean): ElevationProfile {
            val profile = ElevationProfile(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.0))
            var distance = 0.0
            for(i in 2..ss.size-1) {
                val crd = ss[i]
                var floats = Regex(",").split(crd, 0)
                val len = floats.indexOfLast { it.isNotEmpty() }
                if (len >= 0) {
                    floats = floats.take(len + 1)
                } else {
                    floats = listOf()
                }
                if (floats.size < 3) continue

                val x = floats[0]
                val y = floats[1]
                try {
                    // The first field is taken as longitude and the second as latitude, so dx
                    // holds the latitude.
                    var dx = y.toDouble()
                    var dy = x.toDouble()
                    if (fromGcj) {
                        val converted = GeoPoint.fromGcj(dx, dy)
                        dx = converted.latitude
                        dy = converted.longitude
                    }
                    // The third field is divided by 1000. A zero value is replaced by a fetched
                    // elevation, and a null fetch becomes 0.0.
                    var elevation: Double? = floats[2].toDouble() / 1000
                    if (elevation == 0.0) {
                        elevation = ElevationManager.getInstance().getElevationOrFetch(GeoPoint(dx, dy), true)
                    }
                    val pt = AltitudePoint(dx, dy, elevation ?: 0.0)
                    // Coordinates are stored in the order they parse, so the first coordinate is
                    // index 0.
                    val idx = profile.points.size
                    profile.latLngByIndex[idx] = pt
                    val p = ElevationPoint(pt, elevation)
                    profile.pointMap[pt] = p
                    profile.points.add(p)
                    if (idx > 0) {
                        val result = DoubleArray(2)
                        // Distance accumulates along the segments between consecutive parsed
                        // points, and the gradient is the elevation change over the segment
                        // length.
                        GeoMath.computeInverse(pt, p.elevation!!, profile.points[idx - 1].point, profile.points[idx - 1].elevation!!, result)
                        distance += result[0]
                        p.distance = distance
                        p.gradient = ((p.elevation!! - profile.points[idx - 1].elevation!!) / result[0])
                    }
                } catch (ignored: NumberFormatException) {
                }
            }

            // Indices are dense from 0, so size - 1 is the last point; with no parsed coordinate,
            // the !! throws here.
            profile.starting = profile.latLngByIndex[0]!!
            profile.ending = profile.latLngByIndex[profile.latLngByIndex.size - 1]!!
            profile.totalDistance = distance

            profile.computeElevationRange(true)
            profile.computeAscentDescent()

            return profile
        }
    }
}
