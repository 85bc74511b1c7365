/*
 * Serves tiles beyond a source's native zoom by enlarging its tiles. Up to nativeZoom, requests go
 * straight to the wrapped provider. Above it, the parent tile is fetched through getTile, scaled
 * up to 512 pixels, and one 256-pixel quadrant is cut out. Each level above nativeZoom repeats
 * this.
 */
package map.tencent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider
import java.io.ByteArrayOutputStream

class ZoomFallbackTileProvider(private val tileProvider: TileProvider, private val nativeZoom: Int, private val minZoom: Int) : TileProvider {

    private fun createUpscaledTile(x: Int, y: Int, zoom: Int): Tile? {
        // No fallback at or below minZoom. The parent comes from getTile, so levels are climbed
        // until native zoom is reached.
        if (zoom <= minZoom) {
            return null
        }

        val parentTile = getTile(x / 2, y / 2, zoom - 1) ?: return null

        val parentImage = BitmapFactory.decodeByteArray(parentTile.data, 0, parentTile.data.size)
        // Doubling the parent to 512 pixels makes each child tile exactly one 256-pixel quadrant.
        val upScaled = Bitmap.createScaledBitmap(parentImage, 512, 512, true)
        // The child's parity picks the quadrant: x=5, y=2 has parent (2,1), and the crop starts at
        // (256, 0), the top-right quarter.
        val cropped = Bitmap.createBitmap(upScaled, x % 2 * 256, y % 2 * 256, 256, 256)
        val bos = ByteArrayOutputStream()
        cropped.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val bytes = bos.toByteArray()

        return Tile(256, 256, bytes)
    }

    private fun getParentTileImageInBytes(x: Int, y: Int, zoom: Int): Tile? = tileProvider.getTile(x, y, zoom)

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        return try {
            if (zoom <= nativeZoom) {
                getParentTileImageInBytes(x, y, zoom)
            } else {
                createUpscaledTile(x, y, zoom)
            }
        } catch (e: Exception) {
            null
        }
    }
}
