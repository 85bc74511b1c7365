package app.streetview

import app.location.MbTilesSource
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.File

/**
 * A [TileProvider] implementation that reads map tiles from an MBTiles file. The requested
 * XYZ y coordinate is flipped to the TMS row before lookup.
 */
class MbTilesFileProvider(file: File) : MbTilesSource(file, 256, 256), TileProvider {
  /** Returns a [Tile] object for a given x, y, and zoom level. */
  override fun getTile(x: Int, y: Int, z: Int): Tile? {
    val noTile: Tile? = TileProvider.NO_TILE
    val tmsY = MbTilesSource.flipRow(y, z)
    // Missing bytes give NO_TILE, so Maps draws nothing here instead of retrying.
    val tileBytes = getTileOrParent(x, tmsY, z)
    return if (tileBytes != null) Tile(256, 256, tileBytes) else noTile
  }
}
