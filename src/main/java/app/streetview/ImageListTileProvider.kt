/*
 * Serves map tiles from a list of image files. It computes the requested tile's bounds, picks a
 * file intersecting them, and decodes that area into a PNG tile of the configured size.
 */
package app.streetview

import app.location.LightPollution
import app.location.TileFileSource
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider

class ImageListTileProvider(
    private val tileSize: Int,
    private val images: List<TileFileSource>,
) : TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val latLng = LightPollution.tileBounds(x, y, zoom)
        val file = LightPollution.findTileIntersecting(images, latLng)
        var staticTile: Tile? = null
        if (file != null) {
            val bitmap = LightPollution.decodeTile(file, latLng, tileSize)
            if (bitmap != null) {
                staticTile = Tile(tileSize, tileSize, LightPollution.toPngBytes(bitmap))
            }
        }
        // Null rather than NO_TILE comes back both when no file intersects the bounds and when
        // decoding yields no bitmap.
        return staticTile
    }
}
