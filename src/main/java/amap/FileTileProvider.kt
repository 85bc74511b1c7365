/*
 * Serves 256-pixel tiles out of a local file through MbTilesSource. flipRow converts the requested
 * row to the row numbering used for lookup, getTileOrParent returns the stored bytes, and NO_TILE
 * is returned when it finds none.
 */
package amap

import app.location.MbTilesSource
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import java.io.File

/**
 * TileProvider serving tiles stored in a local file.
 */
class FileTileProvider(file: File) : MbTilesSource(file, 256, 256), TileProvider {

    override fun getTileWidth(): Int = 256
    override fun getTileHeight(): Int = 256

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile {
        var tile: Tile = TileProvider.NO_TILE
        val tmsRow = MbTilesSource.flipRow(ty, zoom)
        val bytes = getTileOrParent(tx, tmsRow, zoom)
        if (bytes != null) tile = Tile(256, 256, bytes)
        return tile
    }
}
