/*
 * Caches sky calculations for an observer's location and time. update replaces the position result
 * when it reports itself outdated. It recomputes rise and set data only when the day changes or
 * the location moves at least 10 from the last computation. computeTransits keeps a separate
 * transit cache, keyed on the overlay's date range, the day and the location, and tested by
 * isCacheInvalid. reset clears the cache keys and the position result so that later calls
 * recompute.
 */
package app.ephemeris

import astro.TiltCalculator
import celestial.CelestialBody
import celestial.CelestialEvent
import celestial.CelestialPositions
import com.dorvodor.photographertools.common.list.ListUtils
import ephemeris.EphemerisCalculator
import ephemeris.EphemerisResult
import ephemeris.geo.GeoPoint
import app.time.DateRangeChecker
import geomath.GeoMath
import time.TimeUtils
import kotlin.math.abs
import kotlin.math.min

object SkyCache {
    private var currentResult: MoonData = MoonData()
    val result: MoonData get() = currentResult

    private var cachedTime: Long? = null
    private var cachedRangeStart: Long? = null
    private var cachedRangeEnd: Long? = null
    private var resultLatLng: GeoPoint? = null

    private var cachedLatLng: GeoPoint? = null
    private var lastUpdateMillis: Long? = null

    var azimuthRise: Double = 0.0
        private set
    var azimuthSet: Double = 0.0
        private set
    var minAltitude: Double = 0.0
        private set
    var maxAltitude: Double = 0.0
        private set

    var selectedIndex: Int = -1

    var riseTime: Long? = null
        private set
    var setTime: Long? = null
        private set

    var unavailable: Boolean? = null
        private set

    /**
     * The getter and setter are synchronized, so a reader gets either the old or the new
     * SeekerResults object as a whole.
     */
    @get:Synchronized
    @set:Synchronized
    var transits: SeekerResults = SeekerResults()

    /**
     * The data is stale when timeMillis falls on a different day from the last rise and set
     * update, or when the location is at least 10 from cachedLatLng in GeoMath.distance units. A
     * null cachedLatLng, as on the first call or after reset, is always stale.
     */
    private fun isStale(latLng: GeoPoint, timeMillis: Long): Boolean {
        val milestone = DateRangeChecker.isSameDay(lastUpdateMillis, timeMillis).not()
        val distanceLow = cachedLatLng == null || GeoMath.distance(latLng, cachedLatLng!!) >= 10.0
        return milestone || distanceLow
    }

    fun update(latLng: GeoPoint, timeMillis: Long) {
        if (currentResult.isOutdated(latLng, timeMillis)) {
            currentResult = computeResult(latLng, timeMillis)
        }

        if (isStale(latLng, timeMillis)) {
            TimeUtils.calendar().timeInMillis = timeMillis
            val riseSet = EphemerisQuery.findRiseSet(latLng, timeMillis, AppPreferences.ephemerisMode())

            // Only a result of exactly two events counts as usable. Null or any other count clears
            // both times and marks the data unavailable.
            if (riseSet != null && riseSet.size == 2) {
                val result = EphemerisResult()

                EphemerisCalculator.computeRiseSet(latLng, timeMillis, riseSet[0].time(), riseSet[1].time(), result)

                // The angles change only when both times exist. If either time is missing, the old
                // angles stay, while riseTime and setTime still take the new values, including
                // nulls.
                if (result.riseTime() != null && result.settingTime() != null) {
                    azimuthRise = result.riseAzimuth() ?: 0.0
                    azimuthSet = result.settingAzimuth() ?: 0.0
                    minAltitude = min(result.riseAltitude() ?: 0.0, result.settingAltitude() ?: 0.0)
                    maxAltitude = result.peakAltitude() ?: 0.0
                }

                riseTime = result.riseTime()
                setTime = result.settingTime()

                unavailable = false
            } else {
                riseTime = null
                setTime = null
                unavailable = true
            }

            // The location is copied so that the cache key does not share the caller's GeoPoint
            // object.
            cachedLatLng = latLng.copy()
            lastUpdateMillis = timeMillis
        }
    }

