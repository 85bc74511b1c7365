/*
 * Geocoder that queries OpenStreetMap search and reverse endpoints over HTTP on background tasks
 * and delivers the results through callbacks. Forward search builds a URL from a string resource,
 * the query and a language. It parses the JSON with Gson and converts each result to an Address.
 * Reverse lookup formats the coordinates to five decimals, joins the named address parts into one
 * line and upper-cases the country code. Network, parse and API-reported errors come back as the
 * callback's exception argument rather than being thrown.
 */
package app.location

import android.content.Context
import android.location.Address
import android.util.Pair
import com.google.gson.Gson
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.CoroutineTask
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertools.common.map.osm.OpenStreetMapReverseResponse
import com.dorvodor.photographertools.common.map.osm.OpenStreetMapSearchResponse
import ephemeris.geo.GeoPoint
import app.search.SearchUrls
import app.time.HttpClient
import text.StringFormatter
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

class OsmGeocoder : Geocoder {

    /**
     * Results arrive through the callback from SearchTask.onPostExecute.
     */
    override fun geocoding(ctx: Context, query: String, callback: (List<Address>?, Exception?) -> Unit) {
        SearchTask(callback).execute(query)
    }

    /**
     * A null point throws NullPointerException out of this call, since only
     * RejectedExecutionException is caught and turned into a callback.
     */
    override fun reverseGeocoding(ctx: Context, point: GeoPoint?, callback: (String?, String?, Exception?) -> Unit) {
        val reverseTask = ReverseCallbackTask(callback)
        try {
            reverseTask.execute(StringUtils.formatDecimal(point!!.latitude, 5).toString(), StringUtils.formatDecimal(point.longitude, 5).toString())
        } catch (e: RejectedExecutionException) {
            callback.invoke(null, null, e)
        }
    }

    /**
     * Expects params[0] as latitude and params[1] as longitude, and leaves the delivery of results
     * to subclasses through onPostExecute.
     */
    private abstract class ReverseTask : CoroutineTask<String, Void, ReverseResult>() {
        override fun doInBackground(vararg params: String): ReverseResult {
            return fetchAddress(params[0], params[1])
        }

        fun fetchAddress(lat: String, lon: String): ReverseResult {
            val urlString = reverseUrl(lat, lon)
            return try {
                val connection = HttpClient.fetch(urlString, 4)
                val gson = Gson()
                val reverseResponse = gson.fromJson(connection, OpenStreetMapReverseResponse::class.java)
                // An API error field yields an error result with that message, and no address is
                // read.
                if (reverseResponse.error != null) {
                    ReverseResult(null, null, IllegalStateException(reverseResponse.error))
                } else {
                    val addressLine = buildAddressLine(reverseResponse)
                    // A missing address or country code throws here and is caught below as an
                    // error result.
                    val countryCode = reverseResponse.address!!.country_code!!.uppercase(Locale.getDefault())
                    ReverseResult(addressLine, countryCode, null)
                }
            } catch (e: Exception) {
                // Any failure becomes a result with null line and code and the raw exception.
                ReverseResult(null, null, e)
            }
        }

        /**
         * Collects the parts in the fixed order below and skips null fields. For example, village
         * "A", county "B" and state "C" give StringUtils.join of [A, B, C].
         */
        private fun buildAddressLine(response: OpenStreetMapReverseResponse): String? {
            val addressLines = ArrayList<String>()
            val reverseAddress = response.address
            if (reverseAddress != null) {
                if (reverseAddress.village != null) addressLines.add(reverseAddress.village!!)
                if (reverseAddress.locality != null) addressLines.add(reverseAddress.locality!!)
                if (reverseAddress.hamlet != null) addressLines.add(reverseAddress.hamlet!!)
                if (reverseAddress.neighbourhood != null) addressLines.add(reverseAddress.neighbourhood!!)
                if (reverseAddress.town != null) addressLines.add(reverseAddress.town!!)
                if (reverseAddress.city_district != null) addressLines.add(reverseAddress.city_district!!)
                if (reverseAddress.city != null) addressLines.add(reverseAddress.city!!)
                if (reverseAddress.county != null) addressLines.add(reverseAddress.county!!)
                if (reverseAddress.suburb != null) addressLines.add(reverseAddress.suburb!!)
                if (reverseAddress.state_district != null) addressLines.add(reverseAddress.state_district!!)
                if (reverseAddress.region != null) addressLines.add(reverseAddress.region!!)
                if (reverseAddress.state != null) addressLines.add(reverseAddress.state!!)
            }
            return StringUtils.join(addressLines)
        }
    }

