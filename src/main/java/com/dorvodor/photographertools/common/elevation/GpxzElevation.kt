/*
 * Fetches a batch of heights from the GPXZ service and follows the same flow as GoogleElevation.
 * It checks the network and the gpxzApiKey, fills the URL template with the "|"-joined points,
 * downloads the reply, parses the JSON status and divides heights by 1000. Results and errors come
 * back as ElevationResult objects, with the true flag marking an error. Apart from the quota case,
 * which has its own GPXZ title, error messages use the generic elevation error title instead of a
 * provider-specific one.
 */
package com.dorvodor.photographertools.common.elevation

import android.util.Log
import com.dorvodor.photographertools.common.MainActivity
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

class GpxzElevation: AbstractElevationProvider(), ElevationProvider {

    companion object {
        /**
         * Shared across instances, and counts only downloads that returned without throwing.
         */
        var requestCount: Long = 0L
        /**
         * 5 serves both as batchLimit and as the ElevationCache slot that GPXZ's name maps to,
         * which is the highest of the six slots.
         */
        var limit = 5
            private set
        var name = "GPXZ"
            private set
    }

    override val batchLimit: Int
        get() = limit

    /**
     * One request at a time per instance, and the lock is not shared with other providers.
     */
    @Synchronized
    override fun fetchElevations(locations: Array<GeoPoint>): ElevationResult {
        if (!NetworkUtils.isOnline(MainActivity.shared.context)) {
            return ElevationResult(MainActivity.shared.context.getString(StringRes.toast_no_network), true)
        }

        val key = MainActivity.shared.gpxzApiKey
        // Returns missingKeyMessage for a null or blank key, before any request is built.
        if (key == null || key.isBlank()) {
            return ElevationResult(missingKeyMessage(), true)
        }

        // Uses the GPXZ template as is, without the localisation step the Google provider applies,
        // and reuses the "|" joining from GoogleElevationProvider.
        val url = StringFormatter.format(MainActivity.shared.context.getString(StringRes.url_gpxz_api_with_key_request),
                GoogleElevationProvider.joinLocations(locations, "|").toString(),
                MainActivity.shared.gpxzApiKey)
        try {
            val elevationStr = HttpClient.download(ElevationAvailability.toRequestUrl(url), 8)
            // If download throws, the outer catch runs and the counter is not bumped.
            requestCount++
            try {
                val obj = JSONObject(elevationStr)

                val status = obj.get("status")
                // Only OK produces heights, and each other status becomes an error result with the
                // true flag.
                if ("OK" == status) {
                    val results = obj.get("results") as JSONArray
                    val elevationResults = ElevationResult(DoubleArray(results.length()))
                    for (i in 0..results.length() - 1) {
                        // A reply value of 850.0 becomes 0.85. Resolution is recorded unscaled for
                        // each point.
                        elevationResults.elevations!![i] = (results.get(i) as JSONObject).getDouble("elevation") / 1000
                        elevationResults.addResolution((results.get(i) as JSONObject).getDouble("resolution"))
                    }

                    return elevationResults
                } else if ("OVER_QUERY_LIMIT" == status) {
                    // The quota status gets the GPXZ-specific limit title.
                    return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_gpxz_limit), true)
                } else if ("REQUEST_DENIED" == status) {
                    return ElevationResult(noKeyMessage(), true)
                } else {
                    val errorMessage = obj.get("error_message")
                    if (errorMessage != null) {
                        return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " +
                                MainActivity.shared.context.getString(StringRes.error_status) + ": " + status + " (" + errorMessage + ")", true)

                    } else {
                        return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " +
                                MainActivity.shared.context.getString(StringRes.error_status) + ": " + status, true)

                    }
                }
            } catch (jse: JSONException) {
                // Bad JSON or a missing status or results field ends here and is logged under this
                // class name.
                Logger.log(GpxzElevation::class.java.name, Log.getStackTraceString(jse))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + jse.localizedMessage, true)
            } catch (e: Exception) {
                // Other reply failures, such as a failed cast, get the generic title and the
                // exception text.
                Logger.log(GpxzElevation::class.java.name, Log.getStackTraceString(e))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + e.localizedMessage, true)
            }
        } catch (e: Exception) {
            // Catches failures from the download step itself.
            Logger.log(GpxzElevation::class.java.name, Log.getStackTraceString(e))
            return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + e.localizedMessage, true)
        }

    }

    /**
     * Built for REQUEST_DENIED, and names the GPXZ services setting along with where in settings
     * to check it.
     */
    fun noKeyMessage(): String {
        return StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_invalid),
                MainActivity.shared.context.getString(StringRes.pref_gpxz_services),
                StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_check), MainActivity.shared.context.getString(StringRes.pref_gpxz_services),
                        MainActivity.shared.context.getString(StringRes.action_settings), MainActivity.shared.context.getString(StringRes.pref_service_providers)))
    }

    /**
     * Built when no key is set, and points to the GPXZ key page and the settings where the key is
     * entered.
     */
    fun missingKeyMessage(): String {
        return StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_required),
                MainActivity.shared.context.getString(StringRes.pref_gpxz_services),
                MainActivity.shared.context.getString(StringRes.text_elevation_service),
                StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_input), MainActivity.shared.context.getString(StringRes.url_gpxz_key),
                        MainActivity.shared.context.getString(StringRes.action_settings), MainActivity.shared.context.getString(StringRes.pref_service_providers)))
    }
}
