/*
 * Checks the purchase loader against a live Parse server. Records are written as the store would
 * write them through StoreRecords, then PurchaseLoadTask runs for a user, and both the list it
 * hands its callback and the purchase state kept on the device are compared. An order reaches a
 * user only through a Purchase record that points at it, and the test expects an order named by a
 * Refund to be left out. Each test clears the features it checks first, because purchase state
 * lives in preferences that outlast a test.
 */
package app.admin

import android.os.Looper
import billing.PurchaseRecord
import com.dorvodor.photographertoolsall.EditionStart
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import purchase.ElevationManager
import purchase.ElevationProfile
import purchase.PreferenceStore
import purchase.PurchaseResult
import purchase.PurchaseState
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * J33, the purchase loader against the local parse-server (stubs/parse-server/start.sh): the
 * account's orders, once the test's own call saved them as the store (master key), are recorded on
 * the device by feature; a purchase the client saves itself is refused.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseLoadTaskTest {
    /**
     * Dates go to the server as UTC text in this pattern, so order_date and expire_date do not
     * depend on the machine's time zone.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** An order the store saved: its objectId. */
    private fun order(sku: String, orderNo: String, date: Long, expiry: Long?): String = StoreRecords.save("Order",
        mapOf("sku" to sku, "order_no" to orderNo, "order_date" to format.format(date), "expire_date" to expiry?.let { format.format(it) }))

    private fun load(userId: String): List<PurchaseRecord>? {
        var result: List<PurchaseRecord>? = null
        var done = false
        // The task only sets result and done through its callback, which runs on the main looper.
        PurchaseLoadTask(RuntimeEnvironment.getApplication(), userId) { result = it; done = true }.execute()
        // Idles the main looper up to 200 times at 50 ms (about ten seconds); if the callback
        // never fires, null is returned and the caller's !! fails the test.
        for (i in 0 until 200) { shadowOf(Looper.getMainLooper()).idle(); if (done) break; Thread.sleep(50) }
        return result
    }

    @Test
    fun accountOrdersAreRecordedByFeature() {
        val context = RuntimeEnvironment.getApplication()
        // Purchases kept on the device by other tests would make the LOCKED checks pass or fail
        // whatever the server holds.
        listOf("ephemeris", "model", "explorer").forEach { PreferenceStore.clearPurchase(context, it) }
        ParseUtils.initialize(context)
        val user = ParseUser()
        user.username = "l" + System.nanoTime()
        user.setPassword("secret123")
        user.signUp()
        // A new user with no Purchase records loads an empty list.
        assertEquals(0, load(user.objectId)!!.size)
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("ephemeris"))

        val now = System.currentTimeMillis()
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val refunded = "r" + System.nanoTime()
        // A yearly model order bought a day ago and expiring in 60 days, a one-off ephemeris order
        // from two days ago with no expiry, and a yearly explorer order that is refunded below.
        for (o in listOf(
            order("model_year", "m" + System.nanoTime(), now - day, now + 60 * day),
            order("ephemeris", "e" + System.nanoTime(), now - 2 * day, null),
            order("explorer_year", refunded, now - day, now + 60 * day)
        )) {
            // Each Purchase ties an order to the user by its id and by a pointer to the Order
            // record.
            StoreRecords.save("Purchase", mapOf("userID" to user.objectId, "order" to StoreRecords.pointer("Order", o)))
        }
        StoreRecords.save("Refund", mapOf("order_no" to refunded))

        val records = load(user.objectId)!!
        // The refunded explorer order is missing; the two others come back in this order.
        assertEquals(listOf("ephemeris", "model_year"), records.map { it.sku })
        val local = ElevationProfile(context)
        assertEquals(ElevationManager.PURCHASED, local.getPurchaseStatus("ephemeris"))
        // The subscription sku model_year is recorded under its feature, model, as an active
        // subscription.
        assertEquals(PurchaseResult.ACTIVE, local.getSubscribeStatus("model"))
        assertEquals(PurchaseState.MODEL_UNLOCKED, PurchaseState.of("model"))
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("explorer"))
        ParseUser.logOut()
    }

    @Test
    fun aPurchaseTheClientSavesIsRefused() {
        EditionStart.start()
        PreferenceStore.clearPurchase(RuntimeEnvironment.getApplication(), "ephemeris")
        val user = ParseUser()
        user.username = "c" + System.nanoTime()
        user.setPassword("secret123")
        user.signUp()
        // Another's order, saved by the store, claimed by the signed-up client.
        val order = order("ephemeris", "e" + System.nanoTime(), System.currentTimeMillis(), null)
        // The signed-up client saves a Purchase itself, claiming an order the store saved.
        val purchase = ParseObject("Purchase").apply { put("userID", user.objectId); put("order", ParseObject.createWithoutData("Order", order)) }
        // A save that succeeds yields null, so the assertion below fails unless the server refuses
        // with OPERATION_FORBIDDEN.
        val refused = try { purchase.save(); null } catch (e: ParseException) { e.code }
        assertEquals(ParseException.OPERATION_FORBIDDEN, refused)
        // With the save refused, no Purchase links the order, so nothing loads and ephemeris stays
        // locked.
        assertEquals(0, load(user.objectId)!!.size)
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("ephemeris"))
        ParseUser.logOut()
    }
}
