package purchase

/**
 * The state of a subscription as a purchase store reports it. ACTIVE_PENDING_EXPIRATION is still
 * valid but ends within PreferenceStore's warning window.
 */
enum class PurchaseResult {
    ACTIVE,
    ACTIVE_PENDING_EXPIRATION,
    EXPIRED,
    NOT_SUBSCRIBED;

    companion object {
        /** A subscription ending within this time of now is reported as pending expiration. */
        const val EXPIRY_WARNING_MILLIS = 7L * 24 * 60 * 60 * 1000

        /** The state of a subscription ending at expiryTime (null: none), by the device's clock. */
        fun of(expiryTime: Long?): PurchaseResult {
            val now = System.currentTimeMillis()
            return when {
                expiryTime == null -> NOT_SUBSCRIBED
                expiryTime <= now -> EXPIRED
                expiryTime - now <= EXPIRY_WARNING_MILLIS -> ACTIVE_PENDING_EXPIRATION
                else -> ACTIVE
            }
        }
    }
}
