/*
 * Drives the toolbar's search field against a local geocoding server. The server starts on a free
 * port and is named through SearchUrls.SERVER_PROPERTY. Replies arrive over HTTP, so each check
 * polls with waitFor before asserting. A place name moves the map or becomes the location and
 * refreshes the page's sunrise. Text read as a latitude and longitude opens a coordinates dialog
 * instead. stopServer clears the property and stops the server after each test.
 */
package app.location

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.search.SearchUrls
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.geocoding.GeocodingServer
import time.TimeUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTextTest {
    /**
     * The server answers from the place rows in the TSV file.
     */
    private val server = GeocodingServer(GeocodingServer.read(File("stubs/standin/geocoding/gazetteer.tsv")))

    @After
    fun stopServer() {
        System.clearProperty(SearchUrls.SERVER_PROPERTY)
        server.stop()
    }

    /** Types the text into the main screen's search field (the menu's Search item) and submits it. */
    private fun search(activity: MainActivity, text: String) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Running the menu item expands the search, which gives it an action view. setQuery with
        // submit true then sends the text as if typed and confirmed.
        menu.performIdentifierAction(R.id.menu_search, 0)
        (menu.findItem(R.id.menu_search).actionView as SearchView).setQuery(text, true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 10 s, sleeping 10 ms and idling the looper each time. At the deadline it
     * returns quietly, and the assert that follows reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theSearchFieldFindsAPlaceAndOpensCoordinatesInTheDialog() {
        System.setProperty(SearchUrls.SERVER_PROPERTY, "http://127.0.0.1:${server.start(0)}")
        val activity = EditionStart.start()
        search(activity, "Reykjavik")
        // The map may have no centre yet, and ?: 0.0 keeps the poll from throwing while it waits.
        waitFor { Math.abs((MainActivity.map!!.getCenter()?.latitude ?: 0.0) - 64.1466) < 1e-3 }
        assertEquals(64.1466, MainActivity.map!!.getCenter()!!.latitude, 1e-3)
        // Text that reads as a latitude and longitude opens the dialog with them; Search as text
        // searches that same text (no place holds it, so the warning shows it).
        search(activity, "64.1 -21.9")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("64.1", dialog.findViewById<EditText>(R.id.latitude).text.toString())
        assertEquals("-21.9", dialog.findViewById<EditText>(R.id.longitude).text.toString())
        // A blank latitude disables the dialog's positive button.
        dialog.findViewById<EditText>(R.id.latitude).setText(" ")
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "64.1 -21.9" }
        assertEquals("64.1 -21.9", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSearchedPlaceBecomesTheLocationAndThePagesShowItsTimes() {
        System.setProperty(SearchUrls.SERVER_PROPERTY, "http://127.0.0.1:${server.start(0)}")
        val time = 1719835200000L // 1 July 2024, 12:00 UTC, the clock fixed
        TimeUtils.setTime(time, true)
        val activity = EditionStart.start()
        val panel = activity.getEphemerisPanel()!!
        panel.show()
        shadowOf(Looper.getMainLooper()).idle()
        // The lambda reads the view each time it is called, so it sees the page's later text.
        val sunrise = { panel.rootView!!.findViewById<TextView>(IdRes.sunrise_time).text.toString() }
        val before = sunrise()
        search(activity, "Cape Town")
        // The wait needs both conditions: the location alone can change before the page has
        // redrawn its sunrise.
        waitFor { Math.abs(LocationTracker.currentLocation.latitude + 33.9249) < 1e-3 && sunrise() != before }
        assertEquals(18.4241, LocationTracker.currentLocation.longitude, 1e-3)
        val capeTown = sunrise()
        assertNotEquals(before, capeTown)
        // The coordinates dialog's Search: London becomes the location, and the page shows its sunrise.
        search(activity, "51.5074 -0.1278")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { Math.abs(LocationTracker.currentLocation.latitude - 51.5074) < 1e-3 && sunrise() != capeTown }
        assertEquals(-0.1278, LocationTracker.currentLocation.longitude, 1e-3)
        assertNotEquals(capeTown, sunrise())
        // Neither search changes the fixed clock.
        assertEquals(time, TimeUtils.currentTime())
    }
}
