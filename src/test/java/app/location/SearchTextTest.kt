package app.location

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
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

    /** The main screen's Search item opens the latitude and longitude dialog. */
    private fun openSearch(): AlertDialog {
        val activity = EditionStart.start()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_search, 0)
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun aPlaceSearchedByNameMovesTheMapToIt() {
        System.setProperty(SearchUrls.SERVER_PROPERTY, "http://127.0.0.1:${server.start(0)}")
        val dialog = openSearch()
        // A name instead of coordinates is searched as a place.
        dialog.findViewById<EditText>(R.id.latitude).setText("Paris")
        dialog.findViewById<EditText>(R.id.longitude).setText("France")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (Math.abs((MainActivity.map!!.getCenter()?.latitude ?: 0.0) - 48.8566) > 1e-3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(48.8566, MainActivity.map!!.getCenter()!!.latitude, 1e-3)
    }

    @Test
    fun anEmptySearchTextCannotBeSearched() {
        val dialog = openSearch()
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog.findViewById<EditText>(R.id.latitude).setText(" ")
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }
}
