/*
 * Runs AbstractGeocoder.requestByPoint off the main thread through AsyncTask, then turns its
 * GeocodeResult into one callback call on the main thread.
 */
package app.location

import android.content.Context
import android.os.AsyncTask
import java.io.IOException

internal class GeocodeTask(
    private val mSearchProvider: AbstractGeocoder,
    private val mCallback: (String?, String?, Exception?) -> Unit,
    private val mContext: Context
): AsyncTask<String, Void, AbstractGeocoder.GeocodeResult?>() {

    private fun query(
        query: String
    ): AbstractGeocoder.GeocodeResult? {
        return mSearchProvider.requestByPoint(query)
    }

    /**
     * Only params[0] is queried, so execute must be given at least one string; any extra strings
     * are ignored.
     */
    override fun doInBackground(vararg params: String): AbstractGeocoder.GeocodeResult? {
        return query(
            params[0]
        )
    }

    /**
     * Exactly one outcome is delivered: the first address formatted by formatFirstAddress, else an
     * IOException carrying text, else three nulls; the second callback argument is always null.
     */
    override fun onPostExecute(searchResult: AbstractGeocoder.GeocodeResult?) {
        super.onPostExecute(searchResult)

        if (searchResult != null && searchResult.addresses != null && searchResult.addresses!!.length() > 0) {
            mCallback.invoke(
                mSearchProvider.formatFirstAddress(
                    mContext,
                    searchResult.addresses!!,
                    searchResult.success
                ),
                null,
                null
            )
        }
        else if (searchResult != null && searchResult.text != null) {
            mCallback.invoke(
                null,
                null,
                IOException(searchResult.text)
            )
        } else {
            mCallback.invoke(null, null, null)
        }
    }
}
