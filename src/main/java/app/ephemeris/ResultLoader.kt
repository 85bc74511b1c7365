/*
 * Turns a CSV track into time-stamped OrientedPoints, then projects each point along a computed
 * bearing and elevation to the ground to build a Transit of endpoints and optional side trails.
 * parseLocations stores each point's time offset in the heading field, and later code multiplies
 * it by 1000 and adds it to an epoch millisecond value. buildTransit runs the caller's calculator
 * on each point, resolveCandidates places endpoints through terrain-corrected iteration, and
 * computeTrailPoints derives two side paths from the same indices. The nearest-point and polygon
 * helpers then query the built paths, treating latitude and longitude as plain planar coordinates.
 */
package app.ephemeris

import astro.AltAz
import geomath.AngleUtils
import geomath.GeoMath
import com.dorvodor.photographertools.common.elevation.ElevationManager
import constants.GeoConstants
import ephemeris.geo.Angles
import ephemeris.geo.GeoPoint
import ephemeris.geo.OrientedPoint
import ephemeris.geo.TimedLatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

object ResultLoader {

  /**
   * Reads one point per line from the third line on. Column 0 is longitude or projected x, column
   * 1 is latitude or y, column 2 is altitude, and the optional column 3 is a time. Returns the
   * first time seen, or null if no line had one, together with the points, each time stored in
   * heading relative to that first time.
   */
  fun parseLocations(ss: List<String>, geoCoordinate : Boolean, timeMillis: Boolean) : Pair<Double?, MutableList<OrientedPoint>> {
    val result = mutableListOf<OrientedPoint>()
    var startTime : Double? = null
    ss.forEachIndexed { index, line ->
      if (index > 1) {
        // Trailing empty tokens from a final comma are dropped before the size check, so "1,2,3,"
        // counts as three tokens.
        line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.let { tokens -> if (tokens.size >= 3) {
          try {
            val lat : Double
            val lng : Double
            if (geoCoordinate) {
              lat = tokens[1].toDouble()
              lng = tokens[0].toDouble()
            } else {
              val lat0 = tokens[1].toDouble()
              val lng0 = tokens[0].toDouble()
              val geoPoint = GeoPoint.fromProjected(lat0, lng0)
              lat = geoPoint.latitude
              lng = geoPoint.longitude
            }
            val alt = tokens[2].toDouble()

            if (tokens.size >= 4) {
              val time = tokens[3].toDouble()
              // A first time below 1.0 sets the base to 0.0, so later times keep their own values.
              // Example: times 5000 and 7500 become 0.0 and 2.5 without timeMillis, and 0.0 and
              // 2500.0 with it.
              if (startTime == null) startTime = if (time < 1.0) 0.0 else time
              result.add(OrientedPoint(lat, lng, alt, if (timeMillis) {
                time - startTime!!;
              } else {
                (time - startTime!!) / 1000.0;
              }))
            } else {
              // Lines without a time column get offset 0.0 and do not set the start time.
              result.add(OrientedPoint(lat, lng, alt, 0.0))
            }
          } catch (ex : NumberFormatException) {
            // lines with malformed numbers are skipped
          }
        } }
      }
    }
    return  Pair(startTime, result)
  }

  private fun interpolateLatitude(lat1: Double, lat2: Double, time1: Double, time2: Double, weight: Double): Double {
    if (time1 <= weight && weight <= time2) {
      // This is the fraction of the way from time1 to time2; the range check above keeps it within
      // [0, 1].
      val interpolationLatitude = (weight - time1) / (time2 - time1)
      // Latitudes do not wrap: crossing the equator is a straight interpolation too.
      val resultLat = lat1 + (lat2 - lat1) * interpolationLatitude
      return resultLat
    } else {
      throw IllegalArgumentException("Actual weighted value must be between weight values $weight $time1 $time2")
    }
  }

