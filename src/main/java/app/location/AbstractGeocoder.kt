/*
 * Runs forward and reverse geocoding on the shared AsyncTask thread pool and reports results
 * through callbacks, leaving the network requests and the JSON-to-Address parsing to subclasses
 * through abstract methods. GeocodeResult is the value those requests return. formatFirstAddress
 * turns a parsed JSON array into one display line. When a task cannot be submitted, the error goes
 * to the same callback instead of being thrown.
 */
package app.location

import android.content.Context
import android.location.Address
import android.os.AsyncTask
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import org.json.JSONArray
import java.util.concurrent.RejectedExecutionException

abstract class AbstractGeocoder : Geocoder {

    /**
     * Holds one of two shapes: a plain text, or a JSON address array with a success flag. The text
     * constructor leaves addresses null and success false, and the other constructor leaves text
     * null. All setters are private, so a result cannot change after it is built.
     */
    class GeocodeResult {
        var text: String? = null
            private set
        var addresses: JSONArray? = null
            private set
        var success: Boolean = false
            private set

        constructor(addresses: JSONArray?, success: Boolean) {
            this.addresses = addresses
            this.success = success
        }

        constructor(text: String?) {
            this.text = text
        }
    }

    abstract fun requestByPoint(str: String): GeocodeResult?

    abstract fun requestByQuery(str: String): GeocodeResult?

    override fun geocoding(ctx: Context, query: String, callback: (List<Address>?, Exception?) -> Unit) {
        val searchTask = SearchTask(this, callback)
        try {
            // If the pool rejects the task, the callback runs at once on the calling thread with a
            // null list and the exception.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query)
        } catch (e: RejectedExecutionException) {
            callback.invoke(null, e)
        }
    }

    override fun reverseGeocoding(ctx: Context, geopoint: GeoPoint?, callback: (String?, String?, Exception?) -> Unit) {
        // A null point returns silently and the callback is never invoked, so a caller must not
        // wait on it in that case.
        if (geopoint == null) {
            return
        }
        val async = GeocodeTask(this, callback, ctx)
        try {
            // The point reaches the task only as its toString text.
            async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, geopoint.toString())
        } catch (e: RejectedExecutionException) {
            callback.invoke(null, null, e)
        }
    }

    abstract fun parseAddresses(jsonArray: JSONArray?, flag: Boolean, extraFlag: Boolean): List<Address>?

    fun formatFirstAddress(ctx: Context, array: JSONArray?, extraFlag: Boolean): String? {
        // Parses with the second flag set. A null result, an empty list or more than one address
        // all yield null.
        val addresses = parseAddresses(array, true, extraFlag)
        return if (addresses != null) {
            if (addresses.size != 1) {
                return null
            }
            buildAddressText(ctx, addresses.get(0))
        } else null
    }

    companion object {
        /**
         * Builds the first non-blank of locality, sub-locality and thoroughfare, then the admin
         * area, then the country name or else the code. The feature name is used only when all of
         * these are blank. A null field counts as blank.
         */
        private fun buildAddressText(context: Context, address: Address): String {
            val address_text = StringBuilder()
            val separator = context.getString(StringRes.separator_comma)

            val locality = address.getLocality()
            if (!locality.isNullOrBlank()) {
                if (address_text.length > 0) {
                    address_text.append(separator)
                }
                address_text.append(locality)
            } else {
                val subLocality = address.getSubLocality()
                if (!subLocality.isNullOrBlank()) {
                    if (address_text.length > 0) {
                        address_text.append(separator)
                    }
                    address_text.append(subLocality)
                } else {
                    val thoroughfare = address.getThoroughfare()
                    if (!thoroughfare.isNullOrBlank()) {
                        if (address_text.length > 0) {
                            address_text.append(separator)
                        }
                        address_text.append(thoroughfare)
                    }
                }
            }

            val adminArea = address.getAdminArea()
            if (!adminArea.isNullOrBlank()) {
                if (address_text.length > 0) {
                    address_text.append(separator)
                }
                address_text.append(adminArea)
            }

            val countryName = address.getCountryName()
            val countryCode = address.getCountryCode()
            if (!countryName.isNullOrBlank()) {
                if (address_text.length > 0) {
                    address_text.append(separator)
                }
                address_text.append(countryName)
            } else if (!countryCode.isNullOrBlank()) {
                if (address_text.length > 0) {
                    address_text.append(separator)
                }
                address_text.append(countryCode)
            }

            // Example: locality, sub-locality and admin area are blank, thoroughfare is "Main St",
            // country name is null and country code is "US". That gives "Main St", then the
            // separator, then "US", and the feature name is skipped because text is already
            // present.
            if ((address_text.length > 0)) {
                return address_text.toString()
            }

            val featureName = address.getFeatureName()
            // A null feature name becomes empty, so an address with every field blank yields an
            // empty string, never null.
            address_text.append(featureName ?: "")

            return address_text.toString()
        }
    }
}
