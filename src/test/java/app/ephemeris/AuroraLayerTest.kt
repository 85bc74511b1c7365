package app.ephemeris

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.ViewGroup
import aurora.AuroraConfig
import aurora.AuroraRepository
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import com.sun.net.httpserver.HttpServer
import mapstub.StubMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import time.TimeUtils
import java.net.InetSocketAddress

/** J3/J18: the aurora page puts the OVATION forecast on the (default Tencent) map as tiles, and takes it off when left. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuroraLayerTest {
    @Test
    fun theAuroraPageShowsTheForecastTilesOnTheMap() {
        val server = ovationServer("2024-05-11T03:08:00Z", "2024-05-11T03:45:00Z")
        try {
            AuroraConfig.standInBase = "http://localhost:${server.address.port}"
            AuroraRepository.getInstance().refreshing = false
            TimeUtils.setTime(System.currentTimeMillis(), true)
            val activity = EditionStart.start()
            val panel = activity.getEphemerisPanel()
            panel.show()
            val deadline = System.currentTimeMillis() + 10_000
            while (AuroraRepository.getInstance().refreshing && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val view = activity.findViewById<ViewGroup>(R.id.map).getChildAt(0) as StubMapView

            panel.showPage(CloudFilter.Aurora.id)
            val layer = view.items.filterIsInstance<StubMapView.Tiles>().single { it.zIndex == 100f }
            // The tile holding 65 N 10 W at zoom 1 is drawn with the forecast's cell in colour.
            val bytes = layer.source.tile(0, 0, 1)
            val tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val pixels = IntArray(tile.width * tile.height)
            tile.getPixels(pixels, 0, tile.width, 0, 0, tile.width, tile.height)
            assertTrue(pixels.any { it ushr 24 != 0 })

            panel.showPage(CloudFilter.Position.id)
            assertEquals(0, view.items.count { it is StubMapView.Tiles && it.zIndex == 100f })
        } finally {
            server.stop(0)
        }
    }
}

/**
 * A started OVATION service on a free localhost port: the latest forecast (observed and made for the
 * given times, 30% at 65 N 10 W) and a small image for every .jpg; nothing else.
 */
internal fun ovationServer(observation: String, forecast: String): HttpServer {
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/") { exchange ->
        val body = when {
            exchange.requestURI.path == "/json/ovation_aurora_latest.json" -> ("{\"Observation Time\": \"$observation\", " +
                "\"Forecast Time\": \"$forecast\", \"coordinates\": [[350, 65, 30]]}").toByteArray()
            exchange.requestURI.path.endsWith(".jpg") -> byteArrayOf(1, 2, 3)
            else -> null
        }
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    server.start()
    return server
}
