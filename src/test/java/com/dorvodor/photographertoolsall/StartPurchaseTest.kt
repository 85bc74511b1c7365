/*
 * Exercises the edition's purchase states from a real activity start, using the device's purchase
 * records, the network state and an account on the Parse server. setUp clears the three features'
 * purchases so each test starts with every feature locked. Each test records purchases or
 * subscriptions, starts the activity, then reads the static states on the MainActivity base. The
 * upgrade tests go through the dialog buttons and the PayTask class. The last test signs up a
 * user, saves linked Order and Purchase records, goes online and waits for the start's dialog.
 */
package com.dorvodor.photographertoolsall

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.admin.ParseUtils
import app.admin.StoreRecords
import com.alipay.sdk.app.PayTask
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import purchase.ElevationManager
import purchase.ElevationProfile
import purchase.PreferenceStore
import purchase.PurchaseState
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import com.dorvodor.photographertools.common.MainActivity as Base

/** J33 from the edition's start: the purchase and subscription checks, the upgrade, clearing purchases. */
@RunWith(RobolectricTestRunner::class)
class StartPurchaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; it is a Long so the offsets below
     * cannot overflow Int.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun setUp() {
        listOf("ephemeris", "model", "explorer").forEach { PreferenceStore.clearPurchase(context, it) }
    }

    /**
     * The activity is built directly rather than through EditionStart, so no privacy preference is
     * written first.
     */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun unpaidStartLeavesEveryFeatureLockedAndALocalPurchaseUnlocks() {
        start()
        assertEquals(PurchaseState.LOCKED, Base.getEphemerisState())
        assertEquals(PurchaseState.LOCKED, Base.getModelState())
        assertEquals(PurchaseState.LOCKED, Base.getExplorerState())
        // The purchase is only recorded on the device; a second start is needed because the state
        // is read during the start.
        ElevationProfile(context).recordPurchase("ephemeris")
        start()
        assertEquals(PurchaseState.EPHEMERIS_UNLOCKED, Base.getEphemerisState())
    }

    @Test
    fun subscriptionsAreCheckedOnTheDeviceFirst() {
        val local = ElevationProfile(context)
        // Model's subscription ends 30 days ahead and explorer's ended a day ago; explorer is also
        // marked verified, yet it still comes out LOCKED.
        local.recordSubscription("model", "model", System.currentTimeMillis() + 30 * day)
        local.recordSubscription("explorer", "explorer", System.currentTimeMillis() - day)
        PreferenceStore.markVerified(context, "explorer")
        // No network has been set up here, so the states come from the device records alone.
        start()
        assertEquals(PurchaseState.MODEL_UNLOCKED, Base.getModelState())
        assertEquals(PurchaseState.LOCKED, Base.getExplorerState())
    }

    /** Connects a network with internet access. */
    private fun online() {
        // Robolectric reports no internet capability until it is added to the active network,
        // which is what the first upgrade click relies on.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    @Test
    fun anUpgradeWithoutNetworkOrUnpaidUnlocksNothing() {
        val activity = start()
        Base.showUpgrade(activity, "explorer")
        // The first confirm happens offline and yields only the no-network toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.toast_no_network), ShadowToast.getTextOfLatestToast())

        online()
        Base.showUpgrade(activity, "explorer")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.text_feature_explorer), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.button_alipay), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // PayTask.answer answers the pending payment and returns its request, whose subject must
        // name explorer; with the answer given, ten idle rounds of 20 ms leave explorer LOCKED.
        assertTrue(PayTask.answer("6001", 5000)!!.contains("\"subject\":\"explorer\""))
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(PurchaseState.LOCKED, Base.getExplorerState())
    }

    @Test
    fun clearingPurchasesLocksThemAndRefreshesTheFeatures() {
        ElevationProfile(context).recordPurchase("ephemeris")
        val activity = start()
        var refreshed = 0
        // A counting FeatureController replaces the activity's own, so the refreshes caused by the
        // menu item can be counted.
        activity.featureController = com.dorvodor.photographertools.common.FeatureController { refreshed++ }
        assertEquals(PurchaseState.EPHEMERIS_UNLOCKED, Base.getEphemerisPurchaseState())
        shadowOf(activity).clickMenuItem(R.id.action_clear_purchases)
        // Three refreshes are expected, matching the three features that setUp clears.
        assertEquals(3, refreshed)
        assertEquals(PurchaseState.LOCKED, Base.getEphemerisState())
        assertEquals(ElevationManager.NOT_PURCHASED, ElevationProfile(context).getPurchaseStatus("ephemeris"))
    }

    /** The account's model subscription ends within a week: the start unlocks it and says so; Subscribe pays for it. */
    @Test
    fun anExpiringSubscriptionOnTheAccountIsShownAtStart() {
        ParseUtils.initialize(context)
        val user = ParseUser()
        user.username = "s" + System.nanoTime()
        user.setPassword("secret123")
        user.signUp()
        ParseUtils.setCurrentUser(user)
        // Expiry dates are written as "yyyy-MM-dd HH:mm:ss" in UTC with a US locale, so the stored
        // text does not depend on the machine's zone or language.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The order ends 3 days from now, which is within the week that makes the start show a
        // notice.
        val order = StoreRecords.save("Order", mapOf("sku" to "model_year", "order_no" to "o" + System.nanoTime(),
            "expire_date" to format.format(System.currentTimeMillis() + 3 * day)))
        StoreRecords.save("Purchase", mapOf("userID" to user.objectId, "order" to StoreRecords.pointer("Order", order)))
        online()

        val activity = start()
        val feature = activity.getString(R.string.text_feature_3d_model)
        // Polls for up to 200 × 50 ms = 10 s, because the account check finishes off the main
        // thread and its dialog appears only after idling.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == feature) break
            Thread.sleep(50)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(feature, shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.toString().startsWith("Your subscription to $feature ends on"))
        assertEquals(PurchaseState.MODEL_UNLOCKED, Base.getModelState())
        assertTrue(PreferenceStore.isRecentlyVerified(context, "model"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PayTask.answer("6001", 5000)!!.contains("\"subject\":\"model\""))
        // Logging out and clearing the current user keeps this account from leaking into later
        // tests.
        ParseUser.logOut()
        ParseUtils.setCurrentUser(null)
    }
}
