package payment

import android.app.Activity
import android.view.View
import app.time.ToastHelper
import com.alipay.sdk.app.PayTask
import com.dorvodor.photographertools.common.StringRes
import purchase.ElevationProfile
import purchase.PreferenceStore
import purchase.ProductInfo
import text.StringFormatter
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Pays for a product through Alipay's SDK. The payment runs off the UI thread; once Alipay reports
 * it paid ("9000"), the purchase is recorded on the device (a subscription for its days from now)
 * and its feature is unlocked; what shows it follows at once (onSkuChanged). Any other answer
 * (left, failed) changes nothing.
 */
class AlipayHelper(private val activity: Activity) {
    fun pay(anchor: View?, product: ProductInfo) {
        val order = orderInfo(product)
        thread(name = "alipay") {
            val result = PayTask(activity).payV2(order, true)
            activity.runOnUiThread { onResult(anchor, product, result["resultStatus"]) }
        }
    }

    private fun onResult(anchor: View?, product: ProductInfo, resultStatus: String?) {
        if (resultStatus != "9000") {
            return
        }
        val store = ElevationProfile(activity)
        if (product.isSubscription) {
            val expiryTime = System.currentTimeMillis() + product.subscriptionDays * DAY_MILLIS
            store.recordSubscription(product.key, product.sku, expiryTime)
        } else {
            store.recordPurchase(product.key)
        }
        PreferenceStore.setPurchased(product.key)
        (activity as? com.dorvodor.photographertools.common.MainActivity)?.onSkuChanged(activity, product.key)
        val text = StringFormatter.format(activity.getString(StringRes.menu_upgraded), activity.getString(featureName(product.key)))
        if (anchor != null) {
            ToastHelper.show(activity, anchor, text)
        } else {
            ToastHelper.showToast(activity, text)
        }
    }

    /** The order handed to the SDK: a new trade number, the product sold and Alipay's app payment code. */
    private fun orderInfo(product: ProductInfo): String =
        "biz_content={\"out_trade_no\":\"" + UUID.randomUUID().toString().replace("-", "") +
            "\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"subject\":\"" + product.sku + "\"}"

    private fun featureName(key: String): Int = when (key) {
        "model" -> StringRes.text_feature_3d_model
        "explorer" -> StringRes.text_feature_explorer
        else -> StringRes.text_feature_ephemeris
    }

    companion object {
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
    }
}
