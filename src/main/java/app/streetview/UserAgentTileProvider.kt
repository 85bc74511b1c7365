/*
 * Serves 256x256 map tiles by building a URL from the template and tile coordinates, then
 * downloading it through HttpClient. Templates containing "tianditu" are fetched with the Chrome
 * user agent string, and all others with the app's own. A null URL, an empty or null download, or
 * an IOException all yield NO_TILE.
 */
package app.streetview

import app.time.HttpClient
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.TileCoords
import java.io.IOException

class UserAgentTileProvider(private val rumCustomApplicationUrlTemplate: String?) : TileProvider {
    private val tileWidth = 256
    private val tileHeight = 256
    private val userAgent = PlanItApp.appContext.getString(StringRes.planit_user_agent)
    private val chromeUserAgent = PlanItApp.appContext.getString(StringRes.chrome_user_agent)

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // A null template throws here; a null URL from buildUrl returns NO_TILE without a
        // download.
        val url = TileCoords.buildUrl(rumCustomApplicationUrlTemplate!!, x, y, zoom) ?: return TileProvider.NO_TILE
        return try {
            val tileImage = HttpClient.download(url, if (rumCustomApplicationUrlTemplate.contains("tianditu")) chromeUserAgent else userAgent)
            if (tileImage == null || tileImage.size == 0) {
                TileProvider.NO_TILE
            } else {
                Tile(tileWidth, tileHeight, tileImage)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            TileProvider.NO_TILE
        }

    }
}
