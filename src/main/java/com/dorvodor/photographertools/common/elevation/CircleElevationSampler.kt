/*
 * Samples terrain elevation around a center point, on a circle whose radius is the distance to a
 * second point, so elevation can later be read by direction. The caller first calls
 * collectUnresolvedPoints, fetches the points it returns, and hands them back to setElevations.
 * After that, getElevationAt resolves an angle through latLngBySample to a point, and through
 * elevationByLatLng to that point's elevation. Both maps and the two endpoint elevations persist
 * between calls.
 */
package com.dorvodor.photographertools.common.elevation

import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.PlanItApp
import ephemeris.geo.GeoPoint
import geomath.AngleUtils
import geomath.GeoMath
import terrain.ElevationResult
import kotlin.math.ceil
import kotlin.math.floor

class CircleElevationSampler(private val mCenterLatLng: GeoPoint, private val mCircleLatLng: GeoPoint) : ElevationResult() {
    private val elevationByLatLng = HashMap<GeoPoint, Double>()
    private val latLngBySample = HashMap<Double, GeoPoint>()
    var centerElevation: Double = 0.0
        private set
    var circleElevation: Double = 0.0
        private set
    val center: GeoPoint
        get() = mCenterLatLng
    val circle: GeoPoint
        get() = mCircleLatLng

    var scale: Int = 1  // samples per degree

    /**
     * start is floored and end ceiled, so the arc covers both bounds in whole degrees; fromCache
     * picks getCachedValue over the manager instance's getCachedElevation.
     */
    fun collectUnresolvedPoints(startAngle: Float, endAngle: Float, fromCache: Boolean): List<GeoPoint> {
        val start = floor(startAngle.toDouble()).toInt()
        val end = ceil(endAngle.toDouble()).toInt()

        val result = DoubleArray(2)
        val pointsToGo = ArrayList<GeoPoint>()
        // This local hides the property, so the property is set only through this.centerElevation,
        // and only when a value is found.
        val centerElevation = if (fromCache) {
            ElevationManager.getCachedValue(mCenterLatLng, true)
        } else {
            ElevationManager.getInstance().getCachedElevation(PlanItApp.resourceProvider, mCenterLatLng)
        }
        if (centerElevation == null) {
            pointsToGo.add(mCenterLatLng)
        } else {
            this.centerElevation = centerElevation
        }
        val circleElevation = if (fromCache) {
            ElevationManager.getCachedValue(mCircleLatLng, true)
        } else {
            ElevationManager.getInstance().getCachedElevation(PlanItApp.resourceProvider, mCircleLatLng)
        }
        if (circleElevation == null) {
            pointsToGo.add(mCircleLatLng)
        } else {
            this.circleElevation = circleElevation
        }
        // result[0] is the distance from the center to the circle point, used below as the radius
        // of every sample.
        GeoMath.computeInverse(mCenterLatLng, 0.0, mCircleLatLng, 0.0, result)

        var sampleAngle = AngleUtils.span(start.toDouble(), end.toDouble()).toInt()
        // With start 10, a span s of 11 and scale 2, the loop runs i from 20 to 42, giving angles
        // 10.0 to 21.0 in half-degree steps.
        sampleAngle = (start + sampleAngle) * scale
        for(i in start*scale..sampleAngle ) {
            // The same normalize and round is done in getElevationAt, so lookup keys match.
            val sample = StringUtils.roundKey(AngleUtils.normalizeAngle(i.toDouble() / scale))
            val destination = GeoMath.destinationAt(mCenterLatLng, result[0], sample)
            val pt = GeoPoint.of(destination[0], destination[1])
            latLngBySample[sample] = pt
            val elevation = if (fromCache) {
                ElevationManager.getCachedValue(pt, true)
            } else {
                ElevationManager.getInstance().getCachedElevation(PlanItApp.resourceProvider, pt)
            }
            if (elevation == null) {
                pointsToGo.add(pt)
            } else {
                elevationByLatLng[pt] = elevation
            }
        }
        return pointsToGo
    }

    /**
     * Nothing is stored unless both lists match in size; for a repeated point the last value wins.
     */
    fun setElevations(latLngs: List<GeoPoint>, elevations: DoubleArray?) {
        if (elevations != null && latLngs.size == elevations.size) {
            val total = latLngs.size
            for (i in 0 until total) {
                val pt = latLngs[i]
                if (pt == mCenterLatLng) {
                    this.centerElevation = elevations[i]
                } else if (pt == mCircleLatLng) {
                    this.circleElevation = elevations[i]
                } else {
                    elevationByLatLng[pt] = elevations[i]
                }
            }
        }
    }

    /**
     * Only angles that were sampled resolve; other angles, or samples still unresolved, give null.
     */
    fun getElevationAt(angle: Double): Double? {
        val pt = latLngBySample[StringUtils.roundKey(AngleUtils.normalizeAngle(angle))]
        return if (pt != null) {
            elevationByLatLng[pt]
        } else null
    }
}
