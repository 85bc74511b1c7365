package tasks

import com.dorvodor.photographertools.common.elevation.CircleElevationSampler
import com.dorvodor.photographertools.common.elevation.ElevationFetchTask
import ephemeris.geo.GeoPoint
import terrain.ElevationResult

/**
 * Looks up the circle's missing points and hands the sampler, completed or carrying the lookup's
 * error, to the callback.
 */
class ProfileTask(
    private val profile: CircleElevationSampler,
    private val points: List<GeoPoint>,
    private val callback: (CircleElevationSampler?) -> Unit
) : ElevationFetchTask() {
    override fun onPostExecute(result: ElevationResult?) {
        super.onPostExecute(result)
        profile.setElevations(points, result?.elevations)
        profile.error = result?.error
        callback(profile)
    }
}
