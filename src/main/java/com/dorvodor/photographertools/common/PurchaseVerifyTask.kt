/*
 * Verifies a purchase in the background using the first string parameter and passes the resulting
 * PurchaseResult to the optional callback after it completes.
 */
package com.dorvodor.photographertools.common

import purchase.PurchaseResult
import purchase.PurchaseVerifier

class PurchaseVerifyTask(private val mParsePurchaseVerifier: PurchaseVerifier, private val callback: ((PurchaseResult) -> Unit)?) : BaseAsyncTask<String, Void, PurchaseResult>() {
    override fun doInBackground(vararg params: String): PurchaseResult {
        return mParsePurchaseVerifier.verify(params[0])
    }

    override fun onPostExecute(result: PurchaseResult) {
        callback?.invoke(result)
    }
}
