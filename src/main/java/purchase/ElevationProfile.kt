package purchase

import android.content.Context
import billing.PurchaseRecord

/**
 * The local purchase store: the purchases and subscriptions recorded on this device (a payment
 * made here, or the account's purchases once loaded), kept in PreferenceStore's secure store. The
 * name is the one the callers use; it has nothing to do with elevations.
 */
class ElevationProfile(context: Context) : PurchaseVerifier {
    private val store = PreferenceStore.getSecureStore(context)

    override fun getPurchaseStatus(key: String): ElevationManager =
        if (store.getString(purchaseKey(key)) != null) ElevationManager.PURCHASED else ElevationManager.NOT_PURCHASED

    override fun getSubscribeStatus(sku: String?): PurchaseResult? =
        PurchaseResult.of(sku?.let { subscription(it) }?.second)

    override fun getSubscribedSku(sku: String): String? = subscription(sku)?.first

    override fun getExpiryTime(sku: String, subscribedSku: String): Long =
        subscription(sku)?.takeIf { it.first == subscribedSku }?.second ?: 0L

    override fun verify(sku: String): PurchaseResult = getSubscribeStatus(sku)!!

    /** Records the one-off purchase of key. */
    fun recordPurchase(key: String) {
        store.putString(purchaseKey(key), key)
    }

    /** Records the subscription subscribedSku under prefix sku, ending at expiryTime. */
    fun recordSubscription(sku: String, subscribedSku: String, expiryTime: Long) {
        store.putString(subscriptionKey(sku), "$subscribedSku;$expiryTime")
    }

    /**
     * Records the account's paid orders of the feature key, as PurchaseLoadTask hands them on: a
     * one-off purchase, or the subscription that ends last; its feature is unlocked while valid.
     */
    fun recordOrders(key: String, orders: List<PurchaseRecord>) {
        if (orders.isEmpty()) {
            return
        }
        val subscription = orders.filter { it.expireDate != null }.maxByOrNull { it.expireDate!! }
        if (subscription == null) {
            recordPurchase(key)
            PreferenceStore.setPurchased(key)
        } else {
            recordSubscription(key, subscription.sku ?: key, subscription.expireDate!!.time)
            PreferenceStore.isSubscriptionValid(PurchaseResult.of(subscription.expireDate!!.time), key)
        }
    }

    /** Forgets the purchase and the subscription recorded under sku. */
    fun clear(sku: String) {
        store.remove(purchaseKey(sku))
        store.remove(subscriptionKey(sku))
    }

    private fun subscription(sku: String): Pair<String, Long>? {
        val value = store.getString(subscriptionKey(sku)) ?: return null
        val separator = value.lastIndexOf(';')
        val expiry = value.substring(separator + 1).toLongOrNull() ?: return null
        return Pair(value.substring(0, separator), expiry)
    }

    private fun purchaseKey(key: String) = "purchase_$key"

    private fun subscriptionKey(sku: String) = "subscription_$sku"
}
