/*
 * Fetches a batch of heights from the Google elevation API over HTTP, returning an ElevationResult
 * that holds either the heights or an error message with the true flag. It first checks the
 * network and the key, then fills a localised URL template with the locations and the key. It
 * downloads the reply and parses its JSON status. Only status OK yields data. Heights are divided
 * by 1000, and each point's resolution is passed to addResolution. Failures in the download or the
 * parsing are logged and turned into error results instead of being thrown.
 */
package com.dorvodor.photographertools.common.elevation

import android.util.Log
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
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

class GoogleElevation: AbstractElevationProvider(), ElevationProvider {
    /**
     * limit starts at 0 and only this class can set it. ElevationCache also maps this service's
     * name to the same value as its cache slot.
     */
    override val batchLimit: Int
        get() = limit

    companion object {
        /**
         * Shared by all instances, and bumped once for each download that returns without
         * throwing, whatever status the reply holds.
         */
        var requestCount: Long = 0L
        var limit: Int = 0
            private set
        var name: String = "Google"
            private set
    }

    /**
     * The lock is on this instance, so one GoogleElevation runs one request at a time, while
     * separate instances do not block each other.
     */
    @Synchronized
    override fun fetchElevations(locations: Array<GeoPoint>): ElevationResult {
        if (!NetworkUtils.isOnline(MainActivity.shared.context)) {
            return ElevationResult(MainActivity.shared.context.getString(StringRes.toast_no_network), true)
        }

        val key = MainActivity.shared.googleApiKey
        // A null or blank key returns missingKeyMessage before any URL is built or any request is
        // counted.
        if (key == null || key.isBlank()) {
            return ElevationResult(missingKeyMessage(), true)
        }

        // The template is first passed through MapUtils localisation, then receives the points
        // joined with "|" and the key.
        val url = StringFormatter.format(MapUtils.getLocalizedUrl(MainActivity.shared.context, MapUtils.identity(StringRes.url_elevation_api_with_key_request)),
                GoogleElevationProvider.joinLocations(locations, "|").toString(),
                MainActivity.shared.googleApiKey)
        try {
            val elevationStr = HttpClient.download(ElevationAvailability.toRequestUrl(url), 8)
            // If download throws, this line is skipped and the outer catch builds the error, so
            // failed downloads are not counted.
            requestCount++
            try {
                val obj = JSONObject(elevationStr)

                val status = obj.get("status")
                // Every status other than OK becomes an error result, with quota and denied-key
                // statuses getting their own messages.
                if ("OK" == status) {
                    val results = obj.get("results") as JSONArray
                    val elevationResults = ElevationResult(DoubleArray(results.length()))
                    for (i in 0..results.length() - 1) {
                        // Google reports metres, so 1234.5 is stored as 1.2345. The resolution is
                        // passed to addResolution unscaled.
                        elevationResults.elevations!![i] = (results.get(i) as JSONObject).getDouble("elevation") / 1000
                        elevationResults.addResolution((results.get(i) as JSONObject).getDouble("resolution"))
                    }

                    return elevationResults
                } else if ("OVER_QUERY_LIMIT" == status) {
                    return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_google_limit), true)
                } else if ("REQUEST_DENIED" == status) {
                    return ElevationResult(noKeyMessage(), true)
                } else {
                    // opt returns null when error_message is absent, which picks the shorter
                    // message without the bracketed detail.
                    val errorMessage = obj.opt("error_message")
                    if (errorMessage != null) {
                        return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_google) + " " +
                                MainActivity.shared.context.getString(StringRes.error_status) + ": " + status + " (" + errorMessage + ")", true)

                    } else {
                        return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_google) + " " +
                                MainActivity.shared.context.getString(StringRes.error_status) + ": " + status, true)

                    }
                }
            } catch (jse: JSONException) {
                // Unparseable JSON or a missing field such as status or results ends here, with
                // the exception text added to the message.
                Logger.log(GoogleElevation::class.java.name, Log.getStackTraceString(jse))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error) + " " + jse.localizedMessage, true)
            } catch (e: Exception) {
                // Other failures while reading the reply, such as a failed cast of results, use
                // the Google-specific error title.
                Logger.log(GoogleElevation::class.java.name, Log.getStackTraceString(e))
                return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_google) + " " + e.localizedMessage, true)
            }
        } catch (e: Exception) {
            // Failures from HttpClient.download itself land here, after the request counter was
            // left unchanged.
            Logger.log(GoogleElevation::class.java.name, Log.getStackTraceString(e))
            return ElevationResult(MainActivity.shared.context.getString(StringRes.title_elevation_error_google) + " " + e.localizedMessage, true)
        }

    }

    /**
     * Used for REQUEST_DENIED. The nested format builds a hint that names the Google services
     * setting and the settings and service provider screens.
     */
    fun noKeyMessage(): String {
        return StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_invalid),
                MainActivity.shared.context.getString(StringRes.pref_google_services),
                StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_check), MainActivity.shared.context.getString(StringRes.pref_google_services),
                        MainActivity.shared.context.getString(StringRes.action_settings), MainActivity.shared.context.getString(StringRes.pref_service_providers)))
    }

    /**
     * Used when no key is set. It names the service and points the user to the key page and to the
     * settings where the key is entered.
     */
    fun missingKeyMessage(): String {
        return StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_required),
                MainActivity.shared.context.getString(StringRes.pref_google_services),
                MainActivity.shared.context.getString(StringRes.text_elevation_service),
                StringFormatter.format(MainActivity.shared.context.getString(StringRes.message_key_input), MainActivity.shared.context.getString(StringRes.url_google_maps_key),
                        MainActivity.shared.context.getString(StringRes.action_settings), MainActivity.shared.context.getString(StringRes.pref_service_providers)))
    }
}
