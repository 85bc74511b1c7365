/*
 * Downloads map tiles over HTTP from a URL template, returning no tile on a missing URL, an empty
 * body or an I/O error.
 */
package map.tencent

import app.time.HttpClient
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.TileCoords
import java.io.IOException

class HttpTileProvider(private val baseUrl: String?) : TileProvider {
    private val tileWidth = 256
    private val tileHeight = 256
    /**
     * Both user-agent strings are read from app resources when the provider is constructed, so the
     * application context must already be available.
     */
    private val planItUserAgent = PlanItApp.appContext.getString(StringRes.planit_user_agent)
    private val chromeUserAgent = PlanItApp.appContext.getString(StringRes.chrome_user_agent)

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // A null baseUrl throws here, outside the try block; a null built URL gives no tile
        // instead.
        val url = TileCoords.buildTileUrl(baseUrl!!, x, y, zoom)
                ?: return TileProvider.NO_TILE

        try {
            // Base URLs containing "tianditu" are fetched with the browser user agent; all others
            // use the app's own.
            val bytes = HttpClient.downloadBytes(url, if (baseUrl.contains("tianditu")) chromeUserAgent else planItUserAgent)
            if (bytes == null || bytes.isEmpty()) {
                return TileProvider.NO_TILE
            }
            return Tile(tileWidth, tileHeight, bytes)
        } catch (e: IOException) {
            // The failure is only logged, and control falls through to the final no-tile return.
            e.printStackTrace()
        }

        return TileProvider.NO_TILE
    }
}
