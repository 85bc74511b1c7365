/*
 * Sets up the main screen of the China edition on top of a shared base activity. The init block
 * fixes static base-class settings (Tencent maps, China maps and tiles, edition 1) before any
 * instance exists. onCreate then seeds and loads preferences, builds the status stores and settles
 * the ephemeris purchase and the "model" and "explorer" subscriptions before it hands off to the
 * base onCreate. Map names are turned into controllers by createMapProvider and checked back by
 * isMapProviderMatch, so the two must stay in step. Expiring or expired subscriptions appear as a
 * hint dialog, and upgrades are paid through Alipay.
 */
package com.dorvodor.photographertoolsall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.time.ColorHelper
import util.DeviceHelper
import app.time.DialogHelper
import app.time.NetworkUtils
import app.time.ToastHelper
import app.location.CameraController
import app.location.MapController
import app.streetview.GoogleMapProvider
import app.streetview.StreetViewMap
import amap.AMapProvider
import map.baidu.BaiduMapProvider
import map.tencent.TencentMapController
import payment.AlipayHelper
import ign.IgnSettings
import purchase.ElevationManager
import purchase.ElevationProfile
import purchase.ElevationSamples
import purchase.Picture2
import purchase.PreferenceStore
import purchase.ProductInfo
import purchase.PurchaseResult
import purchase.PurchaseVerifier
import text.StringFormatter
import v8.q_2
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.PrivacyChina
import com.dorvodor.photographertools.common.PurchaseVerifyTask
import com.dorvodor.photographertools.common.StatUtils
import com.amap.api.maps.MapsInitializer
import com.baidu.mapapi.SDKInitializer
import com.planitphoto.photo.StringUtils
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import java.text.DateFormat
import java.util.Calendar

class MainActivity : com.dorvodor.photographertools.common.MainActivity() {
    /**
     * These stores stay null until onCreate assigns them, and every use goes through !!, so
     * calling the subscription methods before onCreate throws. The local store gives the first
     * answer; the remote store gives the networked answer and the expiry data for the dialog.
     */
    private var localStatusStore: PurchaseVerifier? = null
    private var remoteStatusStore: PurchaseVerifier? = null
    private var billingStatusStore: PurchaseVerifier? = null

    /**
     * Runs on every construction, before onCreate, so initDefaultPreferences2 seeds its defaults
     * from these values; for example, a missing mapProvider3 becomes "TencentMap".
     */
    init {
        com.dorvodor.photographertools.common.MainActivity.setGooglePlayBuild(false)
        com.dorvodor.photographertools.common.MainActivity.setStartupPage(-1)
        com.dorvodor.photographertools.common.MainActivity.mapConfig.setMapProvider("TencentMap")
        com.dorvodor.photographertools.common.MainActivity.mapConfig.setChinaMapsEnabled(true)
        com.dorvodor.photographertools.common.MainActivity.mapConfig.setChinaTilesEnabled(true)
        com.dorvodor.photographertools.common.MainActivity.setEdition(1)
    }

    /**
     * Passes the same consent to the Tencent, Baidu and AMap SDKs; Tencent receives the device id
     * only when consent is given.
     */
    override fun setPrivacyAgreed(agreed: Boolean) {
        TencentMapInitializer.setAgreePrivacy(agreed)
        if (agreed) {
            TencentMapInitializer.addExtra("device_id", DeviceHelper.getDeviceId(this))
        }
        SDKInitializer.setAgreePrivacy(applicationContext, agreed)
        MapsInitializer.updatePrivacyShow(this, agreed, agreed)
        MapsInitializer.updatePrivacyAgree(this, agreed)
    }

    override fun getFileProviderAuthority(): String = "com.dorvodor.photographertoolsall.fileprovider"

    override fun downloadUpdate() {
        AppUpdateDownloader().download(this, getString(R.string.url_app_download))
    }

    override fun getPrivacyActivityClazz(): Class<*> = PrivacyChina::class.java

    /**
     * Every map name is allowed in this edition.
     */
    override fun isProviderAllowed(map: String): Boolean = true

