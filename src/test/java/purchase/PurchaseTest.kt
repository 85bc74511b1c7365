/*
 * Exercises purchase checks and Alipay payments under Robolectric. Store checks run through
 * PurchaseVerifyTask, whose callback result is collected by pumping the main looper. Payments
 * start with AlipayHelper.pay and end only when the test calls PayTask.answer, because payV2
 * blocks until it is answered. Each test starts from cleared purchases for the three products, and
 * its assertions read PurchaseResult, ElevationManager status codes, PurchaseState and
 * PreferenceStore.
 */
package purchase

import android.app.Activity
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.dorvodor.photographertools.common.PurchaseVerifyTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.AlipayHelper

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var activity: Activity
    /**
     * Milliseconds per day, 86,400,000; the tests move expiries by +3 days and −1 day and backdate
     * a verification stamp by 2 days.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Clears saved purchases so that a product unlocked by one test is locked again at the
        // start of the next.
        listOf("ephemeris", "model", "explorer").forEach { PreferenceStore.clearPurchase(activity, it) }
    }

    /**
     * Pumps the main looper, then tests done, sleeping 20 ms between rounds. After 200 rounds,
     * about 4 s, it returns without failing and leaves the caller's assertion to report the
     * timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * A fixed pump of ten rounds, about 200 ms, for waits that have no condition to poll, such as
     * the span before and after an unanswered payment.
     */
    private fun settle() {
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Returns the callback's result, or null if none has arrived when idleUntil gives up.
     */
    private fun verify(store: PurchaseVerifier, sku: String): PurchaseResult? {
        var result: PurchaseResult? = null
        PurchaseVerifyTask(store) { result = it }.execute(sku)
        idleUntil { result != null }
        return result
    }

    /** J33, unpaid: no store knows a purchase, and an Alipay payment nobody answers unlocks nothing. */
    @Test
    fun unpaidStoresAndAnUnansweredPaymentLeaveFeaturesLocked() {
        assertEquals(PurchaseResult.NOT_SUBSCRIBED, verify(ElevationSamples(activity), "model"))
        assertEquals(PurchaseResult.NOT_SUBSCRIBED, verify(Picture2(activity), "model"))
        assertEquals(ElevationManager.NOT_PURCHASED, ElevationProfile(activity).getPurchaseStatus("ephemeris"))

        // The payment blocks in PayTask.payV2 until it is answered, so while no answer has come
        // the feature must still read LOCKED.
        AlipayHelper(activity).pay(null, ProductInfo.of(activity, "ephemeris"))
        settle()
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("ephemeris"))
        // The user leaves Alipay's cashier.
        assertNotNull(PayTask.answer("6001", 5000))
        settle()
        assertEquals(ElevationManager.NOT_PURCHASED, ElevationProfile(activity).getPurchaseStatus("ephemeris"))
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("ephemeris"))
    }

    /** J33, paid: the test's own call completes the payment; clearing the purchase locks it again. */
    @Test
    fun paidSubscriptionUnlocksUntilCleared() {
        AlipayHelper(activity).pay(null, ProductInfo.of(activity, "model"))
        assertTrue(PayTask.answer("9000", 5000)!!.contains("\"subject\":\"model\""))
        // pay returned before the payment was answered, so unlocking happens off the test's
        // thread; the state is polled before it is asserted.
        idleUntil { PurchaseState.of("model") == PurchaseState.MODEL_UNLOCKED }
        assertEquals(PurchaseState.MODEL_UNLOCKED, PurchaseState.of("model"))
        assertEquals(PurchaseResult.ACTIVE, verify(ElevationProfile(activity), "model"))

        // Cleared under the sku that ProductInfo gives for model; afterwards PurchaseState and
        // verification both fall back to locked and not subscribed.
        PreferenceStore.clearPurchase(activity, ProductInfo.getSku(activity, "model"))
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("model"))
        assertEquals(PurchaseResult.NOT_SUBSCRIBED, verify(ElevationProfile(activity), "model"))
    }

    /** A subscription ending within a week is valid but pending; an ended one is expired and locks its feature. */
    @Test
    fun expiringAndExpiredSubscriptions() {
        val local = ElevationProfile(activity)
        // An expiry 3 days ahead lies inside the one-week window, so the result is
        // ACTIVE_PENDING_EXPIRATION, which PreferenceStore counts as valid but not active.
        local.recordSubscription("explorer", "explorer", System.currentTimeMillis() + 3 * day)
        val expiring = verify(local, "explorer")!!
        assertEquals(PurchaseResult.ACTIVE_PENDING_EXPIRATION, expiring)
        assertFalse(PreferenceStore.isSubscriptionActive(expiring, "explorer"))
        assertTrue(PreferenceStore.isSubscriptionValid(expiring, "explorer"))
        assertEquals(PurchaseState.EXPLORER_UNLOCKED, PurchaseState.of("explorer"))
        assertEquals("explorer", local.getSubscribedSku("explorer"))

        local.recordSubscription("explorer", "explorer", System.currentTimeMillis() - day)
        val expired = verify(local, "explorer")!!
        assertEquals(PurchaseResult.EXPIRED, expired)
        assertFalse(PreferenceStore.isSubscriptionValid(expired, "explorer"))
        assertEquals(PurchaseState.LOCKED, PurchaseState.of("explorer"))
    }

    /** A valid remote check spares the next ones for a day; clearing the purchase forgets it. */
    @Test
    fun recentlyVerifiedUntilCleared() {
        assertFalse(PreferenceStore.isRecentlyVerified(activity, "model"))
        PreferenceStore.markVerified(activity, "model")
        assertTrue(PreferenceStore.isRecentlyVerified(activity, "model"))
        // Overwrites the stamp under the key verified_model with a time two days back, past the
        // one-day span, so it no longer counts as recent.
        PreferenceStore.putString(activity, "verified_model", (System.currentTimeMillis() - 2 * day).toString())
        assertFalse(PreferenceStore.isRecentlyVerified(activity, "model"))
        PreferenceStore.markVerified(activity, "model")
        PreferenceStore.clearPurchase(activity, "model")
        assertFalse(PreferenceStore.isRecentlyVerified(activity, "model"))
    }
}
