package store

import com.dorvodor.photographertools.common.PlanItApp

/**
 * Whether the app was installed by one of the other app stores it is sold in; the licence refusal
 * then offers those stores.
 */
object StoreChecker {
    private val otherStores = setOf(
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "com.tencent.android.qqdownloader",
        "com.heytap.market",
        "com.bbk.appstore"
    )

    fun isEnabled(): Boolean {
        val context = PlanItApp.getAppContext()
        @Suppress("DEPRECATION")
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        return installer in otherStores
    }
}
