/*
 * Fetches elevations for a batch of points from the Bing Maps elevation REST service and converts
 * the JSON reply into an ElevationResult. fetchElevations checks connectivity first, then the
 * stored key, then builds the request URL from a string-resource template, fetches it and parses
 * the body. Errors come back as ElevationResult(message, true) instead of escaping as exceptions.
 * The two message builders compose localized text for a missing or rejected key. The companion's
 * requestCount is shared by all instances.
 */
package com.dorvodor.photographertools.common.elevation

import android.util.Log
import app.time.HttpClient
import app.time.Logger
import app.time.NetworkUtils
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import terrain.AbstractElevationProvider
import terrain.ElevationProvider
import terrain.ElevationResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import text.StringFormatter
import java.io.FileNotFoundException

class BingElevationService : AbstractElevationProvider(), ElevationProvider {

    override fun fetchElevations(locations: Array<GeoPoint>): ElevationResult {
        val mainApp = MainActivity.Companion
        // Connectivity is checked before the key, so an offline device gets the no-network message
        // even when no key is set.
        if (!NetworkUtils.isOnline(mainApp.appContext)) {
            return ElevationResult(mainApp.appContext.getString(StringRes.toast_no_network), true)
        }
        val helper = mainApp.bingKey
        // A null or blank key skips the request entirely and yields the missing-key message.
        return if (helper != null && !helper.isBlank()) {
            // Template arguments are filled in this order: the points joined with "," by
            // GoogleElevationProvider.joinLocations, the sea-level height resource string, then
            // the key.
            val url = StringFormatter.format(
                    mainApp.appContext.getString(StringRes.url_bing_map_elevation_api_request),
                    GoogleElevationProvider.joinLocations(locations, ",").toString(),
                    mainApp.appContext.getString(StringRes.bing_map_api_request_height_sealevel),
                    mainApp.bingKey
            )
            try {
                // The formatted URL goes through ElevationAvailability.toRequestUrl before
                // fetching, with 8 as the second argument to HttpClient.fetch.
                val json = HttpClient.fetch(ElevationAvailability.toRequestUrl(url), 8)
                // The counter rises only when the fetch returns without throwing, whatever status
                // the body later reports.
                requestCount++


                try {
                    val result = JSONObject(json)
                    // The status comes from the JSON body, not the HTTP layer; a body without
                    // statusCode throws JSONException, which is handled below.
                    val code = result.getInt("statusCode")

                    if (code == 200) {
                        // Only the first resource set and its first resource are read; any further
                        // sets or resources are ignored.
                        val resourceSets = result.get("resourceSets") as JSONArray
                        val resourceSet = resourceSets.get(0) as JSONObject
                        val resources = resourceSet.get("resources") as JSONArray
                        val resource = resources.get(0) as JSONObject
                        val elevations = resource.get("elevations") as JSONArray
                        // firstResult is the same resources[0] object as resource, so zoomLevel
                        // comes from the same entry as the elevations. A non-Int value fails the
                        // cast and lands in the generic Exception handler.
                        val firstResult = resources.get(0) as JSONObject
                        val zoomLevel = firstResult.get("zoomLevel") as Int

                        val finalResult = ElevationResult(DoubleArray(elevations.length()))
                        for (i in 0 until elevations.length()) {
                            // Each value is read as an integer and divided by 1000, so 1234
                            // becomes 1.234; ElevationActivity multiplies by 1000 again before
                            // formatting.
                            finalResult.elevations!![i] = elevations.getInt(i) / 1000.0
                        }
                        finalResult.zoomLevel = zoomLevel
                        finalResult
                    } else {
                        // If either description key is missing, getString throws and the
                        // JSONException handler builds the message instead.
                        val status = result.getString("statusDescription")
                        val authResult = result.getString("authenticationResultCode")
                        val sb = StringBuilder()
                        sb.append(mainApp.appContext.getString(StringRes.title_elevation_error_bing))
                                .append(" ")
                                .append(mainApp.appContext.getString(StringRes.error_status))
                                .append(" ")
                                .append(status)
                        // The authentication code is appended after " - " only when it has
                        // non-whitespace content.
                        if (authResult != null && authResult.trim().length > 0) {
                            sb.append(" - ").append(authResult)
                        }

                        ElevationResult(sb.toString(), true)
                    }
                } catch (exception: JSONException) {
                    Logger.log(BingElevationService::class.java.name, Log.getStackTraceString(exception))
                    ElevationResult(mainApp.appContext.getString(StringRes.title_elevation_error_bing) + " " + exception.localizedMessage, true)
                } catch (exception: Exception) {
                    Logger.log(BingElevationService::class.java.name, Log.getStackTraceString(exception))
                    ElevationResult(mainApp.appContext.getString(StringRes.title_elevation_error_bing) + " " + exception.localizedMessage, true)
                }
            } catch (exception: FileNotFoundException) {
                Logger.log(BingElevationService::class.java.name, Log.getStackTraceString(exception))
                ElevationResult(buildInvalidKeyMessage(), true)
            } catch (exception: Exception) {
                ElevationResult(mainApp.appContext.getString(StringRes.title_elevation_error_bing) + " " + exception.localizedMessage, true)
            }
        } else {

            ElevationResult(buildMissingKeyMessage(), true)
        }
    }

    /**
     * The id is read from the mutable companion field, so changing sProviderId affects every
     * instance.
     */
    override val id: Int
        get() = sProviderId

    /**
     * The inner key-check text, filled with the service name, settings action and providers
     * preference, becomes the last argument of the outer invalid-key message.
     */
    fun buildInvalidKeyMessage(): String {
        return StringFormatter.format(
                MainActivity.appContext.getString(StringRes.message_key_invalid),
                MainActivity.appContext.getString(StringRes.pref_bing_services),
                StringFormatter.format(
                        MainActivity.appContext.getString(StringRes.message_key_check),
                        MainActivity.appContext.getString(StringRes.pref_bing_services),
                        MainActivity.appContext.getString(StringRes.action_settings),
                        MainActivity.appContext.getString(StringRes.pref_service_providers)
                )
        )
    }

    /**
     * Same nesting as buildInvalidKeyMessage, but the inner text carries the resource that names
     * where to get a Bing Maps key.
     */
    fun buildMissingKeyMessage(): String {
        return StringFormatter.format(
                MainActivity.appContext.getString(StringRes.message_key_required),
                MainActivity.appContext.getString(StringRes.pref_bing_services),
                MainActivity.appContext.getString(StringRes.text_elevation_service),
                StringFormatter.format(
                        MainActivity.appContext.getString(StringRes.message_key_input),
                        MainActivity.appContext.getString(StringRes.url_bing_maps_key),
                        MainActivity.appContext.getString(StringRes.action_settings),
                        MainActivity.appContext.getString(StringRes.pref_service_providers)
                )
        )
    }

    /**
     * Companion fields are process-wide, so requestCount totals requests across all instances.
     */
    companion object {
        var requestCount: Long = 0
        var sProviderName = "Bing"
        var sProviderId = 2
    }
}
