package com.dorvodor.photographertools.common.map.osm

/**
 * The answer of the OSM (Nominatim) search, read by Gson: a JSON array of places. error stays
 * null for an array; it is there for the callers that check it.
 */
class OpenStreetMapSearchResponse : ArrayList<OpenStreetMapSearchResponse.Result>() {
    var error: String? = null

    class Result {
        var lat: String? = null
        var lon: String? = null
        var display_name: String? = null
        var address: Address? = null
    }

    class Address {
        var country: String? = null
        var country_code: String? = null
    }
}
