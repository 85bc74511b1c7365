/*
 * Builds and maintains MainActivity's navigation drawer. initDrawer assembles a header and a list
 * of entries, each tagged with a numeric identifier, and stores the result in drawer. Later calls
 * reach entries only by those identifiers, so the numbers in buildDrawerItems, refreshDrawerItems,
 * updateBadgeCounts, updateSelectedItems and DrawerItemClickListener must stay in step. Entry
 * labels depend on purchase state read from MainActivity and on the logged-in user. Each time the
 * drawer opens, a background task gathers six counts and writes them into badge labels on the main
 * thread, and every method using drawer with !! needs initDrawer to have run first.
 */
package app.drawer

import app.time.AppStoreHelper
import app.time.ToastHelper

import android.content.Context
import android.os.AsyncTask
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.PlanManager
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.StringRes

import e3.c_2

import f3.e_2

import h3.g_2
import h3.j_2
import h3.k_2

import i3.b_2

import app.admin.ParseUtils
import data.DataManager
import purchase.PurchaseState
import tags.TagManager
import text.StringFormatter

/**
 * activity is nullable, yet nearly every method dereferences it with !!, so a controller created
 * with null throws NullPointerException on first use; mToolbar is handed to the drawer builder in
 * initDrawer.
 */
class DrawerController(
    internal val activity: MainActivity?,
    private val mToolbar: Toolbar
) {
    /**
     * Set in initDrawer before the drawer is built, because it is passed into the drawer builder
     * chain.
     */
    private var accountHeader: e3.a_2? = null
    /**
     * Null until initDrawer runs and only this class can replace it; isDrawerOpen and closeDrawer
     * tolerate null, while the other public methods throw through !!.
     */
    var drawer: c_2? = null
        private set

    /**
     * Fills the concat_bracket template with the subscribe action text and the feature's name;
     * upgradeLabel differs only in using the upgrade action word, and upgradedLabel uses the
     * menu_upgraded template with the feature name alone.
     */
    private fun subscribeLabel(featureRes: Int): String {
        val string = activity!!.getString(StringRes.concat_bracket)
        return StringFormatter.format(string, activity.getString(StringRes.action_subscribe), activity.getString(featureRes))
    }

    private fun upgradeLabel(featureRes: Int): String {
        val string = activity!!.getString(StringRes.concat_bracket)
        return StringFormatter.format(string, activity.getString(StringRes.action_upgrade), activity.getString(featureRes))
    }

    private fun upgradedLabel(featureRes: Int): String {
        val string = activity!!.getString(StringRes.menu_upgraded)
        return StringFormatter.format(string, activity.getString(featureRes))
    }

    /**
     * Returns a fresh array on every call, so initDrawer and refreshDrawerItems never share item
     * instances. Identifiers 0 to 2 are the feature entries, 50 the profile entry, 30 to 35 the
     * main sections, 10 to 15 the ActionDrawerItem rows that carry badge counts and an inline
     * action button, and 99 to 120 plus 1001 the utility entries.
     */
    private fun buildDrawerItems(): Array<b_2> {
        val res = activity!!.resources
        val currentUser = ParseUtils.getCurrentUser()
        // A user whose username is null or empty counts as logged out: a null username makes the
        // safe call yield null and the elvis falls back to false.
        val loggedIn = currentUser != null && currentUser.username?.isNotEmpty() ?: false

        // The ephemeris label counts as upgraded when its state is unlocked and either its
        // purchase state is unlocked or a user is logged in; the 3D model and explorer entries
        // need both the unlocked state and a login, otherwise showing the subscribe label.
        // isChinaEdition() picks both identifier 108 or 107 and the matching text and icon for one
        // entry.
        return arrayOf<b_2>(
                j_2().withIdentifier(0L)
                        .G(if (MainActivity.getEphemerisState() == PurchaseState.ephemerisUnlocked() && (MainActivity.getEphemerisPurchaseState() == PurchaseState.ephemerisUnlocked() || loggedIn)) upgradedLabel(StringRes.text_feature_ephemeris) else upgradeLabel(StringRes.text_feature_ephemeris))
                        .m(false),
                j_2().withIdentifier(1L)
                        .G(if (MainActivity.getModelState() == PurchaseState.modelUnlocked() && loggedIn) upgradedLabel(StringRes.text_feature_3d_model) else subscribeLabel(StringRes.text_feature_3d_model))
                        .m(false),
                j_2().withIdentifier(2L)
                        .G(if (MainActivity.getExplorerState() == PurchaseState.explorerUnlocked() && loggedIn) upgradedLabel(StringRes.text_feature_explorer) else subscribeLabel(StringRes.text_feature_explorer))
                        .m(false),
                g_2().withIdentifier(3),
                j_2().withIdentifier(50L)
                        .F(if (loggedIn) StringRes.menu_profile else StringRes.action_login_or_register)
                        .m(false),
                j_2().withIdentifier(1001L)
                        .F(StringRes.menu_planit_live)
                        .m(false),
                j_2().withIdentifier(30L)
                        .F(StringRes.map)
                        .m(false),
                j_2().withIdentifier(35L)
                        .F(StringRes.menu_tools)
                        .m(false),
                j_2().withIdentifier(31L)
                        .F(StringRes.menu_ephemeris)
                        .m(false),
                j_2().withIdentifier(32L)
                        .F(StringRes.menu_calendar)
                        .m(false),
                j_2().withIdentifier(33L)
                        .F(StringRes.menu_events)
                        .m(false),
                g_2().withIdentifier(34),
                ActionDrawerItem()
                        .F(StringRes.menu_plans)
                        .withActionText(StringRes.action_create)
                        .withActionIcon(DrawableRes.menu_new)
                        .withActionListener { v -> onCreateItemClick(v) }
                        .withIdentifier(10L)
                        .m(false),
                ActionDrawerItem()
                        .G("↳ " + activity.getString(StringRes.menu_task))
                        .withActionText(StringRes.action_save)
                        .withActionIcon(DrawableRes.menu_save)
                        .withActionListener { v -> onSaveItemClick(v) }
                        .withIdentifier(14L)
                        .m(false),
                ActionDrawerItem()
                        .F(StringRes.menu_markers)
                        .withActionText(StringRes.action_share)
                        .withActionIcon(DrawableRes.menu_share)
                        .withActionListener { v -> onShareItemClick(v) }
                        .withIdentifier(11L)
                        .m(false),
                ActionDrawerItem()
                        .G("↳ " + activity.getString(StringRes.text_tags))
                        .withActionText(StringRes.title_add_tags)
                        .withActionIcon(DrawableRes.menu_add)
                        .withActionListener { v -> onAddTagsClick(v) }
                        .withIdentifier(13L)
                        .m(false),
                ActionDrawerItem()
                        .F(StringRes.menu_offline_elevation)
                        .withActionText(StringRes.action_download)
                        .withActionIcon(DrawableRes.menu_download)
                        .withActionListener { v -> onDownloadClick(v) }
                        .withIdentifier(12L)
                        .m(false),
                ActionDrawerItem()
                        .F(StringRes.menu_offline_map)
                        .withActionText(StringRes.action_download)
                        .withActionIcon(DrawableRes.menu_download)
                        .withActionListener { v -> onOfflineMapClick(v) }
                        .withIdentifier(15L)
                        .m(false),
                g_2(),
                j_2().withIdentifier(101L)
                        .F(StringRes.action_settings)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_settings)),
                j_2().withIdentifier(100L)
                        .F(StringRes.action_share)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_share)),
                j_2().withIdentifier(112L)
                        .F(StringRes.action_navigate)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_navigate)),
                j_2().withIdentifier(113L)
                        .F(StringRes.menu_reminder)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_reminder)),
                j_2().withIdentifier(99L)
                        .F(StringRes.menu_enable_sensor)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_sensor)),
                g_2(),
                j_2().withIdentifier(102L)
                        .F(StringRes.action_rate)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_rate)),
                j_2().withIdentifier(104L)
                        .F(StringRes.title_tutorial)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_videos)),
                j_2().withIdentifier(if (MainActivity.isChinaEdition()) 108L else 107L)
                    .F(if (MainActivity.isChinaEdition()) StringRes.title_wechat else StringRes.app_instagram)
                        .m(false)
                        .E(res.getDrawable(if (MainActivity.isChinaEdition()) DrawableRes.drawer_wechat else DrawableRes.drawer_instagram)),
                j_2().withIdentifier(114L)
                        .F(StringRes.menu_privacy)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_privacy_policy)),
                j_2().withIdentifier(120L)
                        .F(StringRes.menu_translation)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_translation)),
                j_2().withIdentifier(115L)
                        .F(StringRes.menu_version_history)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_version)),
                j_2().withIdentifier(103L)
                        .F(StringRes.action_about)
                        .m(false)
                        .E(res.getDrawable(DrawableRes.drawer_help))
        )
    }

    /**
     * Installed by setupActionBarToggle in wizard mode; it always reports the click as handled
     * after delegating to onBackPressed.
     */
    private fun onNavigationBackClick(v: View): Boolean {
        activity!!.onBackPressed()
        return true
    }

    /**
     * The inline action handlers below share one pattern: call b() on the drawer if it exists,
     * then hand the request to PlanManager or the activity; because of the safe call they still
     * act when drawer is null.
     */
    private fun onCreateItemClick(v: View) {
        drawer?.b()
        PlanManager.newPlan(activity!!)
    }

    private fun onSaveItemClick(v: View) {
        drawer?.b()
        PlanManager.saveTask(activity!!)
    }

    private fun onShareItemClick(v: View) {
        drawer?.b()
        activity!!.shareMarkers(false)
    }

    private fun onAddTagsClick(v: View) {
        drawer?.b()
        activity!!.addTags()
    }

    private fun onDownloadClick(v: View) {
        drawer?.b()
        activity!!.downloadElevation()
    }

    private fun onOfflineMapClick(v: View) {
        drawer?.b()
        activity!!.getMapDownloader().show()
    }

    /**
     * Expects counts in the order CountsLoaderTask produces them: plans, markers, tasks, tags,
     * elevation downloads, map downloads, written to identifiers 10, 11, 14, 13, 12 and 15. A list
     * shorter than six throws IndexOutOfBoundsException and a non-Number element throws
     * ClassCastException. For example [4, 7, 2, 0, 1, 3] puts 2 on entry 14 and 0 on entry 13.
     */
    fun updateBadgeCounts(counts: List<*>) {
        // The sensor entry's label tracks the current setting: when the sensor is enabled it shows
        // the disable text, otherwise the enable text.
        drawer!!.I(99L, e_2(if (activity!!.isSensorEnabled()) StringRes.menu_disable_sensor else StringRes.menu_enable_sensor))
        drawer!!.F(10L, e_2(StringUtils.formatCount((counts[0] as Number).toInt())))
        drawer!!.F(11L, e_2(StringUtils.formatCount((counts[1] as Number).toInt())))
        drawer!!.F(14L, e_2(StringUtils.formatCount((counts[2] as Number).toInt())))
        drawer!!.F(13L, e_2(StringUtils.formatCount((counts[3] as Number).toInt())))
        drawer!!.F(12L, e_2(StringUtils.formatCount((counts[4] as Number).toInt())))
        drawer!!.F(15L, e_2(StringUtils.formatCount((counts[5] as Number).toInt())))
    }

    /**
     * Runs each time the drawer opens so entry 50 matches the login state; it asks
     * ParseUtils.isLoggedIn(true) rather than checking the username as buildDrawerItems does.
     */
    protected fun updateProfileItem() {
        if (ParseUtils.isLoggedIn(true)) {
            drawer!!.I(50L, e_2(StringRes.menu_profile))
        } else {
            drawer!!.I(50L, e_2(StringRes.action_login_or_register))
        }
    }

    /**
     * Calls s() and then adds a freshly built list, after which entries are adjusted by identifier
     * according to purchase state.
     */
    fun refreshDrawerItems() {
        drawer!!.s()
        drawer!!.a(*buildDrawerItems())
        // When ephemeris is not unlocked, the identifiers of the elevation download, offline map,
        // ephemeris, calendar, events and reminder entries are passed to t(); when it is unlocked,
        // entry 0 gets the upgraded label without the purchase-or-login condition that
        // buildDrawerItems applies.
        if (MainActivity.getEphemerisState() == PurchaseState.ephemerisUnlocked()) {
            drawer!!.I(0L, e_2(upgradedLabel(StringRes.text_feature_ephemeris)))
        } else {
            drawer!!.t(12L)
            drawer!!.t(15L)
            drawer!!.t(31L)
            drawer!!.t(32L)
            drawer!!.t(33L)
            drawer!!.t(113L)
        }
        // Entries 1 and 2 likewise take the upgraded label on the unlocked state alone, replacing
        // the login-dependent label set in buildDrawerItems.
        if (MainActivity.getModelState() == PurchaseState.modelUnlocked()) {
            drawer!!.I(1L, e_2(upgradedLabel(StringRes.text_feature_3d_model)))
        }
        if (MainActivity.getExplorerState() == PurchaseState.explorerUnlocked()) {
            drawer!!.I(2L, e_2(upgradedLabel(StringRes.text_feature_explorer)))
        }
        if (!MainActivity.isChinaEdition()) {
            drawer!!.t(111L)
        }
    }

    /**
     * Read by DrawerItemClickListener for entry 107, which opens the returned address with an
     * ACTION_VIEW intent.
     */
    internal fun getInstagramUrl(): String {
        return activity!!.getString(StringRes.url_instagram)
    }

    /**
     * False before initDrawer; afterwards the answer comes from p().
     */
    fun isDrawerOpen(): Boolean {
        return drawer != null && drawer!!.p()
    }

    fun closeDrawer() {
        if (drawer != null) {
            drawer!!.r()
        }
    }

    /**
     * In wizard mode the indicator on the object returned by c() is disabled, a navigation
     * listener routing to onBackPressed is installed and the action bar shows its up arrow. The
     * other branch undoes these in reverse order, clearing the listener before re-enabling the
     * indicator. Requires initDrawer first.
     */
    fun setupActionBarToggle(wizard: Boolean, actionBar: ActionBar?) {
        val currentDrawer = drawer!!
        if (wizard) {
            currentDrawer.c().setDrawerIndicatorEnabled(false)
            currentDrawer.A { v -> onNavigationBackClick(v) }
            actionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            actionBar?.setDisplayHomeAsUpEnabled(false)
            currentDrawer.A(null)
            currentDrawer.c().setDrawerIndicatorEnabled(true)
        }
    }

    /**
     * Order matters: the header exists before the drawer builder receives it, drawer is assigned
     * before refreshDrawerItems dereferences it, and listeners are attached to the finished drawer
     * last.
     */
    fun initDrawer() {
        val appVersion = AppStoreHelper.getAppVersion(activity!!)
        val header = k_2()
                .B(activity.getString(activity.getAppNameRes()))
                .A(DrawableRes.pro)
                .withIdentifier(100L) as k_2
        // A null app version becomes an empty string, so the header never receives null text.
        val profile = header.z(appVersion ?: "").C(ColorRes.grey_400)

        accountHeader = e3.b_2()
                .q(activity)
                .u(true)
                .s(DrawableRes.header2)
                .r(true)
                .t(false)
                .c(profile)
                .d()

        // The width comes from DrawerSizer; the items added here are rebuilt right away by
        // refreshDrawerItems so purchase-dependent adjustments apply from the first display.
        drawer = e3.d()
                .r(activity)
                .w(mToolbar)
                .q(true)
                .u(true)
                .t(DrawerSizer.getDrawerWidth(activity))
                .v(d3.a_2())
                .o(accountHeader!!)
                .a(*buildDrawerItems())
                .b()

        refreshDrawerItems()

        // h() yields the DrawerLayout; this listener keeps the activity informed of visibility and
        // refreshes profile text and badges on each opening.
        drawer!!.h().addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                activity!!.onDrawerHidden()
            }

            override fun onDrawerOpened(drawerView: View) {
                ToastHelper.dismiss()
                updateProfileItem()
                // A new CountsLoaderTask is started per opening; any exception thrown while
                // starting it is discarded, leaving the previous badge values in place.
                try {
                    CountsLoaderTask().execute()
                } catch (e: Exception) {
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Only an offset of exactly 0 reports the drawer as hidden; any other value, even
                // 0.01 on the first frame of a slide, reports it as showing, and onDrawerMoved
                // fires on every frame either way.
                if (slideOffset == 0f) {
                    activity!!.onDrawerHidden()
                } else {
                    activity!!.onDrawerShowing()
                }
                activity!!.onDrawerMoved()
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        // DrawerItemClickListener receives both the drawer and this controller so it can reach the
        // activity through the internal activity property.
        drawer!!.y(DrawerItemClickListener(drawer!!, this))
    }

    /**
     * Gathers badge counts off the main thread in doInBackground and delivers them in
     * onPostExecute, which runs on the main thread where the drawer is updated.
     */
    private inner class CountsLoaderTask : AsyncTask<Any, Void, List<Int>>() {

        override fun doInBackground(vararg params: Any): List<Int>? {
            // The add order is the contract with updateBadgeCounts, which reads by index;
            // reordering these lines puts counts on the wrong entries.
            val counts = ArrayList<Int>()
            counts.add(DataManager.getPlanCount())
            counts.add(DataManager.getMarkerCount())
            counts.add(DataManager.getTaskCount())
            counts.add(TagManager.getTagCount())
            // These two counts are read through MainActivity.getInstance() rather than through the
            // controller's activity.
            counts.add(MainActivity.getInstance().getElevationDownloadCount())
            counts.add(MainActivity.getInstance().getMapDownloadCount())
            return counts
        }

        override fun onPostExecute(counts: List<Int>) {
            updateBadgeCounts(counts)
            super.onPostExecute(counts)
        }
    }

    /**
     * The calendar check wins: when the calendar panel root is visible, entry 32 is passed to B()
     * and the events panel is not consulted; otherwise entry 33 is passed when the events panel is
     * active. A null activity does nothing.
     */
    fun updateSelectedItems() {
        if (activity != null) {
            if (activity.getCalendarPanel() != null && activity.getCalendarPanel()!!.isRootVisible()) {
                drawer!!.B(32L, false)
                return
            }
            if (activity.getEventsPanel() != null && activity.getEventsPanel()!!.isActive()) {
                drawer!!.B(33L, false)
            }
        }
    }

    companion object DrawerSizer {

        /**
         * Returns the smaller of the difference between the two o3.b_2 values and the
         * material_drawer_width dimension, plus 10 pixels; for example a difference of 1000 and a
         * dimension of 840 gives 850. context must be non-null for the resource lookup.
         */
        fun getDrawerWidth(context: Context?): Int {
            val maxWidth = o3.b_2.f(context) - o3.b_2.c(context)
            return Math.min(maxWidth, context!!.resources.getDimensionPixelSize(e3.i_2.material_drawer_width)) + 10
        }
    }

}
