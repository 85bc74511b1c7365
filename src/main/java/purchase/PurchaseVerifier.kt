package purchase

/**
 * A source of the user's purchases and subscriptions: the device's own records (ElevationProfile),
 * the account on the Parse server (ElevationSamples) or the store's billing service (Picture2).
 * Purchases are named by their key ("ephemeris"), subscriptions by their SKU prefix ("model",
 * "explorer").
 */
interface PurchaseVerifier {
    fun getPurchaseStatus(key: String): ElevationManager

    fun getSubscribeStatus(sku: String?): PurchaseResult?

    /** The SKU of the subscription held under this prefix, null when there is none. */
    fun getSubscribedSku(sku: String): String?

    /** When the subscription subscribedSku ends (ms since 1970), 0 when unknown. */
    fun getExpiryTime(sku: String, subscribedSku: String): Long

    /** Checks the subscription under this prefix afresh; may block on the network. */
    fun verify(sku: String): PurchaseResult
}
