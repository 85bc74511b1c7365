/*
 * Answers whether terrain data covers a point, and builds elevation profiles along a bearing or
 * between two points, reading heights from the shared ElevationManager singleton. createLine and
 * createLineBetween fill an ElevationProfile at roughly 90 m spacing. getMaxAngle,
 * getElevationPoints and getColors then derive distances, angles, clearances, visible segments or
 * colours from those samples. buildLine and fillLine instead walk in 10 m steps until the terrain
 * meets a tilted sight line. The geometry treats the earth as a sphere and solves triangles
 * through its centre with the law of sines and law of cosines helpers, and the object also opens
 * the download screen for missing height files after a storage permission request.
 */
package com.dorvodor.photographertools.common.elevation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.MarkerFinder
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.downloadlib.DownloadFastAdapterActivity
import constants.GeoConstants
import app.time.DialogHelper
import ephemeris.geo.ElevationSegment
import ephemeris.geo.GeoPoint
import geomath.GeoMath
import model.DownloadItem
import terrain.ElevationPoint
import app.ephemeris.AppPreferences
import app.ephemeris.ElevationSettings
import text.StringFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object ElevationAvailability {
    fun hasElevationData(lat: Double, lng: Double): Boolean {
        // Any status other than 0 counts as data present; isValidLatLng relies on this for both
        // ends of every line.
        return ElevationManager.getInstance().getDatabase().getDataStatus(lat, lng) != 0
    }

    @JvmStatic
    fun isWithinOfflineArea(lat: Double, lng: Double): Boolean {
        return ElevationManager.getInstance().getDatabase().isOfflineArea(lat, lng)
    }

    @JvmStatic
    fun isValidLatLng(latLng: GeoPoint): Boolean {
        return hasElevationData(latLng.latitude, latLng.longitude)
    }

    /**
     * Samples terrain from p1 out to the maximum distance along azimuth and returns the profile's
     * maxSlope in degrees. It returns null when either end has no data or the line can't be built.
     * Passing null as slope leaves every sample's clearance at 0 before the profile computes its
     * range and bounds.
     */
    fun getMaxAngle(p1: GeoPoint, azimuth: Double): Double? {
        // The value is divided by 1000 because destination is given km here, as fillLine's steps
        // of 0.01 for 10 m show.
        val distance = AppPreferences.getMaxDistance(true) / 1000.0
        val p2 = GeoMath.destination(p1, distance, azimuth)
        val p2_ = GeoPoint(p2[0], p2[1]) // lat, lng

        if (ElevationAvailability.isValidLatLng(p1) && ElevationAvailability.isValidLatLng(p2_)) {
            val line = createLineBetween(p1, p2_)
            if (line != null && line.error == null) {
                val samplePoints = line.samples
                if (samplePoints.isNotEmpty()) {
                    computeDistancesAndAngles(samplePoints, p1, p2_, null)
                    line.computeElevationRange(true)
                    line.computeProfileBounds()
                    return Math.toDegrees(line.maxSlope)
                }
            }
        }

        return null
    }

    /**
     * Starts a profile at p1, walks it with fillLine along the bearing passed as slope, and rates
     * every point before the obstacle when one is found. Null means no data at an end, no
     * elevation at p1, a block at the first step, or no obstacle within the distance.
     */
    fun buildLine(p1: GeoPoint, maxAngle: Double, slope: Double, initialHeightExcess: Double): ElevationProfile? {
        val distance = AppPreferences.getMaxDistance(true) / 1000.0
        val p2 = GeoMath.destination(p1, distance, slope)
        val p2_ = GeoPoint(p2[0], p2[1]) // lat, lng

        if (ElevationAvailability.isValidLatLng(p1) && ElevationAvailability.isValidLatLng(p2_)) {
            val line = ElevationProfile(p1, p2_)

            val elev1 = ElevationManager.getInstance().getElevationOrFetch(p1, true)
            if (elev1 != null) {
                line.latLngByIndex.put(0, p1)
                line.pointMap.put(p1, ElevationPoint(p1, elev1))
                // A negative initialHeightExcess is clamped to 0, so the sight line never starts
                // below the ground at p1.
                val index = fillLine(line, p1, distance, maxAngle, slope, elev1 + Math.max(0.0, initialHeightExcess))
                // fillLine never returns 1 (a block at the first step becomes -1), so a positive
                // index is at least 2 and the loop below runs at least once, leaving minDegrees a
                // real value.
                if (index > 0) {
                    val endPoint = line.getPointAt(index)
                    var minDegrees = Double.MAX_VALUE
                    for (i in index - 1 downTo 1) {
                        val startPoint = line.getPointAt(i)!!
                        val d = startPoint.clearance
                        // Each angle is atan2 of the point's clearance over its distance to the
                        // obstacle; clearance 0.5 at 1.0 before the obstacle gives about 0.46. The
                        // smallest value, in radians as atan2 returns, becomes profileMin.
                        startPoint.angle = atan2(d, endPoint!!.distance - startPoint.distance)
                        if (startPoint.angle < minDegrees) {
                            minDegrees = startPoint.angle
                        }
                    }
                    line.profileMin = minDegrees

                    return line
                }
            }
        }

        return null
    }

    /**
     * Walks out from the start along bearing slope in steps of 10 m and stores each sample at
     * indexes 1, 2, and so on. It returns the index of the first sample whose clearance is at most
     * the target height. It returns -1 when an elevation is unavailable or the very first step is
     * already blocked, and 0 when the walk passes distance without a hit.
     */
    fun fillLine(
        line: ElevationProfile,
        startLatLng: GeoPoint,
        distance: Double,
        maxAngle: Double,
        slope: Double,
        height: Double
    ): Int {
        // The radius at the start's latitude serves the whole walk.
        val earthRadius = GeoMath.earthRadius(startLatLng.latitudeRadians)
        var index = 1
        var offset: Double
        // walk along the line in 10 m steps until the terrain reaches the sight line
        do {
            offset = index * 10.0 / 1000
            val point = GeoMath.destination(startLatLng, offset, slope)
            val latLng = GeoPoint(point[0], point[1]) // lat, lng
            val elevation = ElevationManager.getInstance().getElevationOrFetch(latLng, true) ?: return -1

            val elevationPoint = ElevationPoint(latLng, elevation)
            line.latLngByIndex.put(index, elevationPoint.latLng)
            line.pointMap.put(elevationPoint.latLng, elevationPoint)
            elevationPoint.distance = offset

            // This is the law of sines in the triangle formed by the earth's centre, the start at
            // radius earthRadius + height, and the sight-line point above latLng. The line leaves
            // the start at 90 − maxAngle from the direction to the centre, and the result is that
            // point's distance from the centre. At a central angle of zero the result is
            // earthRadius + height, so lineHeight equals height.
            val lineHeight = lawOfSinesSide(
                MapUtils.getCentralAngle(startLatLng, latLng),
                earthRadius + height,
                Math.toRadians(90 - maxAngle)
            ) - earthRadius
            val clearance = lineHeight - elevationPoint.elevation!!
            elevationPoint.clearance = clearance
            // A clearance exactly equal to the target height already counts as an obstacle.
            if (clearance <= GeoConstants.getTargetHeight()) {
                if (index == 1) {
                    return -1
                }
                line.obstacleDistance = elevationPoint.distance
                line.obstacleLatLng = elevationPoint.latLng
                line.obstacleElevation = elevationPoint.elevation!!
                return index
            }
            index++
        } while (!(offset > distance))
        return 0
    }

    /**
     * Builds a line of lineRange km along azimuth and returns its visible segments, with no
     * horizon altitude filter. It returns null only when an end lacks data. altitude reaches
     * computeMaxSlope as that method's azimuth parameter.
     */
    fun getElevationPoints(
        centerLatLng: GeoPoint,
        azimuth: Double,
        horizonRange: Int,
        lineRange: Int,
        altitude: Double,
        horizonOffset: Double
    ): List<ElevationSegment>? {
        val line = createLine(centerLatLng, azimuth, lineRange)
        return if (line != null) {
            findElevationSegments(line, horizonRange, altitude, horizonOffset, null)
        } else {
            null
        }
    }

    fun createLine(startPoint: GeoPoint, azimuth: Double, maxRangeKm: Int): ElevationProfile? {
        val maxRange = GeoMath.destination(startPoint, maxRangeKm.toDouble(), azimuth)
        val endPoint2 = GeoPoint(maxRange[0], maxRange[1]) // lat, lng

        return createLineBetween(startPoint, endPoint2)
    }

    fun createLineBetween(startPoint: GeoPoint, endPoint: GeoPoint): ElevationProfile? {
        if (ElevationAvailability.isValidLatLng(startPoint) && ElevationAvailability.isValidLatLng(endPoint)) {
            val line = ElevationProfile(startPoint, endPoint)
            // The first value from distanceBetween, divided by 1000, gives the km that
            // sampleElevations splits into steps of 0.09.
            val distance = GeoMath.distanceBetween(startPoint, endPoint)[0] / 1000

            // sampleElevations returns true in every case, so null here comes only from missing
            // data at an end.
            if (sampleElevations(line, distance, 0.09)) {
                return line
            }
        }

        return null
    }

    fun showElevationDownload(activity: Activity, elevationFiles: List<DownloadItem>) {
        // The download offer runs as the callback of the storage permission request.
        MainActivity.shared.getInstance().requestStoragePermission {
            offerElevationDownload(activity, elevationFiles)
        }
    }

    @JvmStatic
    fun slopeToColor(slope: Double): Int {
        val hsv = FloatArray(3)
        // gradient is slope clamped to 0..1. At or below 0 the hue is 0; above 0 it jumps to 30
        // and rises linearly to 144 at 1, so 0.25 gives 58.5, and anything above 1 stays at 144.
        val gradient = max(0.0, min(1.0, slope))

        if (slope <= 0) {
            hsv[0] = 0.0f
        } else {
            val factor = gradient.toFloat()
            hsv[0] = 30 + factor * 114.0f
        }

        hsv[1] = 1.0f
        hsv[2] = 1.0f

        return Color.HSVToColor(hsv)
    }

    /**
     * The URL a request goes to: as given, unless the setting (system property) elevation.server
     * names a server, e.g. "http://localhost:8090", which then takes the place of the URL's host.
     */
    fun toRequestUrl(url: String): String {
        val server = System.getProperty("elevation.server") ?: return url
        return url.replaceFirst(Regex("^[a-z]+://[^/]+"), server)
    }

    private fun offerElevationDownload(activity: Activity, elevationFiles: List<DownloadItem>) {
        val cacheFolder = ElevationManager.getInstance().getCacheFile()
        // Without a cache folder there is nowhere to put the files, so only an alert is shown.
        if (cacheFolder == null) {
            DialogHelper.showAlert(
                activity,
                StringRes.menu_offline_elevation,
                StringRes.error_no_access_to_storage,
                StringRes.action_close
            )
        } else {
            val urls = ArrayList<String>()
            val urlFormatString =
                toRequestUrl(PlanItApp.getInstance().getString(StringRes.planit_url_hgt_file_download_api_request))

            for (file in elevationFiles) {
                // Each file adds exactly one URL. A name ending in .hgt loses those four
                // characters before it fills the template, so a.hgt fills it with a.
                if (file.fileName.endsWith(".hgt")) {
                    urls.add(
                        StringFormatter.format(
                            urlFormatString,
                            file.fileName.substring(0, file.fileName.length - 4)
                        )
                    )
                } else {
                    urls.add(StringFormatter.format(urlFormatString, file.fileName))
                }
            }

            // Every file adds a URL, so the screen opens only when elevationFiles is non-empty.
            if (urls.size > 0) {
                val intent = Intent(activity, DownloadFastAdapterActivity::class.java)
                intent.putStringArrayListExtra("EXTRA_URLS", urls)
                intent.putExtra(
                    "EXTRA_TITLE",
                    activity.getString(StringRes.menu_offline_elevation_download)
                )
                intent.putExtra(
                    "EXTRA_SUB_TITLE",
                    StringFormatter.format(
                        activity.getString(StringRes.message_long_press),
                        activity.getString(StringRes.menu_offline_elevation).lowercase(Locale.getDefault())
                    )
                )
                intent.putExtra(
                    "EXTRA_FOLDER",
                    cacheFolder.path
                )
                intent.putExtra("EXTRA_SUFFIX", ".hgt")
                intent.putExtra("EXTRA_ALL_FILES", false)

                activity.startActivityForResult(
                    intent, 1021
                )
            }
        }
    }

    /**
     * Splits the line into distance / 0.09 km (90 m) intervals (truncated), so 0.45 gives 5
     * intervals and 6 points, stepping lat and lng linearly. Every index gets a position, but only
     * samples with a known elevation enter the point map.
     */
    private fun sampleElevations(line: ElevationProfile, distance: Double, slope: Double): Boolean {
        // Here slope is the step length in km, 0.09 from createLineBetween.
        val numberOfSamples = (distance / slope).toInt()
        // Lat and lng are stepped linearly rather than along a great circle, and each sample's
        // distance is its index times distDelta.
        val latDelta = (line.ending.latitude - line.starting.latitude) / numberOfSamples
        val lngDelta = (line.ending.longitude - line.starting.longitude) / numberOfSamples
        val distDelta = distance / numberOfSamples
        var latLng = line.starting
        var offset = 0.0
        for (i in 0..numberOfSamples) {
            line.latLngByIndex.put(i, latLng)

            val elevation =
                ElevationManager.getInstance().getElevationOrFetch(latLng, true)

            if (elevation != null) {
                val elev = ElevationPoint(latLng, elevation)
                elev.distance = offset

                // Points without an elevation are still indexed, so readers must cope with indexes
                // that are missing from pointMap.
                line.pointMap.put(latLng, elev)
            }

            latLng = GeoPoint(latLng.latitude + latDelta, latLng.longitude + lngDelta)
            offset += distDelta
        }
        return true
    }

    fun sqrtOfProduct(x: Double, y: Double): Double {
        // Returns the square root of 2·x·y; x = 2 and y = 4 give 4.
        return sqrt(x * 2 * y)
    }

    fun lawOfCosinesAngle(a: Double, b: Double, c: Double): Double {
        // Returns the angle opposite side c in a triangle with sides a, b and c; sides 3, 4 and 5
        // give PI/2.
        return acos((a * a + b * b - c * c) / (2 * a * b))
    }

    fun lawOfCosinesSide(a: Double, b: Double, C: Double): Double {
        // Returns the side opposite angle C, which lies between sides a and b; 3, 4 and PI/2 give
        // 5.
        return sqrt(a * a + b * b - 2 * a * b * cos(C))
    }

    fun lawOfSinesSide(x: Double, y: Double, Y: Double): Double {
        // By the law of sines, y is the side opposite the third angle PI − x − Y, and the result
        // is the side opposite Y. In an equilateral triangle (x = Y = PI/3, y = 1) it returns 1.
        // Callers pass the angle at the earth's centre as x and a radius as y.
        return sin(Y) * y / sin(PI - x - Y)
    }

    /**
     * Scans the samples from the far end toward index 0, which acts as the observer. Consecutive
     * points that pass every test are grouped into ElevationSegments that run from the farthest to
     * the nearest passing point, each with its end slopes. line.samples must be non-empty and its
     * first entry non-null.
     */
    private fun findElevationSegments(
        line: ElevationProfile,
        horizonRange: Int,
        altitude: Double,
        horizonOffset: Double,
        horizonAltitude: Double?
    ): List<ElevationSegment> {
        val elevationSegments = line.samples
        val points = ArrayList<ElevationSegment>()

        val centerElevation = elevationSegments[0]

        var foundPoint = false
        var firstPointLatLng: GeoPoint? = null
        var lastPointLatLng: GeoPoint? = null
        var firstSlope = 0.0
        var lastSlope = 0.0
        for (i in elevationSegments.size - 1 downTo 0) {
            val edgePoint = elevationSegments[i]

            // Only points farther than horizonRange can qualify.
            val hasAngleRange =
                if (edgePoint.distance > horizonRange)
                    true else false

            // A negative minimum difference switches this check off; otherwise the point must
            // stand more than that amount above the centre.
            val hasElevationRange =
                if (ElevationSettings.getMinElevationDifference() >= 0)
                    edgePoint.elevation!! - centerElevation.elevation!! > ElevationSettings.getMinElevationDifference()
                else true

            val pointCalculations = DoubleArray(3)
            GeoMath.lineOfSight(
                edgePoint.latLng, edgePoint.elevation!!,
                centerElevation.latLng, centerElevation.elevation!!,
                pointCalculations
            )

            // This is the third value of lineOfSight's output. With horizonAltitude null, as
            // getElevationPoints passes it, every point passes the horizon test.
            val horizonHeight = pointCalculations[2]

            val hasHorizonMatching = if (horizonAltitude != null)
                horizonHeight >= horizonAltitude
            else true

            var slope = 0.0
            // Because of the && order, computeMaxSlope runs only for points that pass the cheaper
            // checks. The call to also stores its result in slope before the comparison with
            // horizonOffset.
            if (hasAngleRange &&
                hasElevationRange &&
                hasHorizonMatching &&
                computeMaxSlope(i, elevationSegments, altitude).also { slope = it } > horizonOffset
            ) {
                if (!foundPoint) {
                    firstPointLatLng = edgePoint.latLng
                    firstSlope = slope
                    foundPoint = true
                }
                lastPointLatLng = edgePoint.latLng
                lastSlope = slope
            } else if (firstPointLatLng != null && lastPointLatLng != null) {
                points.add(
                    ElevationSegment(firstPointLatLng, lastPointLatLng, firstSlope, lastSlope)
                )

                foundPoint = false
                firstPointLatLng = null
                lastPointLatLng = null
            }
        }
        return points
    }

    /**
     * Rates how far the point at i rises clear of the sight line from the centre. It returns 0.0
     * when an end is null or any point in between blocks the line. Otherwise it returns the
     * smallest ratio, over j, of (alpha − the angle at the edge point toward j's ground) to
     * adjustedAlpha, capped at 1.0. With i ≤ 1 nothing lies in between and 1.0 is returned. The
     * value passed as azimuth is added to the centre's radius as a height.
     */
    private fun computeMaxSlope(i: Int, elevationSegments: List<ElevationPoint?>, azimuth: Double): Double {
        if (elevationSegments[0] == null || elevationSegments[i] == null) {
            return 0.0
        }

        val centerLatLng = elevationSegments[0]!!.latLng
        val edgePointLatLng = elevationSegments[i]!!.latLng
        val sideLength = MapUtils.getCentralAngle(centerLatLng, edgePointLatLng) // angle at the earth center
        val earthRadius = GeoMath.earthRadius(centerLatLng.latitudeRadians)

        // The triangle joins the earth's centre, the edge point raised by the target height
        // (skyRadius) and the centre raised by azimuth. sightLength is the side between the two
        // raised points, and alpha is the angle at the raised edge point.
        val skyRadius = earthRadius + (elevationSegments[i]!!.elevation!! + GeoConstants.getTargetHeight())
        val centerElevationRadius = elevationSegments[0]!!.elevation!! + earthRadius + azimuth

        val sightLength = lawOfCosinesSide(skyRadius, centerElevationRadius, sideLength)
        val alpha = lawOfCosinesAngle(skyRadius, sightLength, centerElevationRadius) // angle at the edge point
        val adjustedAlpha = atan2(abs(azimuth), sightLength)

        var maxSlope = 1.0
        ((i - 1) downTo 1).forEach { j ->
            val edgePoint = elevationSegments[j]

            // When azimuth is not positive, points nearer than the minimum distance are skipped
            // and can't block.
            if (azimuth <= 0.0 && edgePoint!!.distance < ElevationSettings.getMinDistance()) {
                return@forEach
            }
            // This is the central angle from the edge point to j, taking the samples as evenly
            // spaced: with i = 10 and j = 4 it is 0.6 of sideLength.
            val adjacentSideLength = (i - j) * sideLength / i
            // height of the sight line above the point j
            val gammaElevation = lawOfSinesSide(adjacentSideLength, skyRadius, alpha) - earthRadius

            // Terrain at or above the sight line at any j marks the whole point as blocked.
            if (gammaElevation - edgePoint!!.elevation!! <= 0.0) {
                return 0.0
            }
            val pointRadius = edgePoint.elevation!! + earthRadius
            val curMaxSlope = (alpha - lawOfCosinesAngle(
                skyRadius,
                lawOfCosinesSide(skyRadius, pointRadius, adjacentSideLength),
                pointRadius
            )) / adjustedAlpha

            if (curMaxSlope < maxSlope) {
                maxSlope = curMaxSlope
            }
        }
        return maxSlope
    }

    /**
     * Gives every non-null sample after index 0 an even share of the line-of-sight distance, an
     * elevation angle seen from the observer (the first elevation plus the observer height), and a
     * clearance. Both end points must be non-null, and index 0 is left untouched.
     */
    fun computeDistancesAndAngles(
        elevationSegments: List<ElevationPoint?>,
        startLatLng: GeoPoint?,
        endLatLng: GeoPoint?,
        slope: Double?
    ) {
        if (elevationSegments[0] == null) {
            return
        }

        val centerObserverAltitude = elevationSegments[0]!!.elevation!! + AppPreferences.getObserverHeight()
        val sideALength = DoubleArray(2)
        GeoMath.lineOfSight(
            startLatLng!!, centerObserverAltitude, endLatLng!!, centerObserverAltitude, sideALength
        )

        // The spacing assumes the samples are spread evenly, as sampleElevations makes them.
        val unitDistance = sideALength[0] / (elevationSegments.size - 1)

        (1 until elevationSegments.size).forEach { index ->
            val elevPoint = elevationSegments[index] ?: return@forEach

            elevPoint.distance = index * unitDistance
            // With slope set, clearance is the observer altitude minus the elevation lowered by
            // tan(slope) × distance. Slope 45°, distance 2, elevation 5 and observer altitude 10
            // give 3, so the clearance is 7. Without slope, the clearance is 0.
            val aAdjust = if (slope != null) {
                elevPoint.elevation!! - tan(Math.toRadians(slope)) * elevPoint.distance
            } else null

            // elevation angle of the point as seen from the center
            var theta = atan2(
                elevPoint.elevation!! - centerObserverAltitude,
                elevPoint.distance
            )
            if (theta > PI / 2.0) {
                theta -= PI
            }

            val b = if (aAdjust != null) {
                centerObserverAltitude - aAdjust
            } else 0.0
            elevPoint.clearance = b
            elevPoint.angle = theta
        }
    }

    /**
     * Measures each sample against the straight line from the start, with its corrected elevation,
     * to the end raised by the observer height. It fills clearance, angle and distance on every
     * point and returns clearance ratios for getColors. It returns null if the first, last or any
     * in-between sample is null; index 0 of the result stays 0.
     */
    fun computeElevationAngles(elevationSegments: List<ElevationPoint?>): DoubleArray? {
        if (elevationSegments[0] == null || elevationSegments[elevationSegments.size - 1] == null) {
            return null
        }

        val startLatLng = elevationSegments[0]!!.latLng
        val endLatLng = elevationSegments[elevationSegments.size - 1]!!.latLng
        val sideB = MapUtils.getCentralAngle(startLatLng, endLatLng)

        val centerPointRadius = MarkerFinder.correctElevation(
            elevationSegments[0]!!.elevation!!,
            startLatLng
        ) + EARTH_RADIUS
        val pointRadius =
            EARTH_RADIUS + (elevationSegments[elevationSegments.size - 1]!!.elevation!! + AppPreferences.getObserverHeight())
        val alphaAngle = lawOfCosinesAngle(
            centerPointRadius,
            lawOfCosinesSide(centerPointRadius, pointRadius, sideB),
            pointRadius
        ) // angle at the center point between the earth center and the end point

        val slopeChangeRates = DoubleArray(elevationSegments.size)
        (1 until elevationSegments.size).forEach { i ->
            val elevSegment = elevationSegments[i] ?: return null

            // The share of the central angle that sample i reaches, assuming even spacing.
            val sideAIndex = i * sideB / (elevationSegments.size - 1)

            val pointToEarthCenterRadius = EARTH_RADIUS + elevSegment.elevation!!
            val sideELength = lawOfCosinesSide(
                centerPointRadius,
                pointToEarthCenterRadius,
                sideAIndex
            )
            // The chord at the start's radius, not the arc, becomes the point's distance.
            val surfaceLength = lawOfCosinesSide(
                centerPointRadius,
                centerPointRadius,
                sideAIndex
            )
            val theta = lawOfCosinesAngle(
                centerPointRadius,
                sideELength,
                pointToEarthCenterRadius
            )
            // The height of the sight line above the sphere at sample i. Subtracting the terrain
            // gives a positive value when the line passes above it.
            val aHeight = lawOfSinesSide(
                sideAIndex,
                centerPointRadius,
                alphaAngle
            ) - EARTH_RADIUS
            val heightAboveLine = aHeight - elevSegment.elevation!!

            // Dividing by 50 m maps clearance onto slopeToColor's 0..1 range: 25 m above the line
            // gives 0.5, which is hue 87.
            slopeChangeRates[i] = heightAboveLine / 0.05

            elevSegment.clearance = heightAboveLine
            elevSegment.angle = alphaAngle - theta
            elevSegment.distance = surfaceLength
        }
        return slopeChangeRates
    }

    /**
     * The route through the profile's points with the points dropped that lie within 10 m of the
     * line between their kept neighbours (Ramer-Douglas-Peucker); the ends are always kept.
     */
    fun simplify(points: List<ElevationPoint>): List<GeoPoint> {
        val route = points.map { it.latLng }
        if (route.size < 3) {
            return route
        }
        val keep = BooleanArray(route.size)
        keep[0] = true
        keep[route.size - 1] = true
        val spans = ArrayDeque<Pair<Int, Int>>()
        spans.add(Pair(0, route.size - 1))
        // Spans wait on a stack, and each one is split at its farthest point beyond the tolerance.
        // Because results are recorded as keep flags, the order in which spans are processed
        // doesn't change the outcome.
        while (spans.isNotEmpty()) {
            val (first, last) = spans.removeLast()
            var farthest = -1
            // Starting at the tolerance means only points strictly more than 10 m off are kept:
            // three points whose middle lies 5 m off reduce to the two ends.
            var distance = SIMPLIFY_TOLERANCE
            for (k in first + 1 until last) {
                val d = crossTrackDistance(route[k], route[first], route[last])
                if (d > distance) {
                    distance = d
                    farthest = k
                }
            }
            // Interior indexes start at first + 1, which is at least 1, so farthest > 0 means a
            // point was found.
            if (farthest > 0) {
                keep[farthest] = true
                spans.add(Pair(first, farthest))
                spans.add(Pair(farthest, last))
            }
        }
        return route.filterIndexed { k, _ -> keep[k] }
    }

    // how far p lies off the line from a to b, in km (short lines: the distance from a times the
    // sine of the bearing difference)
    private fun crossTrackDistance(p: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        val toP = GeoMath.distanceBetween(a, p)
        val toB = GeoMath.distanceBetween(a, b)
        return abs(toP[0] / 1000 * sin(Math.toRadians(toP[1] - toB[1])))
    }

    // 10 m, in km
    private const val SIMPLIFY_TOLERANCE = 0.01

    /**
     * Returns one colour per sample. Both ends are fixed to opaque green, and each interior point
     * gets slopeToColor of its clearance ratio. The array is empty when computeElevationAngles
     * returns null.
     */
    fun getColors(elevationSegments: List<ElevationPoint?>): IntArray {
        val slopeChangeRates = computeElevationAngles(elevationSegments)

        if (slopeChangeRates == null) {
            return IntArray(0)
        }

        val colors = IntArray(elevationSegments.size)
        colors[0] = Color.argb(255, 0, 255, 0)
        colors[colors.size - 1] = Color.argb(255, 0, 255, 0)

        (1 until elevationSegments.size - 1).forEach { j ->
            colors[j] = slopeToColor(slopeChangeRates[j])
        }
        return colors
    }

    /**
     * Mean earth radius in km, used only by computeElevationAngles; the other methods use
     * GeoMath.earthRadius at the latitude.
     */
    private const val EARTH_RADIUS = 6371.0
}
