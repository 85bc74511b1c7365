package purchase

import android.content.Context

/**
 * The billing purchase store: what the app store's billing service reports. This edition sells
 * through Alipay and has no billing service, so it stands in for one that knows no purchase: every
 * answer is unpaid. The name is the one the callers use.
 */
@Suppress("UNUSED_PARAMETER")
class Picture2(context: Context) : PurchaseVerifier {
    override fun getPurchaseStatus(key: String): ElevationManager = ElevationManager.NOT_PURCHASED

    override fun getSubscribeStatus(sku: String?): PurchaseResult? = PurchaseResult.NOT_SUBSCRIBED

    override fun getSubscribedSku(sku: String): String? = null

    override fun getExpiryTime(sku: String, subscribedSku: String): Long = 0L

    override fun verify(sku: String): PurchaseResult = PurchaseResult.NOT_SUBSCRIBED
}
