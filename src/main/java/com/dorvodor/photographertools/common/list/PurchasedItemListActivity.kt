/*
 * Sets the empty ListView as the content first, then fills it when PurchaseLoadTask calls back.
 * Each row is two lines: the product, then its order date, order number and expiry date joined by
 * two spaces.
 */
package com.dorvodor.photographertools.common.list

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import app.admin.PurchaseLoadTask
import billing.PurchaseRecord
import com.dorvodor.photographertools.common.R
import java.text.DateFormat

/**
 * The signed-in user's purchases (EXTRA_USER_ID), loaded from the server by PurchaseLoadTask, which
 * also applies them on this device; one row each with the product and its order date and number.
 */
class PurchasedItemListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra("EXTRA_TITLE")
        val list = ListView(this)
        setContentView(list)
        val userId = intent.getStringExtra("EXTRA_USER_ID") ?: return
        // The task may hand back null; it is shown as an empty list, which show() turns into the
        // placeholder row.
        @Suppress("DEPRECATION")
        PurchaseLoadTask(this, userId) { records -> show(list, records ?: arrayListOf()) }.execute()
    }

    private fun show(list: ListView, records: List<PurchaseRecord>) {
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // With no purchases there is still one row: the unknown-value text over a blank second
        // line.
        val rows = if (records.isEmpty()) {
            listOf(mapOf("sku" to getString(R.string.text_unknown_value), "order" to ""))
        } else {
            // listOfNotNull drops each missing part. A record with an order date and number but no
            // expiry reads "<date>  <number>". With an expiry, "→ <expiry>" follows.
            records.map { r ->
                mapOf(
                    "sku" to (r.sku ?: ""),
                    "order" to listOfNotNull(r.orderDate?.let { format.format(it) }, r.orderNo, r.expireDate?.let { "→ " + format.format(it) }).joinToString("  ")
                )
            }
        }
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, arrayOf("sku", "order"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }
}
