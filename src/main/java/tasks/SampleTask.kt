package tasks

import com.dorvodor.photographertools.common.elevation.ElevationAvailability
import com.dorvodor.photographertools.common.elevation.ElevationFetchTask
import com.dorvodor.photographertools.common.elevation.ElevationProfile
import ephemeris.geo.GeoPoint
import terrain.ElevationResult

/**
 * Looks up the route profile's missing points and hands the profile, completed or carrying the
 * lookup's error, to the callback. A completed profile has its samples' distances, sight-line
 * angles, length and height range worked out, as the elevation screen shows them. A failed
 * lookup may be started again.
 */
class SampleTask(
    private val profile: ElevationProfile,
    private val points: List<GeoPoint>,
    private val callback: (ElevationProfile?) -> Unit
) : ElevationFetchTask() {
    override fun onPostExecute(result: ElevationResult?) {
        super.onPostExecute(result)
        profile.setElevations(points, result?.elevations)
        profile.error = result?.error
        profile.fraction = null
        profile.enabled = result != null && result.error == null
        if (profile.enabled) {
            complete(profile)
        }
        callback(profile)
    }

    companion object {
        /**
         * Works out, once every point has its height, the samples' distances and sight-line
         * angles, the profile's length and its height range.
         */
        fun complete(profile: ElevationProfile) {
            val samples = profile.samples
            if (samples.size == profile.pointCount && samples.isNotEmpty()) {
                ElevationAvailability.computeDistancesAndAngles(samples, profile.starting, profile.ending, null)
                profile.totalDistance = samples.last().distance
                profile.computeElevationRange(true)
                profile.computeAscentDescent()
            }
        }
    }
}
