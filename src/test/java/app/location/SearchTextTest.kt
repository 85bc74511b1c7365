package app.location

import android.os.Looper
import app.search.SearchUrls
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertools.common.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    @Test
    fun aPlaceSearchedByNameMovesTheMapToIt() {
        System.setProperty(SearchUrls.SERVER_PROPERTY, "http://127.0.0.1:${server.start(0)}")
        val activity = EditionStart.start()
        activity.searchText("Paris")
        val deadline = System.currentTimeMillis() + 10_000
        while (Math.abs((MainActivity.map!!.getCenter()?.latitude ?: 0.0) - 48.8566) > 1e-3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(48.8566, MainActivity.map!!.getCenter()!!.latitude, 1e-3)
    }
}
