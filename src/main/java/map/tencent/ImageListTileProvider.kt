package map.tencent

import app.location.LightPollution
import app.location.TileFileSource
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider

/**
 * Tencent [TileProvider] that renders tiles from a list of [TileFileSource] images.
 *
 * Returns null when no source covers the requested tile or no bitmap can be produced.
 */
class ImageListTileProvider(private val tileSize: Int, private val images: List<TileFileSource>) : TileProvider {

    /**
     * Null if no image source intersects the tile bounds, or if no bitmap can be decoded for it.
     */
    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val tileBounds = LightPollution.tileBounds(x, y, zoom)
        val match = LightPollution.findTileIntersecting(images, tileBounds) ?: return null
        val bitmap = LightPollution.decodeTile(match, tileBounds, tileSize) ?: return null
        // The decoded bitmap is re-encoded as PNG bytes for the Tile.
        val data = LightPollution.toPngBytes(bitmap)
        return Tile(tileSize, tileSize, data)
    }
}
