/*
 * Runs ElevationSamples against a live parse-server. A fresh user is signed up and made current.
 * Order, Purchase and Refund rows are then saved through StoreRecords, and the status and
 * verification result are read back for that user. ParseUtils.initialize must come before signUp,
 * and the user is logged out and unset at the end so that no session outlives the test.
 */
package purchase

import android.os.Looper
import app.admin.ParseUtils
import app.admin.StoreRecords
import com.dorvodor.photographertools.common.PurchaseVerifyTask
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The remote store against the local parse-server that stubs/parse-server/start.sh runs (CI starts it). */
@RunWith(RobolectricTestRunner::class)
class RemotePurchaseTest {
    /** An order the store saved: its objectId. */
    private fun order(sku: String, orderNo: String, expiry: Long?): String {
        // Formats in UTC to whole seconds; a null expiry leaves expire_date null.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return StoreRecords.save("Order", mapOf("sku" to sku, "order_no" to orderNo, "expire_date" to expiry?.let { format.format(it) }))
    }

    /** The account holds no purchase until the test's own call saves its orders (as the store, with the master key); a refunded one stays out. */
    @Test
    fun accountPurchasesOnTheServer() {
        val context = RuntimeEnvironment.getApplication()
        ParseUtils.initialize(context)
        val user = ParseUser()
        // The nanoTime suffix keeps the username unused across runs against the same server.
        user.username = "p" + System.nanoTime()
        user.setPassword("secret123")
        user.signUp()
        ParseUtils.setCurrentUser(user)
        val remote = ElevationSamples(context)
        assertEquals(ElevationManager.NOT_PURCHASED, remote.getPurchaseStatus("ephemeris"))

        // Rounded down to whole seconds because the stored date keeps no milliseconds, which lets
        // the exact comparison at the end hold. A time ending in 123 ms loses those 123 ms before
        // 3 days, 259,200,000 ms, are added.
        val expiry = System.currentTimeMillis() / 1000 * 1000 + 3L * 24 * 60 * 60 * 1000
        val refunded = "r" + System.nanoTime()
        for (o in listOf(order("ephemeris", refunded, null), order("model", "m" + System.nanoTime(), expiry))) {
            StoreRecords.save("Purchase", mapOf("userID" to user.objectId, "order" to StoreRecords.pointer("Order", o)))
        }
        // Refunding the ephemeris order by its order number keeps that product unpurchased even
        // though its Purchase row exists.
        StoreRecords.save("Refund", mapOf("order_no" to refunded))
        assertEquals(ElevationManager.NOT_PURCHASED, remote.getPurchaseStatus("ephemeris"))

        var result: PurchaseResult? = null
        PurchaseVerifyTask(remote) { result = it }.execute("model")
        for (i in 0 until 200) { shadowOf(Looper.getMainLooper()).idle(); if (result != null) break; Thread.sleep(50) }
        // Three days to expiry gives the pending-expiration result.
        assertEquals(PurchaseResult.ACTIVE_PENDING_EXPIRATION, result)
        assertEquals(expiry, remote.getExpiryTime("model", remote.getSubscribedSku("model")!!))
        ParseUser.logOut()
        ParseUtils.setCurrentUser(null)
    }
}
