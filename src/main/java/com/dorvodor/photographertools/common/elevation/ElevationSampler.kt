/*
 * Casts sight lines from a center across a range of directions in fixed 30 m steps. Each step is
 * classified by whether its altitude angle from the center exceeds the highest one seen nearer
 * along that line. Profiles are built once per angle and cached. updateSamples merges them into
 * visibilityTypes, keeping the strongest class at each step index, and getSampleDistances turns
 * qualifying indices into distances. setCenter must supply a center before updateSamples; a new
 * center, or a changed maximum distance, empties both the cache and the merged list.
 */
package com.dorvodor.photographertools.common.elevation

import com.dorvodor.photographertools.common.MarkerFinder
import ephemeris.geo.GeoPoint
import ephemeris.geo.ProfilePoint
import ephemeris.geo.ProfilePoint.PointVisibility
import geomath.AngleUtils
import geomath.GeoMath
import app.ephemeris.AppPreferences
import kotlin.math.floor

class ElevationSampler {
    private val cache = HashMap<Double, List<ProfilePoint>>()
    private val visibilityTypes = ArrayList<PointVisibility>()
    private var center: GeoPoint? = null
    private var centerLatitude = 0.0
    private var centerLongitude = 0.0

    private var cacheVersion = 0

    fun setCenterCoords(lat: Double, lng: Double) {
        centerLatitude = lat
        centerLongitude = lng
    }

    /**
     * Relies on enum order: a slot is only ever raised to a later constant, and it needs
     * visibilityTypes to be at least as long as points.
     */
    private fun mergeVisibility(points: List<ProfilePoint>, visibilityTypes: MutableList<PointVisibility>) {
        for (i in points.indices) {
            val p = points[i]
            if (visibilityTypes[i].ordinal < p.visibility.ordinal) {
                visibilityTypes[i] = p.visibility
            }
        }

    }

    fun clearCache() {
        cache.clear()
        visibilityTypes.clear()
    }

    /**
     * Returns an empty list if the center has no cached elevation. It stops at the first step
     * without a cached elevation, so profiles can be shorter than maxDistance/stepSize; 3000 gives
     * up to 100 steps.
     */
    fun buildProfile(angle: Double, maxDistance: Int): List<ProfilePoint>  {
        val profile = ArrayList<ProfilePoint>()

        val center = center!!
        val centerElevation = ElevationManager.getCachedValue(center, true) ?: return profile
        val correctElevation = MarkerFinder.correctElevation(centerElevation, center)

        var maxAltitudePoint: ProfilePoint? = null

        var lastPoint: ProfilePoint? = null
        var max = -90.0
        var lastVisibility = PointVisibility.INVISIBLE
        for (i in 1..maxDistance/stepSize) {
            val destination = GeoMath.destinationAt(center, i * stepSize / 1000.0, angle)
            val pt = GeoPoint(destination[0], destination[1])

            val p = ProfilePoint()
            val elevation = ElevationManager.getCachedValue(pt, true) ?: break
            p.angle = GeoMath.computeAltitudeAngle(center, correctElevation, pt, elevation)
            if (p.angle > max) {
                if (p.visibility == PointVisibility.INVISIBLE) {
                    p.visibility = PointVisibility.VISIBLE
                }
                lastVisibility = PointVisibility.VISIBLE
                // The running maximum only moves after step 10 (300 m), so nearer steps can be
                // marked visible but never become MAX.
                if (i > 10) {
                    max = p.angle
                    maxAltitudePoint = p
                }
            } else if (i > 1 && lastVisibility == PointVisibility.VISIBLE) {
                lastVisibility = PointVisibility.PEAK
                lastPoint!!.visibility = lastVisibility
            } else {
                lastVisibility = PointVisibility.INVISIBLE
            }
            profile.add(p)
            lastPoint = p
        }
        maxAltitudePoint?.visibility = PointVisibility.MAX
        return profile
    }

    /**
     * Index 0 is skipped, and index i maps to stepSize*(i+1) metres, so index 1 gives 60.
     */
    fun getSampleDistances(allowedType: PointVisibility): List<Int> {
        val result = ArrayList<Int>()
        for (i in 1 until visibilityTypes.size) {
            if (visibilityTypes[i].ordinal >= allowedType.ordinal) {
                result.add(stepSize*(i+1))
            }
        }
        return result
    }

    private val stepSize = 30

    /**
     * Picks the largest step from 1/16 to 16 that is strictly below the target: 3.7 and 4 both
     * give 2.0.
     */
    fun getStepSize(targetPixelSpan: Double): Double {
        return when {
            targetPixelSpan > 16 -> 16.0
            targetPixelSpan > 8 -> 8.0
            targetPixelSpan > 4 -> 4.0
            targetPixelSpan > 2 -> 2.0
            targetPixelSpan > 1 -> 1.0
            targetPixelSpan > 0.5 -> 0.5
            targetPixelSpan > 0.25 -> 0.25
            targetPixelSpan > 0.125 -> 0.125
            else -> 0.0625
        }
    }

    /**
     * The values given to setCenterCoords bound the angle range. Its start is floored to a
     * multiple of the step so cache keys repeat across calls: with 37.3 and step 0.5, the start is
     * 37.0. The loop covers span/step + 1 angles.
     */
    fun updateSamples(pixelPerDegree: Int) {
        val maxDistance = AppPreferences.getMaxDistanceMeters(false)
        if (cacheVersion != maxDistance) {
            clearCache()
            cacheVersion = maxDistance
        }

        val span = AngleUtils.span(centerLatitude, centerLongitude)
        val angleStep = getStepSize(span/pixelPerDegree)

        val floor = floor(floor(centerLatitude/angleStep)*angleStep)
        for (i in 0..(span / angleStep).toInt()) {
            val angle = AngleUtils.normalizeAngle(i*angleStep + floor)
            var profile = cache[angle]
            if (profile == null) {
                profile = buildProfile(angle, maxDistance)
                cache[angle] = profile
            }
            // visibilityTypes grows to this profile's length before merging. A shorter profile
            // keeps the farther steps that other angles gave.
            if (visibilityTypes.size < profile.size) {
                while (visibilityTypes.size < profile.size) {
                    visibilityTypes.add(PointVisibility.INVISIBLE)
                }
            }
            this.mergeVisibility(profile, visibilityTypes)
        }
    }

    /**
     * Null or the same center is ignored, so the cache survives repeated calls.
     */
    fun setCenter(center: GeoPoint?) {
        if (center != null && center != this.center) {
            this.center = center
            clearCache()
        }
    }
}
