/*
 * Cuts tiles out of a list of image sources with LightPollution helpers. The tile's bounds select
 * an intersecting image, whose covered area is decoded to a tileSize bitmap and encoded as PNG.
 * getTile returns null rather than NO_TILE when no image intersects or decoding yields nothing.
 */
package amap

import app.location.LightPollution
import app.location.TileFileSource
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider

class ImageTileProvider(
    private val tileSize: Int,
    private val images: List<TileFileSource>
) : TileProvider {

    override fun getTileWidth(): Int = tileSize
    override fun getTileHeight(): Int = tileSize

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile? {
        val tileBounds = LightPollution.tileBounds(tx, ty, zoom)
        val tile = LightPollution.findTileIntersecting(images, tileBounds) ?: return null
        val bmp = LightPollution.decodeTile(tile, tileBounds, tileSize) ?: return null
        val bytes = LightPollution.toPngBytes(bmp)
        return Tile(tileSize, tileSize, bytes)
    }

}
