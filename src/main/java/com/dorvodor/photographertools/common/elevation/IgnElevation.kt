/*
 * Fetches heights from the service behind url_france_elevation_api, but only for batches whose
 * first point lies inside the polygon read lazily from the bundled ign resource. Batches outside
 * that polygon, and replies with a height below -10000, are handed whole to otherService. The
 * request sends all latitudes and all longitudes as two "|"-joined lists built by joinCoordinates.
 * Each "z" value in the "elevations" reply is divided by 1000. A reply whose count differs from
 * the number of requested points becomes an error result, and download or parse failures are
 * logged and returned as error results with the true flag.
 */
package com.dorvodor.photographertools.common.elevation

import android.util.Log
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.RawResources
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import terrain.AbstractElevationProvider
import terrain.ElevationProvider
import terrain.ElevationResult
import text.StringFormatter
import app.time.HttpClient
import app.time.Logger
import app.time.NetworkUtils

class IgnElevation: AbstractElevationProvider(), ElevationProvider {
    companion object {
        /**
         * Counts downloads that returned without throwing. Unlike the other providers it is
         * private.
         */
        private var requestCount: Long = 0L
        /**
         * 4 is both batchLimit and the ElevationCache slot that this service's name maps to.
         */
        var limit = 4
            private set
        var name = "ign"
            private set
    }

    /**
     * Parsed on the first fetch with a non-empty batch, then reused by this instance.
     */
    private val geoData: GeoJsonData by lazy {
        GeoJsonHelper.parseGeoJson(MainActivity.shared.context.resources.openRawResource(RawResources.ign))
    }

    override val batchLimit: Int
        get() = limit

    @Synchronized
    override fun fetchElevations(locations: Array<GeoPoint>): ElevationResult {
        if (!NetworkUtils.isOnline(MainActivity.shared.context)) {
            return ElevationResult(MainActivity.shared.context.getString(StringRes.toast_no_network), true)
        }

        // An empty array skips the polygon test and is still requested. An empty elevations reply
        // then matches size 0 and yields an empty result.
        if (locations.size != 0) {
            // locations outside the polygon of the bundled ign resource go to the current elevation service
            if (!GeoJsonHelper.containsPoint(locations[0].latitude, locations[0].longitude, geoData.geometry)) {
                return otherService().fetchElevations(locations)
            }
        }

        // The first part of the pair holds the latitudes and the second the longitudes, in the
        // template's argument order.
        val latLng = joinCoordinates(locations, "|")
        val url = StringFormatter.format(MainActivity.shared.context.getString(StringRes.url_france_elevation_api),
                latLng.first,
                latLng.second)
        try {
            val elevationStr = HttpClient.download(ElevationAvailability.toRequestUrl(url), 8)
            requestCount++
            try {
                val obj = JSONObject(elevationStr)

                val elevations = obj.get("elevations") as JSONArray
                // The count must match because heights are matched to points by position.
                if (elevations.length() == locations.size) {
                    val elevationResults = ElevationResult(DoubleArray(elevations.length()))
                    for (i in 0..elevations.length() - 1) {
                        val z = (elevations.get(i) as JSONObject).getDouble("z")
                        // a value below -10000 is not used; the current elevation service answers instead
                        if (z < -10000) {
                            // One out-of-range value sends the whole batch, including points
                            // already read, to the other service, and discards the heights
                            // collected so far.
                            return otherService().fetchElevations(locations)
                        }
                        // For example, 312.4 becomes 0.3124. No resolution is recorded here,
                        // unlike the Google and GPXZ providers.
                        elevationResults.elevations!![i] = z / 1000
                    }

                    return elevationResults
                } else {
                    // For example, three heights for four points gives a message ending "size not
                    // match 3 != 4".
                    return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " size not match " + elevations.length() + " != " + locations.size, true)
                }
            } catch (jse: JSONException) {
                // A reply without an elevations array or a z field ends here.
                Logger.log(IgnElevation::class.java.name, Log.getStackTraceString(jse))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + jse.localizedMessage, true)
            } catch (e: Exception) {
                Logger.log(IgnElevation::class.java.name, Log.getStackTraceString(e))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + e.localizedMessage, true)
            }
        } catch (e: Exception) {
            // Failures from the download step itself, which leave requestCount unchanged.
            Logger.log(IgnElevation::class.java.name, Log.getStackTraceString(e))
            return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + e.localizedMessage, true)
        }
    }

    /**
     * The current elevation service, or the app's own when that is this one.
     */
    private fun otherService() = MainActivity.shared.upgradeHelper.takeUnless { it is IgnElevation } ?: GoogleElevationProvider()

    /**
     * Points (48.85, 2.35) and (45.76, 4.83) with "|" give ("48.85|45.76", "2.35|4.83"). The
     * separator goes only between items, never after the last one.
     */
    fun joinCoordinates(locations: Array<GeoPoint>, separator: String): Pair<String, String> {
        val builder = StringBuilder()
        val builder2 = StringBuilder()
        for (i in 0..locations.size-1) {
            val latLng = locations[i]
            builder.append(latLng.latitude.toString())
            builder2.append(latLng.longitude.toString())
            if (i != locations.size - 1) {
                builder.append(separator)
                builder2.append(separator)
            }
        }
        return Pair(builder.toString(), builder2.toString())
    }
}
