/*
 * Renders aurora forecast tiles on demand. When the AuroraRepository singleton holds a forecast
 * map, TileCoords.toBounds turns the tile address into bounds. AuroraPanel.drawKpCell then paints
 * each whole grid cell overlapping those bounds onto a new 256-pixel ARGB bitmap, which is
 * returned as PNG bytes. Without a forecast map, NO_TILE is returned.
 */
package amap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.ephemeris.AuroraPanel
import aurora.AuroraRepository
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import ephemeris.geo.TileCoords
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

class CanvasTileProvider : TileProvider {
    private val tileSize = 256

    override fun getTileWidth(): Int = tileSize
    override fun getTileHeight(): Int = tileSize

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile {
        if (AuroraRepository.getInstance().forecastMap == null) return TileProvider.NO_TILE
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bounds = TileCoords.toBounds(tx, ty, zoom)
        val paint = Paint()
        val full = 128
        // draw every grid cell overlapping the tile
        var x = floor(bounds.minX()).toInt()
        // Floor on the minimum and ceil on the maximum take in partly covered cells: bounds from
        // 10.3 to 12.1 give x = 10 and 11.
        val maxX = ceil(bounds.maxX()).toInt()
        while (x < maxX) {
            var y = floor(bounds.minY()).toInt()
            val maxY = ceil(bounds.maxY()).toInt()
            while (y < maxY) {
                AuroraPanel.drawKpCell(bounds, x, y, tileSize, paint, full, canvas)
                y++
            }
            x++
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality value 80 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
        return Tile(tileSize, tileSize, out.toByteArray())
    }
}
