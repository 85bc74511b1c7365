/*
 * Loads a user's Purchase rows from Parse with their linked order and turns them into
 * PurchaseRecord objects in the background; on the main thread it groups them by SKU, sorts each
 * group by order date and hands the groups to ParseUtils before calling back with the full list. A
 * failed query yields null, which skips the grouping and reaches the callback as null.
 */
package app.admin

import android.content.Context
import android.os.AsyncTask
import app.time.DateFormatter
import billing.PurchaseRecord
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.ArrayList
import java.util.Comparator
import java.util.Date

class PurchaseLoadTask(
    private val context: Context,
    private val userId: String,
    private val callback: (ArrayList<PurchaseRecord>?) -> Unit
) : AsyncTask<Void, Void, ArrayList<PurchaseRecord>?>() {

    /**
     * Orders records by orderDate, oldest first; the three comparators below have the same body.
     */
    class PurchaseDateComparator : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val dateA = (a as PurchaseRecord).orderDate ?: Date()
            val dateB = (b as PurchaseRecord).orderDate ?: Date()
            return compareValues(dateA, dateB)
        }
    }

    class EphemerisDateComparator : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val dateA = (a as PurchaseRecord).orderDate ?: Date()
            val dateB = (b as PurchaseRecord).orderDate ?: Date()
            return compareValues(dateA, dateB)
        }
    }

    class ModelDateComparator : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val dateA = (a as PurchaseRecord).orderDate ?: Date()
            val dateB = (b as PurchaseRecord).orderDate ?: Date()
            return compareValues(dateA, dateB)
        }
    }

    class ExplorerDateComparator : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val dateA = (a as PurchaseRecord).orderDate ?: Date()
            val dateB = (b as PurchaseRecord).orderDate ?: Date()
            return compareValues(dateA, dateB)
        }
    }

    override fun doInBackground(vararg params: Void?): ArrayList<PurchaseRecord>? {
        return queryPurchases(params)
    }

    /**
     * Rows without an order, and orders for which a refund is found, are left out. A
     * ParseException from the refund check keeps the record, while one from the main find discards
     * all rows and returns null.
     */
    private fun queryPurchases(params: Array<out Void?>): ArrayList<PurchaseRecord>? {
        val query = ParseQuery.getQuery<ParseObject>("Purchase")
        query.whereEqualTo("userID", userId)
        query.include("order")

        var result: ArrayList<PurchaseRecord>? = null
        try {
            val purchases = query.find()
            if (purchases != null) {
                val records = ArrayList<PurchaseRecord>()
                for (i in purchases.indices) {
                    val purchase = purchases[i]
                    val record = PurchaseRecord()
                    val order = purchase.getParseObject("order")

                    if (order == null) {
                        continue
                    }

                    record.sku = order.getString("sku")
                    record.orderNo = order.getString("order_no")
                    record.extra = order.getInt("extra")

                    try {
                        if (ParseUtils.hasRefundForOrder(record.orderNo)) {
                            continue
                        }
                    } catch (ignored: ParseException) {}

                    val orderDate = order.getString("order_date")
                    // An order without a date keeps orderDate null (the comparators sort it as now).
                    record.orderDate = orderDate?.let { DateFormatter.parseDateWithAmPm(it) }

                    val expireDateStr = order.getString("expire_date")
                    if (expireDateStr != null && expireDateStr.isNotEmpty()) {
                        record.expireDate = DateFormatter.parseDateWithAmPm(expireDateStr)
                    }

                    records.add(record)
                }
                result = records
            }
        } catch (ignored: ParseException) {}

        return result
    }

    /**
     * Runs on the main thread. The SKU checks go in order, so a SKU containing both model and
     * explorer lands only in modelPurchases; ephemeris must match the whole SKU ignoring case, and
     * any other SKU, ephemeris_ios included, joins no group but stays in the list passed to the
     * callback.
     */
    private fun handlePurchases(purchases: ArrayList<PurchaseRecord>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            val modelPurchases = ArrayList<PurchaseRecord>()
            val explorerPurchases = ArrayList<PurchaseRecord>()
            val ephemerisPurchases = ArrayList<PurchaseRecord>()

            for (i in purchases.indices) {
                val record = purchases[i]
                if (record.sku != null && record.sku!!.contains("model")) {
                    modelPurchases.add(record)
                } else if (record.sku != null && record.sku!!.contains("explorer")) {
                    explorerPurchases.add(record)
                } else if (record.sku.equals("ephemeris", ignoreCase = true)) {
                    ephemerisPurchases.add(record)
                } else if (record.sku.equals("ephemeris_ios", ignoreCase = true)) {
                    // ignore
                }
            }

            // The full list is sorted as well, so the callback receives every record oldest first.
            if (purchases.size > 1) {
                purchases.sortWith(PurchaseDateComparator())
            }

            if (ephemerisPurchases.size > 1) {
                ephemerisPurchases.sortWith(EphemerisDateComparator())
            }

            if (modelPurchases.size > 1) {
                modelPurchases.sortWith(ModelDateComparator())
            }

            if (explorerPurchases.size > 1) {
                explorerPurchases.sortWith(ExplorerDateComparator())
            }

            // Each handler gets its group in date order, empty when no SKU matched it.
            ParseUtils.processEphemerisPurchases(context, ephemerisPurchases)
            ParseUtils.applyModelPurchases(context, userId, modelPurchases)
            ParseUtils.applyExplorerPurchases(context, userId, explorerPurchases)
        }

        // Reached for null and empty input too, so the caller hears back in those cases as well.
        callback.invoke(purchases)
    }

    override fun onPostExecute(result: ArrayList<PurchaseRecord>?) {
        handlePurchases(result)
    }
}