    private class ReverseCallbackTask(private val callback: (String?, String?, Exception?) -> Unit) : ReverseTask() {

        /**
         * Hands the three fields of the background result to the caller's callback.
         */
        override fun onPostExecute(addresses: ReverseResult) {
            super.onPostExecute(addresses)
            callback.invoke(addresses.addressLine, addresses.countryCode, addresses.error)
        }
    }

    private class SearchTask(private val callback: (List<Address>?, Exception?) -> Unit) : CoroutineTask<String, Void, Pair<List<Address>?, Exception?>>() {

        override fun doInBackground(vararg params: String): Pair<List<Address>?, Exception?> {
            // The language is always "en" because languageFor ignores the locale.
            val urlString = SearchUrls.resolve(StringFormatter.format(PlanItApp.getContext().resources.getString(StringRes.url_search_osm_api_request), params[0], languageFor(Locale.getDefault())))
            return try {
                val connection = HttpClient.fetch(urlString, 4)
                val gson = Gson()
                val searchResponse = gson.fromJson(connection, OpenStreetMapSearchResponse::class.java)
                if (searchResponse.error != null) {
                    Pair(null, IllegalStateException(searchResponse.error))
                } else {
                    val addressList = ArrayList<Address>()
                    // The parsed response is iterated directly, one Address per search result.
                    for (result in searchResponse) {
                        addressList.add(toAddress(result))
                    }
                    Pair(addressList, null)
                }
            } catch (e: Exception) {
                // Unlike the reverse path, failures here are wrapped in IllegalStateException.
                Pair(null, IllegalStateException(e))
            }
        }

        /**
         * Missing or non-numeric lat/lon throws, and the exception is caught by doInBackground's
         * try. Example: "Balboa Park, San Diego, California" gives featureName "Balboa Park" and
         * address line "San Diego, California", taken by skipping the first part plus the
         * two-character separator.
         */
        private fun toAddress(result: OpenStreetMapSearchResponse.Result): Address {
            val address = Address(Locale.getDefault())
            address.setLatitude(result.lat!!.toDouble())
            address.setLongitude(result.lon!!.toDouble())
            // dropLastWhile removes trailing empty pieces, so a trailing separator does not add a
            // component.
            val displayNameComponents = result.display_name!!.split(", ".toRegex()).dropLastWhile { it.isEmpty() }
            if (displayNameComponents.size > 1) {
                address.featureName = displayNameComponents[0]
                address.setAddressLine(0, result.display_name!!.substring(displayNameComponents[0].length + 2))
            } else {
                // With one component, the whole name becomes the feature name and no address line
                // is set.
                address.featureName = result.display_name
            }
            address.countryCode = result.address!!.country_code
            address.countryName = result.address!!.country
            return address
        }

        override fun onPostExecute(result: Pair<List<Address>?, Exception?>) {
            super.onPostExecute(result)
            callback.invoke(result.first, result.second)
        }
    }

      /**
       * Either addressLine and countryCode are filled with error null, or error is set with both
       * fields null.
       */
      class ReverseResult(val addressLine: String?, val countryCode: String?, val error: Exception?)

      companion object OsmUrls {
        /**
         * Fills the reverse-request template resource with latitude, longitude and language, then
         * passes the result through SearchUrls.resolve.
         */
        fun reverseUrl(lat: String, lon: String): String {
            val context = PlanItApp.getContext()!!
            val urlFormat = context.resources.getString(StringRes.url_reverse_osm_api_request)
            return SearchUrls.resolve(StringFormatter.format(urlFormat, lat, lon, languageFor(Locale.getDefault())))
        }

        /**
         * Always returns "en", whatever locale is given.
         */
        private fun languageFor(@Suppress("UNUSED_PARAMETER") locale: Locale): String = "en"
    }
}