    fun computeResult(latLng: GeoPoint, timeMillis: Long): MoonData {
        // The target is set on the shared TiltCalculator instance before calculating, so it
        // replaces any target set there earlier.
        val coords = CelestialPositions.convertCoordinates(0.0, 0.0)
        val target = CelestialEvent("MilkyWayCenter", coords[0], coords[1])
        TiltCalculator.instance().setTarget(target)
        val bResult = TiltCalculator.instance().calculate(latLng.latitude, latLng.longitude, timeMillis, CelestialBody.defaultFlags())

        val data = MoonData()
        data.setAzimuth(bResult.azimuth())
        data.setAltitude(bResult.altitude())
        data.setTime(timeMillis)
        data.setLocation(latLng.copy())

        return data
    }

    fun computeTransits(latLng: GeoPoint?, time: Long?, mapper: ((GeoPoint, Long, Int) -> RangeBearing?)?) {
        // Missing input, or a latitude beyond ±85 degrees such as 86, empties both the transits
        // and the position result.
        if (latLng == null || time == null || abs(latLng.latitude) > 85) {
            transits = SeekerResults()
            currentResult = MoonData()
            return
        }

        if (currentResult.isOutdated(latLng, time)) {
            currentResult = computeResult(latLng, time)
        }

        // Without a mapper, only the position result is refreshed.
        if (mapper == null) return

        val start = OverlayController.rangeStart()
        val end = OverlayController.rangeEnd()
        if (isCacheInvalid(latLng, time)) {
            val results = SeekerResults()
            val days = DateRangeChecker.daysBetween(start, end)

            val searchResult = EphemerisCalculator.searchTransits(
                latLng.latitude, latLng.longitude, time, start, end,
                AppPreferences.ephemerisMode(), days, 0, mapper
            )

            // A null search leaves the old transits and cache keys in place, so the next call
            // searches again.
            if (searchResult != null) {
                val transits = searchResult.transits()
                OverlayController.updateTransits(transits)
                results.setSummary(ListUtils.summarize(transits))
                results.setTransits(transits)
                this.transits = results
                this.cachedRangeStart = start
                this.cachedRangeEnd = end
                this.resultLatLng = latLng.copy()
                this.cachedTime = time
            }
        }
    }

    fun isCacheInvalid(latLng: GeoPoint, timeMillis: Long): Boolean {
        // All four checks must pass for the cache to be valid. The range ends are compared by day
        // in the TimeUtils time zone.
        val startMatches = DateRangeChecker.isSameDay(cachedRangeStart, OverlayController.rangeStart(), TimeUtils.timeZoneID)
        val endMatches = DateRangeChecker.isSameDay(cachedRangeEnd, OverlayController.rangeEnd(), TimeUtils.timeZoneID)
        val sameDate = DateRangeChecker.isSameDay(cachedTime, timeMillis)
        // The location counts as near only when a previous location exists and lies less than 10
        // away. A null key therefore makes the cache invalid.
        val nearCache = resultLatLng != null && !(GeoMath.distance(latLng, resultLatLng!!) >= 10.0)

        return !(startMatches && endMatches && sameDate && nearCache)
    }

    /**
     * Azimuths, altitudes, unavailable and transits are left as they are. The next update
     * recomputes the first three because cachedLatLng becomes null.
     */
    fun reset() {
        currentResult = MoonData()
        cachedTime = null
        cachedRangeStart = null
        cachedRangeEnd = null
        resultLatLng = null
        cachedLatLng = null
        lastUpdateMillis = null
        riseTime = null
        setTime = null
    }

    fun updateCachedTime(time: Long?) {
        cachedTime = time
    }

    /**
     * A null location makes the next isCacheInvalid check return true.
     */
    fun updateResultLatLng(latLng: GeoPoint?) {
        resultLatLng = latLng
    }
}
