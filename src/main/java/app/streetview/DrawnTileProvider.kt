package app.streetview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import app.ephemeris.AuroraPanel
import aurora.AuroraRepository
import ephemeris.geo.TileCoords
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.floor

/**
 * A [TileProvider] that draws map tiles on the fly from the current
 * forecast map of [AuroraRepository], returning [TileProvider.NO_TILE]
 * while none is loaded. Each tile is drawn cell by cell with
 * [AuroraPanel.drawKpCell] and returned as PNG bytes.
 */
class DrawnTileProvider : TileProvider {

    private val tileSize = 256

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        // NO_TILE tells Maps there is no tile here, so nothing is drawn until a forecast map
        // exists.
        if (AuroraRepository.getInstance().forecastMap == null) return TileProvider.NO_TILE

        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bounds = TileCoords.boundsOf(x, y, zoom)
        val paint = Paint()

        // Floor and ceil include cells only partly inside the tile, e.g. minX 3.4 and maxX 5.2
        // draw cells 3, 4 and 5.
        val iMin = floor(bounds.minX).toInt()
        val iMax = ceil(bounds.maxX).toInt()
        val jMin = floor(bounds.minY).toInt()
        val jMax = ceil(bounds.maxY).toInt()

        for (iF in iMin until iMax) {
            for (jF in jMin until jMax) {
                AuroraPanel.drawKpCell(bounds, iF, jF, tileSize, paint, 255, canvas)
            }
        }

        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
        return Tile(tileSize, tileSize, out.toByteArray())
    }
}
