package purchase

import android.content.Context

/**
 * A product the upgrade screen offers: the ephemeris (a one-off purchase) or the 3D-model and
 * explorer features (subscriptions of subscriptionDays). key names the feature, sku the product
 * the store sells for it.
 */
class ProductInfo(val key: String, val sku: String, val subscriptionDays: Int) {
    val isSubscription: Boolean
        get() = subscriptionDays > 0

    companion object {
        /** The product of the feature key ("ephemeris", "model", "explorer"). */
        fun of(context: Context, key: String): ProductInfo =
            ProductInfo(key, getSku(context, key), if (key == "ephemeris") 0 else 365)

        /** The SKU this edition sells for the feature key: the key itself. */
        @Suppress("UNUSED_PARAMETER")
        fun getSku(context: Context, key: String): String = key
    }
}
