/*
 * Builds map tiles by painting a grid of aurora forecast cells onto a blank 256-pixel bitmap and
 * returning it PNG-encoded. Until the aurora repository holds a forecast map, it returns no tile,
 * so the map layer stays empty.
 */
package map.tencent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.ephemeris.AuroraPanel
import aurora.AuroraRepository
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider
import ephemeris.geo.TileCoords
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

class DrawnTileProvider : TileProvider {
    private val tileSize = 256

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // The forecast is checked on every request, so tiles start drawing once the repository
        // fills, without recreating the provider.
        if (AuroraRepository.getInstance().forecastMap == null) {
            return TileProvider.NO_TILE
        }
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val tileBounds = TileCoords.tileBounds(x, y, zoom)
        val startX = tileBounds.minX
        val endX = tileBounds.maxX
        val startY = tileBounds.minY
        val endY = tileBounds.maxY

        val paint = Paint()
        // Whole cells are covered from floor(min) up to but not including ceil(max); for minX 10.3
        // and maxX 12.7 that visits cells 10, 11 and 12, including the partly covered edge cells.
        for (iX in floor(startX).toInt() until ceil(endX).toInt()) {
            for (iY in floor(startY).toInt() until ceil(endY).toInt()) {
                AuroraPanel.drawKpCell(tileBounds, iX, iY, tileSize, paint, 128, canvas)
            }
        }

        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos)
        return Tile(tileSize, tileSize, bos.toByteArray())
    }
}