  private fun interpolateLongitude(lng1: Double, lng2: Double, time1: Double, time2: Double, weight: Double): Double {
    if (time1 <= weight && weight <= time2) {
      val interpolationLongitude = (weight - time1) / (time2 - time1)
      // A sign change more than 180 apart crosses the ±180 meridian. For example, 170 to -170 at
      // 0.75 gives 185, which wraps to -175; -10 to 10 crosses longitude 0 and stays linear.
      val interpolatedLng = if (lng1 < 0.0 && lng2 > 0.0 && lng2 - lng1 > 180.0) {
        val fLng = lng1 + 360.0
        val sLng = fLng + (lng2 - fLng) * interpolationLongitude
        if (sLng > 180.0) {
          sLng - 360.0
        } else {
          sLng
        }
      } else if (lng1 > 0.0 && lng2 < 0.0 && lng1 - lng2 > 180.0) {
        val fLng = lng1 + (lng2 + 360.0 - lng1) * interpolationLongitude
        if (fLng > 180.0) {
          fLng - 360.0
        } else {
          fLng
        }
      } else {
        lng1 + (lng2 - lng1) * interpolationLongitude
      }
      return interpolatedLng
    } else {
      throw IllegalArgumentException("Actual weighted value must be between weight values $weight $time1 $time2")
    }
  }

  /**
   * Shared by the altitude and azimuth interpolation. Like the latitude and longitude helpers, it
   * throws when weight lies outside [weight1, weight2] rather than extrapolating.
   */
  private fun interpolateLinear(linear1: Double, linear2: Double, weight1: Double, weight2: Double, weight: Double): Double {
    if (weight1 <= weight && weight <= weight2) {
      val interpolationLinear = (weight - weight1) / (weight2 - weight1)
      return linear1 + (linear2 - linear1) * interpolationLinear
    } else {
      throw IllegalArgumentException("Actual weighted value must be between weight values $weight $weight1 $weight2")
    }
  }

  /**
   * Each point's heading is treated as its time, so weight must lie between the two headings. The
   * result carries weight as its heading, which keeps it usable as a time by the callers.
   */
  fun interpolateLatLngAlt(latLngAlt1: OrientedPoint, latLngAlt2: OrientedPoint, weight: Double): OrientedPoint {
    val lat = interpolateLatitude(latLngAlt1.latitude, latLngAlt2.latitude, latLngAlt1.heading, latLngAlt2.heading, weight)
    val lng = interpolateLongitude(latLngAlt1.longitude, latLngAlt2.longitude, latLngAlt1.heading, latLngAlt2.heading, weight)
    val alt = interpolateLinear(latLngAlt1.altitude, latLngAlt2.altitude, latLngAlt1.heading, latLngAlt2.heading, weight)
    return OrientedPoint(lat, lng, alt, weight)
  }

  fun interpolateAltAz(altAz1: AltAz, altAz2: AltAz, w1: Double, w2: Double, weight: Double): AltAz {
    // Azimuth is interpolated along the shorter way round and kept in [0, 360).
    val azDiff = altAz2.azimuth - altAz1.azimuth
    // Example: 350 to 10 gives a difference of -340, so 10 becomes 370, and the midpoint 360
    // normalizes toward 0 instead of passing through 180.
    val az2 = altAz2.azimuth + if (azDiff > 180.0) -360.0 else if (azDiff < -180.0) 360.0 else 0.0
    val az = AngleUtils.normalize(interpolateLinear(altAz1.azimuth, az2, w1, w2, weight))
    val alt = interpolateLinear(altAz1.altitude, altAz2.altitude, w1, w2, weight)
    // The steps and weight fields take the larger of the two inputs instead of being interpolated.
    return AltAz(az, alt, max(altAz1.steps, altAz2.steps), max(altAz1.weight, altAz2.weight))
  }

  /**
   * Comparator for binarySearch. It converts the point's offset in seconds to truncated
   * milliseconds and compares that with the target's offset from the start, so the list must be
   * sorted by heading.
   */
  private fun compareToTime(time : Long, firstTime : Long, latLngAlt : OrientedPoint) : Int {
    val millis = (latLngAlt.heading * 1000.0).toLong()
    return millis.compareTo(time - firstTime)
  }