    override fun getAppNameRes(): Int =
        if (com.dorvodor.photographertools.common.MainActivity.isProVersion) {
            R.string.planit_name_pro_2
        } else {
            R.string.planit_name_2
        }

    /**
     * Names match exactly and case-sensitively; any unrecognised name, for example "Bing", also
     * gets a TencentMapController.
     */
    override fun createMapProvider(map: String): MapController {
        return if ("AMap" == map) {
            AMapProvider(this)
        } else if ("BaiduMap" == map) {
            BaiduMapProvider(this)
        } else if ("Google" == map) {
            GoogleMapProvider(this)
        } else if ("TencentMap" == map) {
            TencentMapController(this)
        } else {
            TencentMapController(this)
        }
    }

    /**
     * The map name is ignored; every call returns a new StreetViewMap.
     */
    override fun createPlaceProvider(map: String): CameraController {
        return StreetViewMap(this)
    }

    /**
     * Only the four exact names can match, so for a name that createMapProvider treated as the
     * Tencent fallback, such as "Bing", this returns false even for a TencentMapController.
     */
    override fun isMapProviderMatch(controller: MapController?, map: String): Boolean =
        (controller is AMapProvider && "AMap" == map)
                || (controller is BaiduMapProvider && "BaiduMap" == map)
                || ((controller is GoogleMapProvider && "Google" == map)
                || (controller is TencentMapController && "TencentMap" == map))

