package app.location

import android.location.Address
import android.os.AsyncTask
import java.io.IOException

/**
 * The place search of AbstractGeocoder: the provider's query request on a background thread,
 * then the callback on the main thread with the addresses found, or the error text as an
 * IOException, or neither when nothing was found.
 */
internal class SearchTask(
    private val mSearchProvider: AbstractGeocoder,
    private val mCallback: (List<Address>?, Exception?) -> Unit
) : AsyncTask<String, Void, AbstractGeocoder.GeocodeResult?>() {

    override fun doInBackground(vararg params: String): AbstractGeocoder.GeocodeResult? =
        mSearchProvider.requestByQuery(params[0])

    override fun onPostExecute(searchResult: AbstractGeocoder.GeocodeResult?) {
        super.onPostExecute(searchResult)
        val addresses = searchResult?.addresses
        if (searchResult != null && addresses != null && addresses.length() > 0) {
            mCallback.invoke(mSearchProvider.parseAddresses(addresses, false, searchResult.success), null)
        } else if (searchResult?.text != null) {
            mCallback.invoke(null, IOException(searchResult.text))
        } else {
            mCallback.invoke(null, null)
        }
    }
}
