/*
 * Extends a tile provider past its native zoom by upscaling ancestor tiles. At or below
 * nativeZoom, tiles come straight from the wrapped provider. Above it, each tile is cut from its
 * parent enlarged to 512 pixels. Climbing stops at minZoom, and any exception during fetching or
 * scaling yields null.
 */
package app.streetview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

class ScaledTileProvider(
    private val tileProvider: TileProvider,
    private val nativeZoom: Int,
    private val minZoom: Int
) : TileProvider {
    private fun scaleParentTile(x: Int, y: Int, z: Int): Tile? {
        // At or below minZoom there is no parent to fall back on, so no tile is produced.
        if (z <= minZoom) {
            return null
        }
        // The parent covers a 2x2 block, so x/2 and y/2 select it; it comes from getTile, so
        // levels are climbed down to nativeZoom.
        val parentTile = getTile(x / 2, y / 2, z - 1) ?: return null
        val parentBitmap =
            BitmapFactory.decodeByteArray(parentTile.data, 0, parentTile.data!!.size)
        val scaledBitmap = Bitmap.createScaledBitmap(parentBitmap, 512, 512, true)
        // x % 2 and y % 2 choose the quadrant: for x=5, y=2 the offsets are 256 and 0, giving the
        // top-right quarter.
        val croppedBitmap =
            Bitmap.createBitmap(scaledBitmap, x % 2 * 256, y % 2 * 256, 256, 256)
        val baos = ByteArrayOutputStream()
        croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return Tile(256, 256, baos.toByteArray())
    }

    private fun fetchTile(x: Int, y: Int, z: Int): Tile? {
        return tileProvider.getTile(x, y, z)
    }

    override fun getTile(x: Int, y: Int, z: Int): Tile? {
        var result: Tile? = null
        try {
            result = if (z <= nativeZoom) fetchTile(x, y, z) else scaleParentTile(x, y, z)
        } catch (e: Exception) {
            result = null
        }
        return result
    }
}