  /**
   * Positions the track at observerTime and returns its azimuth and altitude as seen from center
   * at observerHeight. Returns null when the list is empty or the time falls outside the track;
   * center must be non-null whenever a result is computed.
   */
  fun computeAltAzAt(locations: List<OrientedPoint>, time: Long, center: GeoPoint?,
    observerTime : Long, observerHeight: Double): AltAz? {
    if (locations.isNotEmpty()) {
      val firstTime = time
      // time is the epoch for offset zero, so the valid window runs from time to time plus the
      // last offset.
      val lastTime = (locations.last().heading * 1000).toLong() + firstTime
      if (firstTime <= observerTime && observerTime <= lastTime) {
        val i = locations.binarySearch { compareToTime(observerTime, firstTime, it) }
        if (i >= 0 && i < locations.size) {
          val latLngAtTime = locations[i]
          val marker = DoubleArray(2)
          GeoMath.fillAltAz(center!!, observerHeight, GeoPoint(latLngAtTime.latitude, latLngAtTime.longitude), latLngAtTime.altitude, marker)
          // fillAltAz fills marker, and index 1 is passed on as azimuth and index 0 as altitude.
          return AltAz(marker[1], marker[0], 0)
        } else if (i < -1) {
          // Here i2 is the insertion point plus one, so i2 - 2 and i2 - 1 index the points just
          // before and after the time. Example: offsets 0, 2 and 4 s with observerTime 3000 ms
          // after time give i = -3 and i2 = 3, and the code interpolates between offsets 2 and 4
          // at weight 3.0.
          val i2 = -i
          if (i2 >= 0 && i2 <= locations.size) {
            val secondLast = locations[i2 - 2]
            val last = locations[i2 - 1]
            val latLngAtTime = interpolateLatLngAlt(secondLast, last, (observerTime - firstTime) / 1000.0)
            val marker = DoubleArray(2)
            GeoMath.fillAltAz(center!!, observerHeight, GeoPoint(latLngAtTime.latitude, latLngAtTime.longitude), latLngAtTime.altitude, marker)
            return AltAz(marker[1], marker[0], 0)
          } else {
            return null
          }
        } else {
          return null
        }
      } else {
        return null
      }
    } else {
      return null
    }
  }

  /**
   * Steps from latLng along the reverse of bearing by the arc distance derived from elevation,
   * height and distance. Returns null when that distance is infinite or when GeoMath.destination
   * yields NaN.
   */
  fun computeEndpoint(latLng: GeoPoint, time: Long, bearing: Double, elevation: Double, height: Double, distance: Double): TimedLatLng? {
    // The local earth radius at this latitude feeds the arc geometry.
    val radius = GeoMath.earthRadiusAt(latLng.latitudeRadians)
    val d = computeArcDistance(elevation, height, radius, distance)
    if (d.isInfinite()) {
      return null
    }
    // The arc length is divided by 1000 before it is passed as the destination distance.
    val dest = GeoMath.destination(latLng, d / 1000, bearing + 180.0)
    // Null is returned when either coordinate is NaN.
    return if (!dest[0].isNaN() && !dest[1].isNaN()) {
      TimedLatLng(dest[0], dest[1], time)
    } else {
      null
    }
  }

  /**
   * Returns radius times the angle alpha1 + alpha7 in radians, which is an arc length in the same
   * unit as radius.
   */
  private fun computeArcDistance(elevation: Double, height: Double, radius: Double, distance: Double): Double {
    val rEl = Angles.toRadians(elevation)
    // Example: height 100, distance 1000 and elevation 30 degrees give 86603 / (500 - 100), about
    // 216.5. The value turns negative once distance * sin(elevation) drops below height.
    val x = height*distance*cos(rEl)/(distance*sin(rEl) - height)
    val alpha1 = atan2(x, radius) //Angle alpha1
    val alpha2 = atan2(height, x) //Angle alpha2
    val alpha4 = atan2(radius, x) //Angle alpha4
    val alpha2Comp = PI - alpha2 - alpha4
    // alpha3 takes whichever of alpha4 and PI - alpha2 - alpha4 has the smaller magnitude; on a
    // tie it takes the complement.
    val alpha3 = if (abs(alpha2Comp) > abs(alpha4)) {
      alpha4
    } else {
      alpha2Comp
    } //Angle alpha3
    // Subtracting the arcsine from PI picks the obtuse solution of the sine ratio.
    val alpha6 = PI - asin(sin(alpha3)/sin(alpha4))
    val alpha7 = PI - alpha6 - alpha3
    val distanceAngle = alpha1 + alpha7
    return radius*distanceAngle
  }

