/*
 * Downloads 256-pixel tiles: TileCoords.buildUrl fills urlTemplate with the tile address,
 * HttpClient.download fetches it, and Tile.obtain wraps the bytes. A URL that cannot be built, a
 * null or empty response, or an IOException all give NO_TILE.
 */
package amap

import app.time.HttpClient
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.R
import ephemeris.geo.TileCoords
import java.io.IOException

class NetworkTileProvider(
    private val urlTemplate: String?
) : TileProvider {
    override fun getTileWidth(): Int = 256
    override fun getTileHeight(): Int = 256

    /**
     * Both user-agent strings are read from app resources once, when the provider is constructed.
     */
    private val planitUserAgent = PlanItApp.appContext.getString(R.string.planit_user_agent)
    private val chromeUserAgent = PlanItApp.appContext.getString(R.string.chrome_user_agent)

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile {
        // urlTemplate must be non-null by the time tiles are requested; the !! throws otherwise.
        val url = TileCoords.buildUrl(urlTemplate!!, tx, ty, zoom) ?: return TileProvider.NO_TILE
        return try {
            // Templates containing "tianditu" are requested with the browser user agent, all
            // others with the app's own.
            val userAgent = if (urlTemplate.contains("tianditu")) chromeUserAgent else planitUserAgent
            val data = HttpClient.download(url, userAgent)
            if (data == null || data.isEmpty()) return TileProvider.NO_TILE
            Tile.obtain(tileWidth, tileHeight, data)
        } catch (e: IOException) {
            e.printStackTrace()
            TileProvider.NO_TILE
        }
    }

}
