/*
 * Runs place searches and reverse lookups against an OpenStreetMap-style web service for the app's
 * Geocoder interface, each on a background AsyncTask. Forward search fetches a URL built from a
 * localized request template, parses the JSON with Gson into Address objects and hands the list or
 * an error to a BiFunction callback. Reverse lookup turns a GeoPoint into a single display string
 * plus country code, passed through a ReverseGeocodeCallback. Both request URLs and the name
 * layout depend on the language returned by the overridable getLanguage(). Callbacks fire from
 * onPostExecute.
 */
package com.dorvodor.photographertools.common.map.osm

import android.content.Context
import android.location.Address
import android.os.AsyncTask
import android.util.Pair

import app.location.Geocoder
import app.search.SearchUrls

import callback.BiFunction
import callback.ReverseGeocodeCallback

import com.google.gson.Gson
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes

import ephemeris.geo.GeoPoint

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

import util.LocationData

import text.StringFormatter

import app.time.HttpClient
import app.time.Logger

open class OpenStreetMapSearchProvider: Geocoder {
    companion object {
        private const val TAG = "OSM"

        /**
         * Used only in the CJK layout: a country name equal to either literal is left out of the
         * display string, while the other address parts are still appended.
         */
        private fun isCountrySkipped(resp: OpenStreetMapReverseResponse): Boolean {
            return resp.address!!.country == "台"
                    || resp.address!!.country == "台湾"
        }

        /**
         * Returns just the language part of the locale, so a locale such as zh_TW yields "zh".
         */
        private fun getLanguage(locale: Locale): String {
            return locale.language
        }
    }

    /**
     * Handles forward search: strings[0] is the query, and the result pair holds either an address
     * list (possibly empty) or an exception, never both.
     */
    private inner class SuggestionAsyncTask(private val mCallback: BiFunction) : AsyncTask<String, Void, Pair<List<Address>?, Exception?>>() {

        override fun doInBackground(vararg strings: String): Pair<List<Address>?, Exception?> {
            // The query and the current language are filled into the localized template before
            // SearchUrls.resolve produces the final URL.
            val requestString = SearchUrls.resolve(StringFormatter.format(PlanItApp.resourceProvider.resources.getString(MapUtils.getLocalizedStringId(StringRes.url_search_osm_api_request)), strings[0], getLanguage()))
            try {
                val response = HttpClient.readUrlWithUserAgent(requestString, 4, "Planit Pro")
                Logger.d(TAG, response)

                // A non-null error field means the service answered with a failure, which is
                // reported as an IllegalStateException carrying that error instead of a list.
                val searchResp = Gson().fromJson(response, OpenStreetMapSearchResponse::class.java)
                if (searchResp.error != null) {
                    return Pair(null, IllegalStateException(searchResp.error))
                }
                val addresses = ArrayList<Address>()
                // Null entries in the parsed response are skipped rather than converted.
                for (result in searchResp) {
                    if (result != null) {
                        val address = convertAddress(result)
                        // Results at coordinates rejected by LocationData.isInvalid are dropped, so
                        // the list can be empty even when the service found matches.
                        if (!LocationData.isInvalid(address.latitude, address.longitude)) {
                            addresses.add(address)
                        }
                    }
                }

                return Pair(addresses, null)
            } catch (e: Exception) {
                // Any failure, including a NullPointerException from a missing lat, lon,
                // display_name or address in one result, aborts the whole search and is wrapped in
                // IllegalStateException.
                return Pair(null, IllegalStateException(e))
            }

        }

        /**
         * Splits display_name into a feature name and the remaining address line, and copies
         * coordinates and country fields from the result.
         */
        private fun convertAddress(result: OpenStreetMapSearchResponse.Result): Address {
            val address = Address(Locale.getDefault())
            address.setLatitude(result.lat!!.toDouble())
            address.setLongitude(result.lon!!.toDouble())
            // With display_name "Eiffel Tower, Paris, France" the parts are ["Eiffel Tower",
            // "Paris", "France"].
            val names = result.display_name!!.split(Regex(", ")).dropLastWhile { it.isEmpty() }

            if (names.size > 1) {
                address.featureName = names[0]
                address.setAddressLine(0, result.display_name!!.substring(names[0].length + 2))
            } else {
                address.featureName = result.display_name
            }
            address.countryCode = result.address!!.country_code
            address.countryName = result.address!!.country
            return address
        }

        /**
         * Runs on the main thread and passes the list and the exception to the callback in that
         * order.
         */
        override fun onPostExecute(result: Pair<List<Address>?, Exception?>) {
            super.onPostExecute(result)
            mCallback.invoke(result.first, result.second)
        }
    }

