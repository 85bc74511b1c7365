package app.location

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.search.SearchUrls
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.geocoding.GeocodingServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SearchTextTest {
    private val server = GeocodingServer(GeocodingServer.read(File("stubs/standin/geocoding/gazetteer.tsv")))

    @After
    fun stopServer() {
        System.clearProperty(SearchUrls.SERVER_PROPERTY)
        server.stop()
    }

    /** Types the text into the main screen's search field (the menu's Search item) and submits it. */
    private fun search(activity: MainActivity, text: String) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.menu_search, 0)
        (menu.findItem(R.id.menu_search).actionView as SearchView).setQuery(text, true)
        shadowOf(Looper.getMainLooper()).idle()
    }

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
        waitFor { Math.abs((MainActivity.map!!.getCenter()?.latitude ?: 0.0) - 64.1466) < 1e-3 }
        assertEquals(64.1466, MainActivity.map!!.getCenter()!!.latitude, 1e-3)
        // Text that reads as a latitude and longitude opens the dialog with them; Search as text
        // searches that same text (no place holds it, so the warning shows it).
        search(activity, "64.1 -21.9")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("64.1", dialog.findViewById<EditText>(R.id.latitude).text.toString())
        assertEquals("-21.9", dialog.findViewById<EditText>(R.id.longitude).text.toString())
        dialog.findViewById<EditText>(R.id.latitude).setText(" ")
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "64.1 -21.9" }
        assertEquals("64.1 -21.9", ShadowToast.getTextOfLatestToast())
    }
}
