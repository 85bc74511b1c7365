package purchase

import android.content.Context
import app.admin.ParseUtils
import app.time.DateFormatter
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The remote purchase store: the signed-in account's orders on the Parse server (class "Purchase"
 * by userID, with its "order": sku, order_no, expire_date), refunded orders left out. Without a
 * signed-in user, or when the server can't be reached, it knows no purchase. The calls block on the
 * network. The name is the one the callers use; it has nothing to do with elevations.
 */
@Suppress("UNUSED_PARAMETER")
class ElevationSamples(context: Context) : PurchaseVerifier {
    // The latest subscription found under each prefix by the last check: its SKU and end.
    private val subscriptions = HashMap<String, Pair<String, Long>?>()

    override fun getPurchaseStatus(key: String): ElevationManager =
        if (orders().any { it.getString("sku").equals(key, ignoreCase = true) }) {
            ElevationManager.PURCHASED
        } else {
            ElevationManager.NOT_PURCHASED
        }

    override fun getSubscribeStatus(sku: String?): PurchaseResult? = sku?.let { verify(it) } ?: PurchaseResult.NOT_SUBSCRIBED

    override fun getSubscribedSku(sku: String): String? = subscription(sku)?.first

    override fun getExpiryTime(sku: String, subscribedSku: String): Long =
        subscription(sku)?.takeIf { it.first == subscribedSku }?.second ?: 0L

    override fun verify(sku: String): PurchaseResult {
        val latest = orders()
            .filter { it.getString("sku")?.contains(sku) == true }
            .mapNotNull { order ->
                order.getString("expire_date")?.let { DateFormatter.parseDateWithAmPm(it) }
                    ?.let { Pair(order.getString("sku")!!, it.time) }
            }
            .maxByOrNull { it.second }
        synchronized(subscriptions) { subscriptions[sku] = latest }
        return PurchaseResult.of(latest?.second)
    }

    private fun subscription(sku: String): Pair<String, Long>? {
        if (synchronized(subscriptions) { !subscriptions.containsKey(sku) }) {
            verify(sku)
        }
        return synchronized(subscriptions) { subscriptions[sku] }
    }

    /** The account's orders that were not refunded; none without a user or a server. */
    private fun orders(): List<ParseObject> {
        val userId = ParseUtils.getCurrentUser()?.objectId ?: return emptyList()
        return try {
            val query = ParseQuery.getQuery<ParseObject>("Purchase")
            query.whereEqualTo("userID", userId)
            query.include("order")
            query.find().mapNotNull { it.getParseObject("order") }
                .filter { !ParseUtils.hasRefundForOrder(it.getString("order_no")) }
        } catch (e: ParseException) {
            emptyList()
        }
    }
}
