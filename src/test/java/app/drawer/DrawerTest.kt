/*
 * Drives the main screen's drawer under Robolectric. Each test starts the app through
 * EditionStart, opens the drawer without animation and acts on its rows, then checks the activity,
 * dialog, panel or badge text that results. Badges are found by walking the drawer's view tree for
 * a row carrying a given name. The tall screen qualifier lets every row be laid out, so the search
 * can reach any row.
 */
package app.drawer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.dorvodor.photographertools.common.PrefActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertoolsall.MainActivity
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.Plan
import data.DataManager
import e3.c_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import settings.AppSettings
import tools.ToolType

/** J2: the main screen's drawer opens, its rows reach their targets and its badges count. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class DrawerTest {
    private fun start(): MainActivity {
        // The badge counts load on each opening; here on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        return EditionStart.start()
    }

    private fun open(drawer: c_2) {
        // Opening without animation and then idling leaves the drawer fully open with its rows
        // bound before any check.
        drawer.h().openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The badge of the row named [name] (the screen is tall enough for every row to show). */
    private fun badge(root: View, name: String): String? {
        // A row is a LinearLayout whose child 1 holds the name and child 2 the badge; on a match
        // the badge text is returned, possibly empty.
        if (root is LinearLayout && (root.getChildAt(1) as? TextView)?.text?.toString() == name) return (root.getChildAt(2) as TextView).text.toString()
        // Depth-first over all children: the first matching row's badge wins, and null means no
        // row of that name is laid out.
        if (root is ViewGroup) for (i in 0 until root.childCount) badge(root.getChildAt(i), name)?.let { return it }
        return null
    }

    @Test
    fun theDrawerOpensAndItsRowsReachTheirTargets() {
        val main = start()
        val controller = main.drawerController!!
        val drawer = controller.drawer!!
        open(drawer)
        assertTrue(controller.isDrawerOpen())

        // An activity: the settings, from their root.
        drawer.B(101L, true)
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(PrefActivity::class.java.name, settings.intent.component!!.className)
        // The settings open at category 0; a missing extra would read as -1 and fail.
        assertEquals(0, settings.intent.getIntExtra("Category", -1))
        assertEquals(1003, settings.requestCode)

        // A dialog: the tools list; the chosen tool becomes the main screen's.
        drawer.B(35L, true)
        // The tool's id is used as its position in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ToolType.Panorama.id())
        assertEquals(ToolType.Panorama.id(), AppSettings.toolMode)

        // A panel, whose row shows once ephemeris is bought: the events to come.
        DrawerItemClickListener(drawer, controller).a(drawer.h(), 0, h3.j_2().withIdentifier(33L))
        assertTrue(main.getEventsPanel()!!.isActive())
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // The events list is the last child added to the content view, so it is taken from the
        // end.
        val events = content.getChildAt(content.childCount - 1) as ListView
        assertTrue(events.adapter.count > 0)
        // A tap on an event moves the clock to it and closes the panel.
        shadowOf(events).performItemClick(0)
        assertFalse(main.getEventsPanel()!!.isActive())
    }

    @Test
    fun theBadgesCountThePlansAndMarkers() {
        val main = start()
        DataManager.savePlan(Plan().apply { name = "Pier" })
        DataManager.save(Marker().setLocation(51.5, -0.1).setName("Tower"))
        val drawer = main.drawerController!!.drawer!!
        open(drawer)
        // A positive count ensures the badge below is compared against a real number.
        assertTrue(DataManager.getPlanCount() > 0)
        // The badge shows the count as StringUtils.formatCount formats it, so the expected text is
        // built the same way.
        assertEquals(StringUtils.formatCount(DataManager.getPlanCount()), badge(drawer.h(), main.getString(R.string.menu_plans)))
        assertEquals(StringUtils.formatCount(DataManager.getMarkerCount()), badge(drawer.h(), main.getString(R.string.menu_markers)))
    }

    @Test
    fun aPaidAlipayAnswerShowsTheUnlockedRowsAtOnce() {
        // Clearing any ephemeris purchase first means the ephemeris row is absent at the start.
        purchase.PreferenceStore.clearPurchase(org.robolectric.RuntimeEnvironment.getApplication(), "ephemeris")
        val main = start()
        val network = main.getSystemService(android.net.ConnectivityManager::class.java)
        // The shadow network gains the internet capability, so the app finds the active network
        // online.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val drawer = main.drawerController!!.drawer!!
        val unlocked = text.StringFormatter.format(main.getString(R.string.menu_upgraded), main.getString(R.string.text_feature_ephemeris))
        open(drawer)
        // null here means no row named for ephemeris is laid out yet.
        assertEquals(null, badge(drawer.h(), main.getString(R.string.menu_ephemeris)))
        // the Upgrade (Ephemeris) row's dialog pays through Alipay, which answers paid
        drawer.B(0L, true)
        // The upgrade dialog's positive button starts the payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The test's Alipay stub is answered with the given result code, and the text it returns
        // must mention ephemeris.
        assertTrue(com.alipay.sdk.app.PayTask.answer("9000", 5000)!!.contains("ephemeris"))
        // The purchase is recorded asynchronously; polling up to 100 times at 20 ms (about two
        // seconds) waits until the preference store reports ephemeris as bought.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (purchase.PreferenceStore.isPurchased("ephemeris")) break
            Thread.sleep(20)
        }
        // Opening the drawer again rebuilds its rows, so the unlocked row and the ephemeris row
        // can now be found.
        open(drawer)
        assertTrue(badge(drawer.h(), unlocked) != null && badge(drawer.h(), main.getString(R.string.menu_ephemeris)) != null)
        // The purchase is cleared at the end so that later tests start locked.
        purchase.PreferenceStore.clearPurchase(main, "ephemeris")
    }
}