    /**
     * Handles reverse lookup with params[0] as latitude and params[1] as longitude;
     * reverseGeocoding subclasses it to deliver the result.
     */
    private open inner class GetRegionTask : AsyncTask<String, Void, GetLocationResult>() {

        override fun doInBackground(vararg params: String): GetLocationResult? {
            return getLocationInfo(params[0], params[1])
        }

        /**
         * Returns a location name and country code on success, or only an exception; unlike
         * forward search, a thrown exception is passed on without wrapping.
         */
        fun getLocationInfo(lat: String?, lon: String?): GetLocationResult {
            val requestString = getRegionURL(lat, lon)

            try {
                val response = HttpClient.readUrl(requestString, 4)
                Logger.d(TAG, response)

                val givenObject = Gson().fromJson(response, OpenStreetMapReverseResponse::class.java)
                if (givenObject.error != null) {
                    return GetLocationResult(null, null, IllegalStateException(givenObject.error))
                }
                val displayName = getDisplayName(givenObject)
                return GetLocationResult(displayName, givenObject.address!!.country_code, null)
            } catch (e: Exception) {
                return GetLocationResult(null, null, e)
            }

        }

        /**
         * Builds one line from the address parts; the order and separators depend on whether both
         * the UI language and the country are CJK.
         */
        private fun getDisplayName(givenObject: OpenStreetMapReverseResponse): String {
            val sb = StringBuilder()
            // CJK layout joins parts from largest to smallest with no separator, e.g. country "X",
            // state "Y", city "Z" gives "XYZ".
            if (isCJK(getLanguage()) && isInCJK(givenObject.address!!.country_code)) {
                if (givenObject.address!!.country != null && !isCountrySkipped(givenObject)) {
                    sb.append(givenObject.address!!.country)
                }
                if (givenObject.address!!.state != null) {
                    sb.append(givenObject.address!!.state)
                }
                if (givenObject.address!!.region != null) {
                    sb.append(givenObject.address!!.region)
                }
                if (givenObject.address!!.state_district != null) {
                    sb.append(givenObject.address!!.state_district)
                }

                // In each else-if chain only the first present field is used, so suburb hides
                // city_district and city hides county.
                if (givenObject.address!!.suburb != null) {
                    sb.append(givenObject.address!!.suburb)
                } else if (givenObject.address!!.city_district != null) {
                    sb.append(givenObject.address!!.city_district)
                }
                if (givenObject.address!!.city != null) {
                    sb.append(givenObject.address!!.city)
                } else if (givenObject.address!!.county != null) {
                    sb.append(givenObject.address!!.county)
                }
                if (givenObject.address!!.hamlet != null) {
                    sb.append(givenObject.address!!.hamlet)
                } else if (givenObject.address!!.locality != null) {
                    sb.append(givenObject.address!!.locality)
                } else if (givenObject.address!!.town != null) {
                    sb.append(givenObject.address!!.town)
                } else if (givenObject.address!!.neighbourhood != null) {
                    sb.append(givenObject.address!!.neighbourhood)
                } else if (givenObject.address!!.village != null) {
                    sb.append(givenObject.address!!.village)
                }

            } else {
                // Other languages go from smallest to largest with ", " after each part, e.g.
                // village "A", city "B", country "C" gives "A, B, C, " before trimming to "A, B,
                // C".
                if (givenObject.address!!.village != null) {
                    sb.append(givenObject.address!!.village)
                    sb.append(", ")
                } else if (givenObject.address!!.neighbourhood != null) {
                    sb.append(givenObject.address!!.neighbourhood)
                    sb.append(", ")
                } else if (givenObject.address!!.town != null) {
                    sb.append(givenObject.address!!.town)
                    sb.append(", ")
                } else if (givenObject.address!!.locality != null) {
                    sb.append(givenObject.address!!.locality)
                    sb.append(", ")
                } else if (givenObject.address!!.hamlet != null) {
                    sb.append(givenObject.address!!.hamlet)
                    sb.append(", ")
                }
                if (givenObject.address!!.city_district != null) {
                    sb.append(givenObject.address!!.city_district)
                    sb.append(", ")
                } else if (givenObject.address!!.suburb != null) {
                    sb.append(givenObject.address!!.suburb)
                    sb.append(", ")
                }
                if (givenObject.address!!.city != null) {
                    sb.append(givenObject.address!!.city)
                    sb.append(", ")
                } else if (givenObject.address!!.county != null) {
                    sb.append(givenObject.address!!.county)
                    sb.append(", ")
                }
                if (givenObject.address!!.state_district != null) {
                    sb.append(givenObject.address!!.state_district)
                    sb.append(", ")
                }
                if (givenObject.address!!.region != null) {
                    sb.append(givenObject.address!!.region)
                    sb.append(", ")
                }
                if (givenObject.address!!.state != null) {
                    sb.append(givenObject.address!!.state)
                    sb.append(", ")
                }
                if (givenObject.address!!.country != null) {
                    sb.append(givenObject.address!!.country)
                    sb.append(", ")
                }
                // drop the trailing ", " separator
                if (sb.length > 2) {
                    sb.delete(sb.length - 2, sb.length)
                }
            }
            return sb.toString()
        }

        /**
         * Does nothing beyond the base call; the result reaches callers only through the override
         * in reverseGeocoding.
         */
        override fun onPostExecute(getLocationResult: GetLocationResult) {
            super.onPostExecute(getLocationResult)
        }

        /**
         * Exact lowercase comparison against the language codes returned by getLanguage.
         */
        private fun isCJK(language: String): Boolean {
            return "zh" == language
                    || "ko" == language
                    || "ja" == language
        }

        /**
         * Exact lowercase match, so "CN" or a null code selects the non-CJK layout.
         */
        private fun isInCJK(countryCode: String?): Boolean {
            return "cn" == countryCode
                    || "kr" == countryCode
                    || "jp" == countryCode
                    || "tw" == countryCode
        }
    }

