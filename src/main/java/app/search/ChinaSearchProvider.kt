package app.search

import android.content.Context
import android.location.Address
import app.location.AbstractGeocoder
import app.time.HttpClient
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import org.json.JSONArray
import org.json.JSONObject
import text.StringFormatter
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

/**
 * The geocoder for Chinese place names and points in China: the search and reverse requests of
 * the China region (the *_delegate URLs, answered in Nominatim's JSON), read on a background
 * thread by AbstractGeocoder and turned into android Addresses.
 */
class ChinaSearchProvider : AbstractGeocoder() {
    private var searchUrl: String? = null
    private var reverseUrl: String? = null

    override fun geocoding(ctx: Context, query: String, callback: (List<Address>?, Exception?) -> Unit) {
        readUrls(ctx)
        super.geocoding(ctx, query, callback)
    }

    override fun reverseGeocoding(ctx: Context, geopoint: GeoPoint?, callback: (String?, String?, Exception?) -> Unit) {
        readUrls(ctx)
        super.reverseGeocoding(ctx, geopoint, callback)
    }

    private fun readUrls(ctx: Context) {
        searchUrl = ctx.getString(StringRes.url_search_osm_api_request_delegate)
        reverseUrl = ctx.getString(StringRes.url_reverse_osm_api_request_delegate)
    }

    /** The places named by the query, or the error text. */
    override fun requestByQuery(str: String): GeocodeResult? =
        request(StringFormatter.format(searchUrl!!, URLEncoder.encode(str, "UTF-8"), Locale.getDefault().language))

    /** The place at a point given as "latitude, longitude", or the error text. */
    override fun requestByPoint(str: String): GeocodeResult? {
        val point = GeoPoint.parse(str) ?: return GeocodeResult("Not a point: $str")
        return request(StringFormatter.format(reverseUrl!!, "" + point.latitude, "" + point.longitude, Locale.getDefault().language))
    }

    private fun request(url: String): GeocodeResult {
        return try {
            val response = HttpClient.readUrlWithUserAgent(SearchUrls.resolve(url), 4, "Planit Pro").trim()
            if (response.startsWith("[")) {
                GeocodeResult(JSONArray(response), true)
            } else {
                val place = JSONObject(response)
                if (place.has("error")) GeocodeResult(place.get("error").toString()) else GeocodeResult(JSONArray().put(place), true)
            }
        } catch (e: Exception) {
            // Network errors and answers that aren't JSON both come back as the error text.
            GeocodeResult(e.message ?: e.toString())
        }
    }

    /** The places of the answer as Addresses; with first set, only the first one. */
    override fun parseAddresses(jsonArray: JSONArray?, first: Boolean, extraFlag: Boolean): List<Address>? {
        jsonArray ?: return null
        val count = if (first) minOf(1, jsonArray.length()) else jsonArray.length()
        return (0 until count).map { toAddress(jsonArray.getJSONObject(it)) }
    }

    private fun toAddress(place: JSONObject): Address {
        val address = Address(Locale.getDefault())
        address.latitude = place.getString("lat").toDouble()
        address.longitude = place.getString("lon").toDouble()
        // "Balboa Park, San Diego, California" gives the feature "Balboa Park" and the address
        // line "San Diego, California".
        val displayName = place.optString("display_name")
        val separator = displayName.indexOf(", ")
        if (separator > 0) {
            address.featureName = displayName.substring(0, separator)
            address.setAddressLine(0, displayName.substring(separator + 2))
        } else {
            address.featureName = displayName
        }
        val parts = place.optJSONObject("address") ?: return address
        address.locality = parts.text("city") ?: parts.text("town") ?: parts.text("village") ?: parts.text("hamlet")
        address.subLocality = parts.text("suburb") ?: parts.text("city_district") ?: parts.text("neighbourhood")
        address.thoroughfare = parts.text("road")
        address.adminArea = parts.text("state") ?: parts.text("region")
        address.countryName = parts.text("country")
        address.countryCode = parts.text("country_code")
        return address
    }

    private fun JSONObject.text(name: String): String? = if (has(name)) getString(name) else null
}
