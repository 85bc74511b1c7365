package com.dorvodor.photographertools.common.map.osm

/**
 * The answer of the OSM (Nominatim) reverse lookup, read by Gson: the address parts of the place
 * at a point, or the error text when there is none.
 */
class OpenStreetMapReverseResponse {
    var error: String? = null
    var address: Address? = null

    class Address {
        var country: String? = null
        var country_code: String? = null
        var state: String? = null
        var region: String? = null
        var state_district: String? = null
        var suburb: String? = null
        var city_district: String? = null
        var city: String? = null
        var county: String? = null
        var hamlet: String? = null
        var locality: String? = null
        var town: String? = null
        var neighbourhood: String? = null
        var village: String? = null
    }
}