    /**
     * With no network it only shows a toast and starts no payment.
     */
    override fun onUpgradeResult(context: Context, upgrade: ProductInfo) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            startUpgrade(upgrade)
        } else {
            ToastHelper.toast(this, getString(R.string.toast_no_network))
        }
    }

    /**
     * Starts the Alipay payment without a network check; onUpgradeResult is the path that checks
     * first.
     */
    fun startUpgrade(upgrade: ProductInfo) {
        AlipayHelper(this).pay(paymentAnchor, upgrade)
    }

    /**
     * Each path calls exactly one of validAction or invalidAction. messageAction follows only for
     * ACTIVE_PENDING_EXPIRATION on a valid path or for EXPIRED on an invalid one. Example:
     * offline, with a local status of EXPIRED, the remote branch is skipped, so invalidAction runs
     * and then messageAction(EXPIRED).
     */
    protected fun checkSubscriptionStatus(
        skuPrefix: String?,
        validAction: () -> Unit,
        invalidAction: () -> Unit,
        messageAction: (PurchaseResult) -> Unit,
    ) {
        StatUtils.start("Local.getSubscribeStatus")
        // A null prefix or a null local status throws through the !! casts here and just below.
        val status = localStatusStore!!.getSubscribeStatus(skuPrefix)
        StatUtils.end("Local.getSubscribeStatus")
        // An active local status settles the check at once, with no network call and no message.
        if (PreferenceStore.isSubscriptionActive(status!!, skuPrefix!!)) {
            validAction()
        } else if (!PreferenceStore.isRecentlyVerified(this, skuPrefix)
            && NetworkUtils.isNetworkAvailable(this)
        ) {
            // The remote path runs only when the prefix was not recently verified and the device
            // is online. Its actions run when the task delivers its result, not before this method
            // returns.
            PurchaseVerifyTask(remoteStatusStore!!, { result: PurchaseResult ->
                if (PreferenceStore.isSubscriptionValid(
                        result,
                        skuPrefix
                    )
                ) {
                    validAction()
                    // A verification is marked only after a valid remote result, so a later call
                    // within the recent window uses the local branches instead of the network.
                    PreferenceStore.markVerified(this@MainActivity, skuPrefix)
                    if (result === PurchaseResult.ACTIVE_PENDING_EXPIRATION) {
                        messageAction(result)
                    }
                } else if (result === PurchaseResult.EXPIRED) {
                    invalidAction()
                    messageAction(result)
                } else {
                    invalidAction()
                }
            }).execute(skuPrefix)
        } else if (PreferenceStore.isSubscriptionValid(
                status,
                skuPrefix
            )
        ) {
            // On this offline or recently-verified path only the local status was checked, so
            // it does not renew the verification; as on the remote path, a valid status shows a
            // message only when it is about to expire.
            validAction()
            if (status === PurchaseResult.ACTIVE_PENDING_EXPIRATION) {
                messageAction(status)
            }
        } else if (status === PurchaseResult.EXPIRED) {
            invalidAction()
            messageAction(status)
        } else {
            invalidAction()
        }
    }

    /**
     * Does nothing while the activity is finishing or when the remote store has no subscribed SKU
     * for the prefix.
     */
    private fun showSubscriptionStatus(status: PurchaseResult, sku: String, featureNameRes: Int) {
        if (!isFinishing) {
            val subscribedSku = remoteStatusStore!!.getSubscribedSku(sku)
            if (subscribedSku != null) {
                val expiryTime = remoteStatusStore!!.getExpiryTime(sku, subscribedSku)
                val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
                val calendar = Calendar.getInstance()
                // The expiry time in milliseconds is shown as a MEDIUM date in the default locale.
                calendar.timeInMillis = expiryTime
                val message = getString(
                    if (status == PurchaseResult.ACTIVE_PENDING_EXPIRATION) {
                        R.string.message_subscription_expiring
                    } else {
                        R.string.message_subscription_expired
                    }
                )
                val date = dateFormat.format(calendar.time)
                val featureName = getString(featureNameRes)
                val text = StringFormatter.format(
                    message,
                    featureName,
                    date,
                    getString(R.string.action_subscribe)
                )
                val color = ColorHelper.getColor(PlanItApp.getAppContext(), R.color.colorPrimaryLight)
                // The feature name and the date are both coloured colorPrimaryLight wherever they
                // occur in the formatted text.
                val styledText = StringUtils.colorize(text, mapOf(featureName to color, date to color))
                // Both prefixes share the single expiring key, while the expired key carries the
                // subscribed SKU, so each expired SKU has its own key.
                val hintKey = if (status == PurchaseResult.ACTIVE_PENDING_EXPIRATION) {
                    "hintsPendingExpire"
                } else {
                    "hintsExpire" + subscribedSku
                }
                // The later button does nothing, and the subscribe button subscribes to the prefix
                // sku rather than to subscribedSku.
                DialogHelper.showHintDialog(
                    this,
                    defaultPreferences,
                    featureName,
                    styledText,
                    hintKey,
                    R.string.action_later,
                    { _, _ -> },
                    -1,
                    null,
                    R.string.action_subscribe,
                    { _, _ -> com.dorvodor.photographertools.common.MainActivity.subscribe(this, sku) }
                )
            }
        }
    }

    /**
     * Clears the stored purchase for ephemeris, model and explorer in that order, each followed by
     * onSkuChanged; a null context throws.
     */
    override fun clearDownloadedData(context: Context?) {
        val ephemerisSku = ProductInfo.getSku(context!!, "ephemeris")
        PreferenceStore.clearPurchase(context, ephemerisSku)
        onSkuChanged(context, "ephemeris")
        val modelSku = ProductInfo.getSku(context, "model")
        PreferenceStore.clearPurchase(context, modelSku)
        onSkuChanged(context, "model")
        val explorerSku = ProductInfo.getSku(context, "explorer")
        PreferenceStore.clearPurchase(context, explorerSku)
        onSkuChanged(context, "explorer")
    }

    /**
     * Order matters here. The instance is set first, the stored-value check can end the process
     * before anything else runs, preferences are seeded before they are loaded, and super.onCreate
     * runs last, after purchase state is settled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        com.dorvodor.photographertools.common.MainActivity.instance = this
        val vault = PreferenceStore.getSecureStore(this)
        val storedValue = vault.getString("xUhnca^jvdmal")

        // When a value is stored under that key and q_2.N returns true for it, the process exits
        // with -1; when no value is stored, start-up continues.
        val isInvalid = storedValue != null && q_2.N(storedValue, "ffff", false)
        if (isInvalid) {
            java.lang.System.exit(-1)
        }

        // Only keys that are missing get written, so the values loadPreferences reads keep any
        // earlier user choices.
        initDefaultPreferences2()
        loadPreferences()


        localStatusStore = ElevationProfile(this)
        remoteStatusStore = ElevationSamples(this)
        billingStatusStore = Picture2(this)


        // A local PURCHASED result marks ephemeris as bought without any network use. Otherwise,
        // when online, the remote store is queried inline. Nothing here ever clears an earlier
        // purchase.
        StatUtils.start("Local.getPurchaseStatus")
        val endStatus =
            localStatusStore!!.getPurchaseStatus("ephemeris")
        StatUtils.end("Local.getPurchaseStatus")
        if (endStatus === ElevationManager.PURCHASED) {
            PreferenceStore.setPurchased("ephemeris")
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            StatUtils.start("Parse.getPurchaseStatus")
            val parseStatus = remoteStatusStore!!.getPurchaseStatus("ephemeris")
            StatUtils.end("Parse.getPurchaseStatus")
            if (parseStatus == ElevationManager.PURCHASED) {
                PreferenceStore.setPurchased("ephemeris")
            }
        }

        // Both subscriptions refresh featureController only when it exists, and take no action
        // when the subscription is invalid.
        val context = this
        checkSubscriptionStatus(
            "model",
            {
                if (context.featureController != null) {
                    context.featureController!!.refresh()
                }
            },
            { },
            { status: PurchaseResult -> showSubscriptionStatus(status, "model", R.string.text_feature_3d_model) }
        )

        checkSubscriptionStatus(
            "explorer",
            {
                if (context.featureController != null) {
                    context.featureController!!.refresh()
                }
            },
            { },
            { status: PurchaseResult -> showSubscriptionStatus(status, "explorer", R.string.text_feature_explorer) }
        )

        // China-region builds also run the base initDefaultPreferences, after the subscription
        // checks.
        if (com.dorvodor.photographertools.common.MainActivity.isChinaRegion) {
            initDefaultPreferences()
        }

        super.onCreate(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getPurchaseTitle(): Int = R.string.button_alipay

    override fun getPayChannel(): String = "Alipay"

    /**
     * These names match the strings that createMapProvider recognises.
     */
    override fun getMapProviders(): List<String> {
        return listOf("Google", "TencentMap", "AMap", "BaiduMap")
    }

    override fun getMapTypeLimit(): Int = 4

    override fun getViewMode2(): Int = 5

    override fun getSecondaryName(): String = ""

    /**
     * Defaults come from the static settings made in init. apply updates the in-memory preferences
     * at once and writes to disk in the background, so a later loadPreferences already sees the
     * new values.
     */
    protected fun initDefaultPreferences2() {
        val sharedPreferences = this.defaultPreferences
        val editor = sharedPreferences.edit()
        if (!sharedPreferences.contains("mapProvider3")) {
            editor.putString(
                "mapProvider3",
                "" + com.dorvodor.photographertools.common.MainActivity.mapConfig.getMapProvider()
            )
        }

        // The server location is stored as its toString form.
        if (!sharedPreferences.contains("preferredServerLocation2")) {
            editor.putString(
                "preferredServerLocation2",
                com.dorvodor.photographertools.common.MainActivity.preferredServerLocation.toString()
            )
        }

        if (!sharedPreferences.contains("googleTiles")) {
            editor.putBoolean(
                "googleTiles",
                com.dorvodor.photographertools.common.MainActivity.mapConfig.isGoogleTiles()
            )
        }

        if (!sharedPreferences.contains("geovisearthTiles")) {
            editor.putBoolean(
                "geovisearthTiles",
                com.dorvodor.photographertools.common.MainActivity.mapConfig.isGeovisearthTiles()
            )
        }

        if (!sharedPreferences.contains("mapProvider3")) {
            editor.putString(
                "mapProvider3",
                com.dorvodor.photographertools.common.MainActivity.mapConfig.getMapProvider()
            )
        }

        if (!sharedPreferences.contains("ignElevation")) {
            editor.putBoolean(
                "ignElevation",
                IgnSettings.isElevationEnabled()
            )
        }

        editor.apply()
    }
}