  /**
   * Returns a Transit with the given mode once populateTransit has filled it. Returns null for
   * null or empty input, when cancellation left nothing, or when every endpoint was dropped.
   */
  fun buildTransit(time: Long, orientedPoints: List<OrientedPoint>?, mode: Int, showPaths: Boolean,
                   calculator: (OrientedPoint, Long, Int) -> RangeBearing?, progressCallback: ((Int, Int) -> Unit)? = null,
                   isCancelled: (() -> Boolean)? = null): Transit? {
    val transit = Transit()
    transit.mode = mode
    return if (populateTransit(transit, time, orientedPoints, mode, showPaths, calculator, progressCallback, isCancelled)) {
      transit
    } else {
      null
    }
  }

  private fun populateTransit(transit: Transit, time: Long, latitudeAndAltitude: List<OrientedPoint>?, mode: Int, showPaths: Boolean,
                              getRangeAndAngles: (OrientedPoint, Long, Int) -> RangeBearing?, progressCallback: ((Int, Int) -> Unit)?,
                              isCancelled: (() -> Boolean)?): Boolean {
    return if (latitudeAndAltitude != null && latitudeAndAltitude.isNotEmpty()) {
      // Each point's absolute time is the base time plus its offset in seconds, converted to
      // milliseconds. Entries are null where the calculator has no answer.
      val rangeAndAngles = latitudeAndAltitude.map { latLngAlt -> getRangeAndAngles(latLngAlt, time + (latLngAlt.heading * 1000.0).toLong(), mode) }
      // The progress total counts one pass for endpoints and, with showPaths, a second pass for
      // trails. Both wrapped callbacks report against this total, and the trail pass is offset by
      // the point count.
      val size = latitudeAndAltitude.size * if (showPaths) 2 else 1
      val latLngPoints =
        resolveCandidates(time, rangeAndAngles, latitudeAndAltitude, 0, progressCallback?.let { { _: Int, current: Int -> it(size, current) } }, isCancelled)
      // The list is empty only when cancellation stopped the first pass before its first point.
      if (latLngPoints.size > 0) {
        // Trails are computed from the null-padded list, so its indices still line up with
        // rangeAndAngles and the input points.
        if (showPaths) {
          val (ch, dk) = computeTrailPoints(time, latLngPoints, rangeAndAngles, latitudeAndAltitude, progressCallback?.let { { _: Int, current: Int -> it(size, latitudeAndAltitude.size + current) } }, isCancelled)
          transit.secondary = ch;
          transit.tertiary = dk;
        }
        // Nulls are removed only here, after the trails have used the aligned indices.
        transit.primary = latLngPoints.filterNotNull().toMutableList()
        transit.primary.isNotEmpty()
      } else {
        false
      }
    } else {
      false
    }
  }

  /**
   * Builds two side paths around the endpoints. For each endpoint that has a range, it adds one
   * point offset along the reversed bearing and one along the bearing, both at the same distance.
   * Points are added in pairs, so the two lists keep equal length and follow endpoint order.
   */
  private fun computeTrailPoints(time: Long, endPoints: ArrayList<TimedLatLng?>,
                                 endRangesAndAngles: List<RangeBearing?>, latitudeAndAltitude: List<OrientedPoint>,
                                 progressCallback: ((Int, Int) -> Unit)?, isCancelled: (() -> Boolean)?): Pair<List<TimedLatLng>, MutableList<TimedLatLng>> {
    val arrowPathStart = mutableListOf<TimedLatLng>()
    val arrowPathEnd = mutableListOf<TimedLatLng>()
    for ((index, endPoint) in endPoints.withIndex()) {
      if (isCancelled != null && isCancelled()) {
        break
      }
      if (endPoint != null) {
        val endRangeAndAngles = endRangesAndAngles[index]
        if (endRangeAndAngles != null) {
          val latLngAlt = latitudeAndAltitude[index]
          val dLat = endPoint.latitude
          val dLng = endPoint.longitude
          val cBearing = endRangeAndAngles.bearing
          val elevation = endRangeAndAngles.elevation
          val doubles = DoubleArray(2)
          // Measures from the endpoint at ground level to the source point at its altitude; only
          // element 0 is used.
          GeoMath.slantDistance(endPoint, 0.0, latLngAlt, latLngAlt.altitude, doubles)
          val dd0 = doubles[0]
          val endSlantRO = Angles.toRadians(endRangeAndAngles.slope)
          // Clamping to ±89.9 degrees keeps the cosine away from zero in the division below.
          val arrowElevation = Angles.toRadians(elevation.coerceIn(-89.9, 89.9))
          // Example: distance 10000, slope 1 degree and elevation 0 give 10000 × 0.017455, about
          // 174.5.
          val arrowDistance = dd0 * tan(endSlantRO) / cos(arrowElevation)
          val arrowBearing = cBearing + 180
          // The reversed bearing is folded below 360. Both points use 6378137.0 as the sphere
          // radius, so arrowDistance is read in the same unit as that radius.
          val arrowStartPoint = destinationPoint(dLat, dLng, arrowDistance, if (arrowBearing < 360 ) {arrowBearing} else { arrowBearing - 360 }, 6378137.0)
          val arrowEndPoint = destinationPoint(dLat, dLng, arrowDistance, cBearing, 6378137.0)
          val millis = time + (latLngAlt.heading * 1000.0).toLong()
          arrowPathStart.add(TimedLatLng(arrowStartPoint.first, arrowStartPoint.second, millis))
          arrowPathEnd.add(TimedLatLng(arrowEndPoint.first, arrowEndPoint.second, millis))
          // Progress is reported only for endpoints that produced trail points.
          progressCallback?.let { it(endPoints.size, index) }
        }
      }
    }
    return Pair<List<TimedLatLng>, MutableList<TimedLatLng>>(arrowPathStart, arrowPathEnd)
  }

