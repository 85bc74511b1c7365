package callback

import android.location.Address

/** A callback with no arguments. */
typealias Action = () -> Unit

/** The answer to a geocoding query: the addresses found, or the error. */
typealias BiFunction = (List<Address>?, Exception?) -> Unit

/** The answer to a reverse geocoding query: the place name and country code, or the error. */
typealias ReverseGeocodeCallback = (String?, String?, Exception?) -> Unit