    /**
     * Holds a reverse-lookup outcome: location and country code on success, otherwise the
     * exception.
     */
    class GetLocationResult(var mLocation: String?, var mCountryCode: String?, var mException: Exception?)

    override fun geocoding(ctx: Context, query: String, callback: BiFunction) {
        Logger.d(TAG, "suggestionAsync $query")
        /**
         * Started with execute(), the default AsyncTask executor; a rejection here is not caught
         * and would throw to the caller.
         */
        SuggestionAsyncTask(callback).execute(query)
    }

    /**
     * With a null latLon no task runs and the callback is never invoked.
     */
    override fun reverseGeocoding(ctx: Context, latLon: GeoPoint?, callback: ReverseGeocodeCallback) {
        if (latLon != null) {
            Logger.d("Places (GoogleWebSearch)", "getRegionAsync $latLon")
            val task = object : GetRegionTask() {
                override fun onPostExecute(addresses: GetLocationResult) {
                    super.onPostExecute(addresses)
                    callback.invoke(addresses.mLocation, addresses.mCountryCode, addresses.mException)
                }
            }

            try {
                // Runs on the shared thread pool; coordinates go through StringUtils.round with 5
                // and string concatenation, reaching the task as params[0] and params[1].
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "" + StringUtils.round(latLon.latitude, 5),
                        "" + StringUtils.round(latLon.longitude, 5))
            } catch (e: RejectedExecutionException) {
                // On rejection the callback is invoked at once on the calling thread, with both
                // strings null.
                callback.invoke(null, null, e)
            }
        }

    }

    /**
     * Open so subclasses can choose the language; it feeds both request URLs and the CJK check in
     * getDisplayName.
     */
    protected open fun getLanguage(): String {
        return getLanguage(Locale.getDefault())
    }

    /**
     * Fills latitude, longitude and language into the localized reverse-request template, in that
     * order, then resolves it through SearchUrls.
     */
    fun getRegionURL(lat: String?, lon: String?): String {
        val requestString = PlanItApp.resourceProvider.resources.getString(MapUtils.getLocalizedStringId(StringRes.url_reverse_osm_api_request))
        return SearchUrls.resolve(StringFormatter.format(requestString, lat, lon, getLanguage()))
    }
}