  // Great-circle destination from a start point, returned as (latitude, longitude) in degrees
  private fun destinationPoint(lat: Double, lng: Double, distance: Double, bearing: Double, radius: Double): Pair<Double, Double> {
    val latRad = Angles.toRadians(lat)
    val lngRad = Angles.toRadians(lng)
    val bearingRad = Angles.toRadians(bearing)
    val angularDistance = distance / radius
    val destLat = asin(sin(latRad) * cos(angularDistance) + cos(latRad) * sin(angularDistance) * cos(bearingRad))
    val destLng = lngRad + atan2(sin(bearingRad) * sin(angularDistance) * cos(latRad), cos(angularDistance) - sin(latRad) * sin(destLat))
    // Angular distance is distance over radius, in radians. Longitude is folded with (x + 540) %
    // 360 - 180, so 190 becomes -170.
    return Pair(Math.toDegrees(destLat), (Math.toDegrees(destLng) + 540) % 360 - 180)
  }

  /**
   * Produces one entry per range, in input order. An entry is null where no endpoint exists or
   * where the endpoint lies 1,500,000 or more from the source in the units of
   * GeoMath.slantDistance. These nulls keep indices aligned with the point list, and cancellation
   * leaves a shorter list.
   */
  private fun resolveCandidates(time: Long, endRangesAndAngles: List<RangeBearing?>, latitudeAndAltitude: List<OrientedPoint>,
                                endPointPathIndex: Int, progressCallback: ((Int, Int) -> Unit)?, isCancelled: (() -> Boolean)?): ArrayList<TimedLatLng?> {
    val endPoints = ArrayList<TimedLatLng?>()
    for (iv in endRangesAndAngles.withIndex()) {
      if (isCancelled != null && isCancelled()) {
        break
      }
      val latLngAlt = latitudeAndAltitude[iv.index]
      val endPoint = findEndpoint(latLngAlt, time + (latLngAlt.heading * 1000.0).toLong(), latLngAlt.altitude, iv.value)
      if (endPoint != null) {
        val doubles = DoubleArray(2)
        // Both ends are measured at height 0, so the source altitude does not count toward the
        // limit.
        GeoMath.slantDistance(latLngAlt, 0.0, endPoint, 0.0, doubles)
        if (doubles[0] < 1_500_000) {
          endPoints.add(endPoint)
        } else {
          endPoints.add(null)
        }
      } else {
        endPoints.add(null)
      }
      // Reported after every point, including those that produced null.
      progressCallback?.let { it(latitudeAndAltitude.size, iv.index) }
    }
    return endPoints
  }

  /**
   * A null range gives null, and a found endpoint keeps the given absolute time.
   */
  private fun findEndpoint(latLngAlt: OrientedPoint, time: Long, altitude: Double, rb: RangeBearing?): TimedLatLng? {
    return if (rb != null && rb.elevation > 1.0) { //The arrow shouldn't be lower than 1 deg. from the horizon
      val pointOnTransit =
        findTransitPoint(latLngAlt, time, rb.bearing, rb.elevation, altitude, rb.range)
      pointOnTransit?.let { TimedLatLng(it.latitude, it.longitude, time) }
    } else {
      null
    }
  }

