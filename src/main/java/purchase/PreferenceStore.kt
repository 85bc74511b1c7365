package purchase

import android.content.Context
import android.content.SharedPreferences

/**
 * The purchase flags of the running app, the "recently verified" cache of subscriptions and the
 * secure store (a private preferences file) that holds them and the app's other protected values.
 *
 * The flags say which features are unlocked now; the start-up checks set them (setPurchased, and
 * the subscription checks for the SKU they are given) and clearPurchase drops them.
 */
object PreferenceStore {
    private const val SECURE_FILE = "secure"

    /** How long a valid remote check of a subscription spares the next ones. */
    const val VERIFIED_MILLIS = 24L * 60 * 60 * 1000

    private val purchased = mutableSetOf<String>()

    /** The secure store: values the app keeps out of the shared settings. */
    class SecureStore(private val preferences: SharedPreferences) {
        fun getString(key: String): String? = preferences.getString(key, null)

        fun putString(key: String, value: String?) {
            preferences.edit().putString(key, value).apply()
        }

        fun remove(key: String) {
            preferences.edit().remove(key).apply()
        }
    }

    fun getSecureStore(context: Context): SecureStore =
        SecureStore(context.getSharedPreferences(SECURE_FILE, Context.MODE_PRIVATE))

    fun getString(context: Context, key: String): String? = getSecureStore(context).getString(key)

    fun putString(context: Context, key: String, value: String?) {
        getSecureStore(context).putString(key, value)
    }

    /** Unlocks the feature of this key (or SKU) until clearPurchase. */
    fun setPurchased(key: String) {
        synchronized(purchased) { purchased.add(key) }
    }

    fun isPurchased(key: String): Boolean = synchronized(purchased) { key in purchased }

    /**
     * A subscription that is active and not about to end needs no further check; the feature of
     * the SKU is unlocked.
     */
    fun isSubscriptionActive(status: PurchaseResult, sku: String): Boolean {
        val active = status == PurchaseResult.ACTIVE
        if (active) {
            setPurchased(sku)
        }
        return active
    }

    /** Active or about to end: the feature of the SKU is unlocked, otherwise locked. */
    fun isSubscriptionValid(status: PurchaseResult, sku: String): Boolean {
        val valid = status == PurchaseResult.ACTIVE || status == PurchaseResult.ACTIVE_PENDING_EXPIRATION
        if (valid) {
            setPurchased(sku)
        } else {
            synchronized(purchased) { purchased.remove(sku) }
        }
        return valid
    }

    /** Records that a remote check found the subscription valid now. */
    fun markVerified(context: Context, sku: String) {
        putString(context, verifiedKey(sku), System.currentTimeMillis().toString())
    }

    /** Whether a remote check found the subscription valid within VERIFIED_MILLIS (by the device's clock). */
    fun isRecentlyVerified(context: Context, sku: String): Boolean {
        val time = getString(context, verifiedKey(sku))?.toLongOrNull() ?: return false
        val age = System.currentTimeMillis() - time
        return age in 0 until VERIFIED_MILLIS
    }

    /** Locks the feature again and forgets the device's record of it and its last verification. */
    fun clearPurchase(context: Context, sku: String) {
        synchronized(purchased) { purchased.remove(sku) }
        getSecureStore(context).remove(verifiedKey(sku))
        ElevationProfile(context).clear(sku)
    }

    private fun verifiedKey(sku: String) = "verified_$sku"
}
