/*
 * Supplies the app's hooks to a license-checking base helper: layout and status view ids, a
 * startup path that may show a privacy notice first, the steps taken once licensed, a verified
 * flag kept in preferences, and a blocking dialog for failed piracy checks. After the check, if
 * the device is connected and a Parse user is logged in, it asks for a session result and logs out
 * in the background when that result is false. The companion then clears the local session and
 * shows a toast.
 */
package com.dorvodor.photographertools.common

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import app.admin.ParseUtils
import app.time.AppStoreHelper
import app.time.MapInfoHelper
import app.time.NetworkUtils
import app.time.ToastHelper
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.parse.ParseException
import com.parse.ParseUser
import purchase.PreferenceStore
import store.StoreChecker

class LicenseCheckHandler(private val mainActivity: MainActivity, code: Int, key: String, debug: Boolean)
    : MapInfoHelper(mainActivity, code, key, debug) {
    override fun getStatusViewId(): Int = R.id.status

    /**
     * Calls the base first, then reads the last privacy revision shown (0 when never stored).
     * While the notice is still due it returns true at once; otherwise it marks the notice as
     * shown and returns whatever restoreFromBundle returns.
     */
    override fun onStartup(bundle: Bundle?): Boolean {
        super.onStartup(bundle)
        val privacyRev = mainActivity.getDefaultPreferences().getInt("showPrivacy", 0)
        // show the privacy notice first if its revision has not been seen yet
        return if (MainActivity.needsPrivacyNotice() && 353 > privacyRev) {
            // Restoring the bundle is passed as a lambda to restoreInstanceState instead of being
            // called here, so true is returned without its result.
            MainActivity.restoreInstanceState(mainActivity, bundle) {
                MainActivity.restoreFromBundle(mainActivity, bundle)
            }
            true
        } else {
            mainActivity.markPrivacyShown(true)
            MainActivity.restoreFromBundle(mainActivity, bundle)
        }
    }

    override fun getLayoutId(): Int = R.layout.main

    /**
     * Clears the loading state and refreshes the markers, then locks the screen to portrait only
     * when the portrait_only boolean resource is true for the current configuration.
     */
    override fun onLicensed() {
        MainActivity.setLoading(false)
        MainActivity.refreshMarkers(mainActivity)
        if (mainActivity.resources.getBoolean(R.bool.portrait_only)) {
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * The app counts as verified only when the stored "verified" preference equals the exact
     * constant that storeVerifiedFlag writes; any other value counts as unverified.
     */
    override fun isVerified(): Boolean =
        "ik(dDu8jda&Dcaj" == PreferenceStore.getString(mainActivity, "verified")

    /**
     * This writes the same constant that isVerified compares against, so the two strings must stay
     * identical.
     */
    override fun storeVerifiedFlag() {
        PreferenceStore.putString(mainActivity, "verified", "ik(dDu8jda&Dcaj")
    }

    override fun onVerifiedAlready() {
        // Do nothing
    }

    /**
     * Maps three known error kinds to localized reasons and uses the error's toString text for any
     * other kind. The dialog cannot be cancelled, so the user must choose a button.
     */
    override fun onPiracyCheckerError(piracyCheckerError: PiracyCheckerError) {
        val message = when(piracyCheckerError) {
            PiracyCheckerError.NOT_LICENSED -> mainActivity.getString(R.string.unlicensed_dialog_reason_not_licensed)
            PiracyCheckerError.SIGNATURE_NOT_VALID -> mainActivity.getString(R.string.unlicensed_dialog_reason_wrong_signature)
            PiracyCheckerError.INVALID_INSTALLER_ID -> mainActivity.getString(R.string.unlicensed_dialog_reason_wrong_store)
            else -> piracyCheckerError.toString()
        }
        val builder = AlertDialog.Builder(mainActivity)
        builder.setCancelable(false)
        builder.setTitle(mainActivity.getString(R.string.error_dont_allow))
        builder.setMessage("$message ${mainActivity.getString(R.string.unlicensed_dialog_body)}")
        // Finishes the activity, then opens the store page for this app's own package name.
        builder.setPositiveButton(R.string.store_play_store) { _, _ ->
            mainActivity.finish()
            AppStoreHelper.openStorePage(mainActivity, mainActivity.packageName)
        }
        builder.setNegativeButton(R.string.action_quit) { _, _ ->
            mainActivity.finish()
        }

        // The other-stores button is offered only when StoreChecker reports it is enabled;
        // choosing it sets otherStoresEnabled on the config, which must not be null at that point.
        if (StoreChecker.isEnabled()) {
            builder.setNeutralButton(R.string.button_other_stores) { _, _ ->
                config()!!.otherStoresEnabled = true
            }
        }

        // The dialog is skipped if the activity is already finishing, and show is posted to the UI
        // thread because Android dialogs must be shown from it.
        if (!activity().isFinishing) {
            activity().runOnUiThread { builder.show() }
        }
    }

    /**
     * Runs only after the base post-check, and only when a network connection exists and
     * ParseUtils.ensureLoggedIn(false) returns true.
     */
    override fun onPostCheck() {
        super.onPostCheck()
        if (NetworkUtils.isConnected(mainActivity)) {
            if (ParseUtils.ensureLoggedIn(false)) {
                ParseUtils.countActiveSessions {count->
                    if (!count!!) {
                        ParseUser.logOutInBackground { e -> handleLogoutError(mainActivity, e) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * This is the logout callback; when an exception is passed, nothing happens and the local
         * session stays as it was.
         */
        fun handleLogoutError(activity: MainActivity, e: ParseException?) {
            // The session is cleared locally once the background logout has gone through.
            if (e == null) {
                activity.clearSession(activity)
                ToastHelper.showToast(activity, activity.getString(R.string.message_logout_this_session))
            }
        }
    }
}