  /**
   * Refines the ground point by iteration. Each pass looks up terrain at the current estimate and
   * recomputes from the original height minus that terrain and the eye height. It stops when two
   * estimates lie within maxDistance, which with the default 0.0 needs an exact repeat, or after
   * maxIterations, returning the last estimate.
   */
  private fun findTransitPoint(location: GeoPoint, time: Long, bearing: Double, elevation: Double, height: Double, distance: Double,
                  maxIterations: Int = 10, maxDistance: Double = 0.0): GeoPoint? {
    var targetLocation = computeEndpoint(location, time, bearing, elevation, height, distance)
    if (targetLocation != null) {
      for (i in 1..maxIterations) {
        // A null elevation from getElevationOrFetch is treated as terrain at 0.0.
        val terrainAltitude = ElevationManager.getInstance().getElevationOrFetch(targetLocation!!, true)
        val newHeight = height - ((terrainAltitude ?: 0.0) + GeoConstants.eyeHeight())
        // If the source is no higher than the terrain plus eye height at the estimate, null is
        // returned.
        if (newHeight > 0.0) {
          val newTargetLocation =
            computeEndpoint(location, time, bearing, elevation, newHeight, distance)
                    ?: return null
          if (GeoMath.distance(targetLocation!!, newTargetLocation) <= maxDistance) {
            return newTargetLocation
          }
          if (i == maxIterations) {
            return newTargetLocation
          }
          targetLocation = newTargetLocation
        } else {
          return null
        }
      }
    }
    // Reached with null when the first estimate failed, or with that first estimate when
    // maxIterations is below 1.
    return targetLocation
  }

  /**
   * Even-odd ray test in plain degree coordinates. Each edge that straddles the point's longitude,
   * with the point's latitude below the edge, toggles the result, so an odd count means inside. An
   * empty list gives false.
   */
  private fun isInsidePolygon(latLng: GeoPoint, points: List<TimedLatLng>): Boolean {
    var j = points.size - 1
    var isInside = false
    for (i in points.indices) {
      val iLat = points[i].latitude
      val iLng = points[i].longitude
      val jLat = points[j].latitude
      val jLng = points[j].longitude
      // The straddle test excludes edges of equal longitude, so the division below never divides
      // by zero.
      if ((iLng > latLng.longitude) != (jLng > latLng.longitude)) {
        if (latLng.latitude < (jLat - iLat) * (latLng.longitude - iLng) / (jLng - iLng) + iLat) {
          isInside = !isInside
        }
      }
      j = i
    }
    return isInside
  }

  /**
   * Returns the nearest point on the primary path with its distance, but only in four cases:
   * epsilon is negative, the location lies within epsilon of any of the three paths, or it falls
   * inside the band between the two trails. An empty primary path gives null.
   */
  fun nearestPointOnTransit(location: GeoPoint, transit : Transit, epsilon: Double) : Pair<TimedLatLng, Double>? {
    val path = transit.primary
    val pathArrowStart = transit.secondary
    val pathArrowEnd = transit.tertiary
    if (path.isEmpty()) {
      return null
    }
    // Epsilon -1.0 disables the threshold, so the primary path is searched only until the distance
    // stops falling.
    val pathInfo = nearestPointOnPath(
        location,
        path,
        -1.0
    )
    val pathArrowStartInfo = if (pathArrowStart.isEmpty()) {
      null
    } else {
      nearestPointOnPath(location, pathArrowStart, epsilon)
    }
    val pathArrowEndInfo = if (pathArrowEnd.isEmpty()) {
      null
    } else {
      nearestPointOnPath(location, pathArrowEnd, epsilon)
    }
    // concatPaths closes the band by walking the start trail forward and the end trail backward.
    if (epsilon < 0.0 || (pathInfo != null && pathInfo.second < epsilon) ||
        (pathArrowStartInfo != null && pathArrowStartInfo.second < epsilon) ||
        (pathArrowEndInfo != null && pathArrowEndInfo.second < epsilon) ||
      isInsidePolygon(location, concatPaths(pathArrowStart, pathArrowEnd))
    ) {
      return pathInfo
    } else {
      return null
    }
  }

