/*
 * Serves 256-pixel tiles read from an MBTiles file, returning no tile when the lookup yields
 * nothing.
 */
package map.tencent

import app.location.MbTilesSource
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider
import java.io.File

class FileTileProvider(file: File) : MbTilesSource(file, 256, 256), TileProvider {

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        var tile = TileProvider.NO_TILE

        // The map's row index is converted with flipRow before the lookup, so the file's rows line
        // up with the map's.
        val newY = MbTilesSource.flipRow(y, zoom)

        var bytes: ByteArray? = this.getTileOrParent(x, newY, zoom)
        if (bytes != null) {
            tile = Tile(256, 256, bytes)
        }

        return tile
    }

}
