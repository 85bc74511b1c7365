/*
 * Dispatches clicks on drawer entries to activity actions, keyed on the numeric identifiers
 * DrawerController assigns in buildDrawerItems. Each branch reaches the activity through
 * controller.activity, usually calling b() on the drawer before opening a panel, screen, dialog or
 * external app. The purchase-gated entries 0 to 2 repeat the unlock conditions behind their
 * labels, checking login through ParseUtils.isLoggedIn(true). Several branches return true, three
 * return the activity's own result, and the rest fall through to false; unknown identifiers do
 * nothing.
 */
package app.drawer

import app.time.AppStoreHelper
import app.time.NetworkUtils
import app.time.DialogHelper

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PrefActivity
import com.dorvodor.photographertools.common.PlanManager
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.LayoutRes
import com.dorvodor.photographertools.common.StringRes

import e3.c_2

import f3.e_2

import i3.b_2

import app.admin.ParseUtils
import purchase.PurchaseState

/**
 * Holds only the drawer it is registered on and the controller that built it, so one instance
 * serves for the drawer's whole lifetime.
 */
class DrawerItemClickListener(
    private val drawer: c_2,
    private val controller: DrawerController
) : c_2.a_2 {

    /**
     * The identifier is narrowed with toInt() before matching; every identifier DrawerController
     * assigns fits in an Int, so matching is exact.
     */
    override fun a(view: View, i: Int, drawerItem: b_2): Boolean {
        when (drawerItem.identifier.toInt()) {
            31 -> {
                drawer.b()
                controller.activity!!.getEphemerisPanel()!!.show()
            }
            // Ephemeris counts as owned when unlocked and either purchased or logged in; owned
            // shows showUnlockedInfo, otherwise the upgrade screen opens with the key ephemeris.
            0 -> {
                drawer.b()
                if (MainActivity.getEphemerisState() == PurchaseState.ephemerisUnlocked() && (MainActivity.getEphemerisPurchaseState() == PurchaseState.ephemerisUnlocked() || ParseUtils.isLoggedIn(true))) {
                    controller.activity!!.showUnlockedInfo()
                } else {
                    MainActivity.showUpgrade(MainActivity.getInstance(), "ephemeris")
                }
            }
            // Model and explorer need both the unlocked state and a login; otherwise the upgrade
            // screen opens with the key model or explorer.
            1 -> {
                drawer.b()
                if (MainActivity.getModelState() == PurchaseState.modelUnlocked() && ParseUtils.isLoggedIn(true)) {
                    controller.activity!!.showUnlockedInfo()
                } else {
                    MainActivity.showUpgrade(MainActivity.getInstance(), "model")
                }
            }
            2 -> {
                drawer.b()
                if (MainActivity.getExplorerState() == PurchaseState.explorerUnlocked() && ParseUtils.isLoggedIn(true)) {
                    controller.activity!!.showUnlockedInfo()
                } else {
                    MainActivity.showUpgrade(MainActivity.getInstance(), "explorer")
                }
            }
            50 -> {
                drawer.b()
                controller.activity!!.showProfile()
            }
            // Calendar, events, tools, settings, share, sensor and rate return true explicitly;
            // most other actions end at the final return false.
            32 -> {
                drawer.b()
                controller.activity!!.showCalendar()
                return true
            }
            33 -> {
                drawer.b()
                controller.activity!!.showEvents()
                return true
            }
            10 -> {
                drawer.b()
                controller.activity!!.showPlans()
            }
            11 -> {
                drawer.b()
                controller.activity!!.showMarkers()
            }
            13 -> {
                drawer.b()
                controller.activity!!.showTags()
            }
            112 -> {
                drawer.b()
                controller.activity!!.navigate()
            }
            12 -> {
                drawer.b()
                controller.activity!!.showElevationDownloads()
            }
            14 -> {
                drawer.b()
                controller.activity!!.showTasks(controller.activity!!, PlanManager.currentPlan)
            }
            30 -> {
                drawer.b()
                controller.activity!!.showMap()
            }
            15 -> {
                drawer.b()
                controller.activity!!.showMapDownloads()
            }
            35 -> {
                drawer.b()
                controller.activity!!.getToolsPanel()!!.show()
                return true
            }
            113 -> {
                drawer.b()
                controller.activity!!.addReminder(controller.activity!!, PlanManager.currentPlan)
            }
            101 -> {
                drawer.b()
                val settingsIntent = Intent(controller.activity!!, PrefActivity::class.java)
                settingsIntent.putExtra("Category", 0)
                // Request code 1003 identifies this launch in the activity's onActivityResult;
                // Category 0 travels to PrefActivity as an extra.
                controller.activity!!.startActivityForResult(settingsIntent, 1003)
                return true
            }
            100 -> {
                drawer.b()
                controller.activity!!.shareApp()
                return true
            }

            99 -> {
                // The label is chosen after toggling, so it names the action now available:
                // enabling the sensor switches the entry to the disable text. applySensorSetting
                // runs last, after the drawer call.
                controller.activity!!.setSensorEnabled(!controller.activity!!.isSensorEnabled())
                drawer.I(99L,
                    e_2(if (controller.activity!!.isSensorEnabled()) StringRes.menu_disable_sensor else StringRes.menu_enable_sensor)
                )
                drawer.b()
                controller.activity!!.applySensorSetting()
                return true
            }
            // Builds a new rate dialog on each click; only the positive button has an action,
            // which calls rateApp.
            102 -> {
                drawer.b()
                val builder2 = AlertDialog.Builder(controller.activity!!)
                val rateView = View.inflate(controller.activity!!, LayoutRes.rateit, null)
                builder2.setView(rateView)
                builder2.setTitle(StringRes.action_rate)
                builder2.setPositiveButton(StringRes.button_rate_it) { _, _ -> controller.activity!!.rateApp() }
                builder2.show()
                return true
            }

            104 -> {
                drawer.b()
                controller.activity!!.showTutorials()
            }
            // The isChinaEdition() variant of the social entry: a title-less dialog (feature 1 is
            // Window.FEATURE_NO_TITLE) whose OK button copies a fixed account name to the
            // clipboard and confirms with a long toast. When the dialog has no window, nothing is
            // shown.
            108 -> run {
                val dialog = Dialog(controller.activity!!)
                dialog.requestWindowFeature(1)
                dialog.setContentView(LayoutRes.wechat)
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                val lp = WindowManager.LayoutParams()
                val window = dialog.window
                if (window != null) {
                    // Copying the current attributes first means only width and height change; the
                    // copy is assigned after show().
                    lp.copyFrom(window.attributes)

                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    val content = dialog.findViewById<TextView>(IdRes.content)
                    content.setText(StringRes.message_wechat_official_account_scan)

                    val bt_ok = dialog.findViewById<View>(IdRes.ok)

                    bt_ok.setOnClickListener {
                        dialog.dismiss()
                        val clipboard = controller.activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("clipboard", "SampleAccount")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            controller.activity!!,
                            controller.activity!!.getString(StringRes.message_wechat_official_account_copied),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    dialog.show()
                    window.attributes = lp
                }
            }
            107 -> {
                // Opens the address from getInstagramUrl in whichever app handles ACTION_VIEW for
                // it.
                controller.activity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(controller.getInstagramUrl())))
            }
            // About, privacy policy and version history return whatever the activity's method
            // returns.
            103 -> {
                drawer.b()
                return controller.activity!!.showAbout()
            }
            114 -> {
                drawer.b()
                return controller.activity!!.showPrivacyPolicy()
            }
            115 -> {
                drawer.b()
                return controller.activity!!.showVersionHistory()
            }
            120 -> {
                // Confirm dialog: the email button runs sendTranslationEmail and the close button
                // runs emptyResult, which does nothing.
                DialogHelper.showConfirm(controller.activity!!,
                    StringRes.menu_translation,
                    StringRes.message_translation_error,
                    { sendTranslationEmail(controller) },
                    StringRes.action_email,
                    { emptyResult() },
                    StringRes.action_close)
            }
            1001 -> {
                // If the companion package is installed and has a launch intent, it is started and
                // true is returned; a missing launch intent falls through to the same dialog as an
                // absent package.
                if (NetworkUtils.isAppInstalled(controller.activity!!, "com.planitphoto.planitlive")) {
                    val launchIntent =
                        controller.activity!!.packageManager.getLaunchIntentForPackage("com.planitphoto.planitlive")
                    if (launchIntent != null) {
                        controller.activity!!.startActivity(launchIntent)
                        return true
                    }
                }
                val dialog = Dialog(controller.activity!!)
                dialog.requestWindowFeature(1)
                dialog.setContentView(LayoutRes.planit_live)
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                val lp = WindowManager.LayoutParams()
                val window = dialog.window
                if (window != null) {
                    lp.copyFrom(window.attributes)

                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    val content = dialog.findViewById<TextView>(IdRes.content)
                    content.setText(StringRes.message_planit_live)

                    val bt_free = dialog.findViewById<View>(IdRes.bt_free)
                    val bt_paid = dialog.findViewById<View>(IdRes.bt_paid)

                    // The free button only dismisses; the paid button opens the store page for the
                    // companion package and then dismisses.
                    bt_free.setOnClickListener { dialog.dismiss() }

                    bt_paid.setOnClickListener {
                        AppStoreHelper.openStorePage(controller.activity!!, "com.planitphoto.planitlive")
                        dialog.dismiss()
                    }

                    dialog.show()
                    window.attributes = lp
                }
            }
            else -> {
            }
        }
        return false
    }

    /**
     * this_ is the controller. Subject and body come from string resources and are concatenated
     * into the mailto URI as they are; if no app handles the intent, startActivity throws
     * ActivityNotFoundException and a message dialog appears instead.
     */
    private fun sendTranslationEmail(this_: DrawerController) {
        try {
            val subject: String =
                this_.activity!!.getString(StringRes.message_translation_email_subject)
            val body: String =
                this_.activity!!.getString(StringRes.message_translation_email_body)
            val mailToUri = "info@mail.example"
            val mailto = "mailto:" + mailToUri + "?subject=" + subject + "&body=" + body
            val emailIntent = Intent(Intent.ACTION_VIEW)
            emailIntent.data = Uri.parse(mailto)
            this_.activity!!.startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            DialogHelper.showMessage(this_.activity!!,
                StringRes.message_translation_email_subject,
                StringRes.message_translation_email_message,
                StringRes.button_ok
            )
        }
    }

    /**
     * Passed as the close action of the translation confirm dialog, so closing it has no further
     * effect.
     */
    private fun emptyResult() {}
}