  /**
   * Scans every segment of both paths with no early exit and returns the closest projected point,
   * its distance, and 0 or 1 for its path. The strict comparison gives ties to the earlier segment
   * and to path1. Paths with fewer than two points add nothing, and the result is null when
   * neither path has a segment.
   */
  fun nearestPointOnPaths(latLng: GeoPoint, path1 : List<TimedLatLng>, path2 : List<TimedLatLng>) : Triple<TimedLatLng, Double, Int>? {
    val path1last = path1.size - 1
    var pathId = -1
    var minDistance = Double.MAX_VALUE
    var minPoint: TimedLatLng? = null
    for (i in 0 until path1last) {
      val p0 = path1[i]
      val p1 = path1[i + 1]
      val point = projectOntoSegment(latLng, p0, p1)
      val distance = GeoMath.distance(latLng, point)
      if (distance < minDistance) {
        pathId = 0
        minDistance = distance
        minPoint = point
      }
    }
    val path2last = path2.size - 1
    for (i in 0 until path2last) {
      val p0 = path2[i]
      val p1 = path2[i + 1]
      val point = projectOntoSegment(latLng, p0, p1)
      val distance = GeoMath.distance(latLng, point)
      if (distance < minDistance) {
        pathId = 1
        minDistance = distance
        minPoint = point
      }
    }
    return minPoint.let { if (it == null) null else { Triple(it, minDistance, pathId) } }
  }

  /**
   * Walks segments from the start and stops at the first one whose distance does not improve, so
   * it finds the first local minimum. With non-negative epsilon it also stops once under epsilon,
   * and it returns null unless the best distance is under epsilon. With negative epsilon it
   * returns the best point found. Fewer than two points give null.
   */
  fun nearestPointOnPath(latLng: GeoPoint, path : List<TimedLatLng>, epsilon: Double) : Pair<TimedLatLng, Double>? {
    val last = path.size - 1
    var minDistance = Double.MAX_VALUE
    var minPoint: TimedLatLng? = null

    for (i in 0 until last) {
      val p0 = path[i]
      val p1 = path[i + 1]
      val point = projectOntoSegment(latLng, p0, p1)
      val distance = GeoMath.distance(latLng, point)
      if (distance < minDistance) {
        minDistance = distance
        minPoint = point
        if (epsilon >= 0.0 && distance < epsilon) {
          break
        }
      } else {
        // stop as soon as the distance no longer decreases
        break
      }
    }
    return if (epsilon >= 0.0 && minDistance < epsilon && minPoint != null) {
      Pair(minPoint, minDistance)
    } else if (epsilon < 0.0 && minPoint != null) {
      Pair(minPoint, minDistance)
    } else {
      null
    }
  }

  /**
   * Projects p onto the segment in plain degree space, clamps the fraction t to [0, 1] and
   * interpolates time by the same fraction. Example: p0 (0, 0, time 0), p1 (0, 2, time 1000) and p
   * (1, 1) give t = 2 / 4 = 0.5 and the point (0, 1, time 500).
   */
  private fun projectOntoSegment(p: GeoPoint, p0: TimedLatLng, p1: TimedLatLng) : TimedLatLng {
    val latP0toP1 = p1.latitude - p0.latitude;
    val lngP0toP1 = p1.longitude - p0.longitude;
    val timeP0toP1 = p1.time - p0.time;
    val t = (((p.latitude - p0.latitude) * latP0toP1 + (p.longitude - p0.longitude) * lngP0toP1) /
        (latP0toP1 * latP0toP1 + lngP0toP1 * lngP0toP1)).coerceIn(0.0, 1.0);
    return TimedLatLng(p0.latitude + t * latP0toP1, p0.longitude + t * lngP0toP1, (p0.time + t * timeP0toP1).toLong())
  }

  /**
   * Puts the start path first and the end path reversed after it, so the two trails join end to
   * end into one closed outline for isInsidePolygon.
   */
  private fun concatPaths(path1 : List<TimedLatLng>, path2 : List<TimedLatLng>) : List<TimedLatLng> {
    val old = mutableListOf<TimedLatLng>()
    old.addAll(path1)
    old.addAll(path2.reversed())
    return old
  }
}
