package amap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import java.io.ByteArrayOutputStream

class OverzoomTileProvider(
    private val provider: TileProvider,
    private val maxNativeZoom: Int,
    private val minZoom: Int
) : TileProvider {
    override fun getTileWidth(): Int = 256
    override fun getTileHeight(): Int = 256

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile? {
        return try {
            // Zooms up to maxNativeZoom come straight from the source, and deeper zooms are built
            // from the tile one level up. Any exception on either path yields null.
            if (zoom <= maxNativeZoom) getSourceTile(tx, ty, zoom) else createOverzoomTile(tx, ty, zoom)
        } catch (e: Exception) {
            null
        }
    }

    private fun getSourceTile(tx: Int, ty: Int, zoom: Int): Tile? = provider.getTile(tx, ty, zoom)

    // Upscales the parent tile and crops the quarter that covers this tile.
    private fun createOverzoomTile(tx: Int, ty: Int, zoom: Int): Tile? {
        // The parent comes from getTile, so levels are climbed down to maxNativeZoom, and a zoom
        // at or below minZoom gets no tile.
        if (zoom <= minZoom) return null
        // The parent at zoom - 1 covers this tile's 2x2 block. For example, tile (5,3) uses parent
        // (2,1).
        val parent = getTile(tx / 2, ty / 2, zoom - 1) ?: return null
        val parentBitmap = BitmapFactory.decodeByteArray(parent.data, 0, parent.data.size) ?: return null
        val scaled = Bitmap.createScaledBitmap(parentBitmap, 512, 512, true)
        // tx % 2 and ty % 2 pick the quarter. Tile (5,3) crops at (256,256), which is the
        // bottom-right quarter of the 512x512 upscale.
        val cropped = Bitmap.createBitmap(scaled, (tx % 2) * 256, (ty % 2) * 256, 256, 256)
        val out = ByteArrayOutputStream()
        cropped.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return Tile(256, 256, out.toByteArray())
    }
}
