/*
 * Routes forward and reverse geocoding between ChinaSearchProvider and
 * OpenStreetMapSearchProvider, passing the caller's callback through unchanged. Forward lookups
 * try ChinaSearchProvider first only when MainActivity.isHelpShown is set and
 * ChineseTextChecker.isChinese accepts the query. If that lookup finds nothing, they fall back to
 * OpenStreetMap. Reverse lookups pick one provider up front from ChinaUtils.isInChina and
 * MainActivity.isCompassMode, with no fallback. Each request builds a new provider instance.
 */
package app.location

import android.content.Context
import android.location.Address
import app.region.ChinaUtils
import app.search.ChinaSearchProvider
import app.text.ChineseTextChecker
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.map.osm.OpenStreetMapSearchProvider
import ephemeris.geo.GeoPoint

class GeocodeRouter : Geocoder {

    // Geocodes the query with OpenStreetMap
    fun geocodeWithOpenStreetMap(
        ctx: Context,
        query: String,
        callback: (List<Address>?, Exception?) -> Unit
    ) {
        OpenStreetMapSearchProvider().geocoding(
            ctx,
            query,
            callback
        )
    }

    override fun geocoding(
        ctx: Context,
        query: String,
        callback: (List<Address>?, Exception?) -> Unit
    ) {

        if (MainActivity.isHelpShown
            && ChineseTextChecker.isChinese(query)
        ) {

            ChinaSearchProvider().geocoding(
                ctx,
                query
            ) { addresses, error ->
                if (addresses != null && addresses.isNotEmpty()) {
                    callback.invoke(addresses, error)
                } else {
                    geocodeWithOpenStreetMap(
                        ctx,
                        query,
                        callback
                    )
                }
            }
        } else {
            geocodeWithOpenStreetMap(
                ctx,
                query,
                callback
            )
        }
    }

    override fun reverseGeocoding(
        ctx: Context,
        location: GeoPoint?,
        callback: (String?, String?, Exception?) -> Unit
    ) {
        // With a null location no provider is called and the callback is never invoked.
        if (location != null) {
            if (ChinaUtils.isInChina(location.latitude, location.longitude)
                && MainActivity.isCompassMode
            ) {
                ChinaSearchProvider().reverseGeocoding(
                    ctx,
                    location,
                    callback
                )
            } else {
                OpenStreetMapSearchProvider().reverseGeocoding(
                    ctx,
                    location,
                    callback
                )
            }
        }
    }
}
