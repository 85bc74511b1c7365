/*
 * Wraps another tile provider with an MBTiles cache on disk. Each request opens the database,
 * looks for a cached tile under the flipped row, and on a miss asks the wrapped provider and
 * stores any non-empty result. The database is closed before every return. Calls are synchronized
 * because they all share one database field that each call opens and closes.
 */
package map.tencent

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.location.MbTilesDao
import app.location.MbTilesSource
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider

class MBTilesTileProvider(private val mTileProvider: TileProvider, private val mMBTiles: String) : TileProvider {
    private var db: SQLiteDatabase? = null

    private fun getCachedTile(x: Int, y: Int, zoom: Int): Tile = getTileImageInBytes(x, y, zoom)?.let { Tile(256, 256, it) } ?: TileProvider.NO_TILE

    /**
     * A null tile, NO_TILE, a zero width or height, or null or empty data all count as empty, so
     * none of them gets cached.
     */
    private fun isEmptyTile(tile: Tile?): Boolean = tile == TileProvider.NO_TILE || tile?.mWidth == 0 || tile?.mHeight == 0 || tile?.mData?.isEmpty() != false

    private fun openDatabase() {
        db = MbTilesDao.openOrCreate(db, mMBTiles)
    }

    private fun getTileImageInBytes(x: Int, y: Int, zoom: Int): ByteArray? =
            MbTilesDao.readTile(db, x, y, zoom)

    fun closeDatabase() {
        db?.let {
            if (it.isOpen) {
                it.close()
            }
            db = null
        }
    }

    @Synchronized
    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        openDatabase()

        val newY = MbTilesSource.flipRow(y, zoom)
        var tile = getCachedTile(x, newY, zoom)

        if (isEmptyTile(tile)) {
            // The wrapped provider gets the original y, but the tile is stored under the flipped
            // row, matching how the cache is read.
            tile = mTileProvider.getTile(x, y, zoom)
            try {
                if (!isEmptyTile(tile)) {
                    MbTilesDao.insertTile(db, x, newY, zoom, tile.data)
                }
            } catch (ignored: SQLiteException) { }
        }

        closeDatabase()

        return tile
    }
}
