/*
 * Fetches elevations for a batch of points over HTTP and turns the JSON reply into an
 * ElevationResult. fetchElevations first checks the network, then joins the points with
 * joinLocations. It fills the URL template resource through StringFormatter and passes the result
 * through requestUrl before fetching and parsing. Every failure path returns an ElevationResult
 * built from a message and true. The companion holds the request counter and the values that
 * maxRetries and batchLimit report.
 */
package com.dorvodor.photographertools.common.elevation

import android.util.Log
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.Strings
import ephemeris.geo.GeoPoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import terrain.AbstractElevationProvider
import terrain.ElevationProvider
import terrain.ElevationResult
import text.StringFormatter
import app.time.HttpClient
import app.time.NetworkUtils
import app.time.Logger

class GoogleElevationProvider : AbstractElevationProvider(), ElevationProvider {

    @Synchronized
    override fun fetchElevations(locations: Array<GeoPoint>): ElevationResult {
        val act = MainActivity

        if (!NetworkUtils.isNetworkAvailable(act.activity))
            return ElevationResult(act.activity.getString(Strings.toast_no_network), true)

        // The points are joined with "|" into the coordinate text that is substituted into the URL
        // template.
        val coordinates = joinLocations(locations, "|")
        val requestUrl = requestUrl(StringFormatter.format(act.activity.getString(Strings.planit_url_elevation_api_request), coordinates.toString()))
        try {
            val response = HttpClient.fetch(requestUrl, 8)
            requestCount += 1

            try {
                val result = JSONObject(response)
                val status = result.get("status")
                // On status OK, each entry's elevation is divided by 1000, so 1234.0 becomes
                // 1.234. An entry that fails to parse is logged and left at 0.0, the DoubleArray
                // default. The result is then given resolution 90.0.
                if ("OK" == status) {
                    val array = result.get("results") as JSONArray
                    val elevationResult = ElevationResult(DoubleArray(array.length()))
                    for (i in 0 until array.length()) {
                        try {
                            elevationResult.elevations!![i] = (array.get(i) as JSONObject).getDouble("elevation") / 1000
                        } catch (e: JSONException) {
                            Logger.error(GoogleElevationProvider::class.java.name, Log.getStackTraceString(e))
                        }
                    }
                    elevationResult.setResolution(90.0)
                    return elevationResult
                } else {
                    // org.json's get throws JSONException when the key is absent, so a non-OK
                    // reply without error_message ends in the catch below with the exception's
                    // message.
                    val errMsg = result.get("error_message")
                    if (errMsg != null)
                        return ElevationResult(act.activity.getString(Strings.title_elevation_error) + " " + act.activity.getString(Strings.error_status) + ": " + status + " (" + errMsg + ")", true)
                    else
                        return ElevationResult(act.activity.getString(Strings.title_elevation_error) + " " + act.activity.getString(Strings.error_status) + ": " + status, true)
                }

            } catch (e: JSONException) {
                Logger.error(GoogleElevationProvider::class.java.name, Log.getStackTraceString(e))
                return ElevationResult(act.activity.getString(Strings.title_elevation_error) + " " + e.localizedMessage, true)
            }

        } catch (e: Exception) {
            // Any other exception, including a failed fetch or a ClassCastException when results
            // is not a JSONArray, is reported with the server-timeout message.
            Logger.error(GoogleElevationProvider::class.java.name, Log.getStackTraceString(e))
            return ElevationResult(act.activity.getString(Strings.message_elevation_server_timeout), true)
        }
    }

    /**
     * Both getters read the companion values, so maxRetries is 3 and batchLimit is 3.
     */
    override val maxRetries: Int
        get() = retryCount

    override val batchLimit: Int
        get() = limit

    private val nameField = "fname"
    private val sizeField = "fsize"
    private val timeField = "ftime"
    private val latField = "lat"
    private val lngField = "lng"

    /**
     * Passes the formatted URL through ElevationAvailability.toRequestUrl, and fetchElevations
     * fetches whatever that returns.
     */
    protected fun requestUrl(url: String): String {
        return ElevationAvailability.toRequestUrl(url)
    }

    companion object {
        var tag = "PlanIt90"
            private set

        var retryCount = 3
            private set
        var requestCount = 0L

        /**
         * This provider's slot in ElevationCache.
         */
        var limit = 3
            private set

        /**
         * Puts the separator only between entries, so points a, b and c give "a|b|c", and an empty
         * array gives an empty builder. Each point's text is its GeoPoint.toString().
         */
        fun joinLocations(locations: Array<GeoPoint>, separator: String): StringBuilder {
            val coordinates = StringBuilder()
            for (i in locations.indices) {
                coordinates.append(locations[i].toString())
                if (i != locations.size - 1) {
                    coordinates.append(separator)
                }
            }
            return coordinates
        }
    }

}
