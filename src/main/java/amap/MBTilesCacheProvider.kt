/*
 * Puts an SQLite tile cache at mbtilesPath in front of another TileProvider. Each getTile opens
 * the database and looks the tile up by column and flipped row. On a miss it fetches from the
 * delegate with the original row, stores any non-empty result and closes the database again.
 * getTile is synchronized because all calls share the single db field.
 */
package amap

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.location.MbTilesDao
import app.location.MbTilesSource
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider

class MBTilesCacheProvider(
    private val delegate: TileProvider,
    private val mbtilesPath: String
) : TileProvider {
    /**
     * Set by openDatabase at the start of each getTile and reset to null by closeDatabase at its
     * end.
     */
    private var db: SQLiteDatabase? = null

    override fun getTileWidth(): Int = delegate.tileWidth
    override fun getTileHeight(): Int = delegate.tileHeight

    @Synchronized
    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile? {
        openDatabase()
        val tmsRow = MbTilesSource.flipRow(ty, zoom)
        var tile: Tile? = getCachedTile(tx, tmsRow, zoom)
        if (isEmptyTile(tile)) {
            // fetch from the wrapped provider and store the result in the cache
            tile = delegate.getTile(tx, ty, zoom)
            // An SQLiteException from the insert is swallowed, so the freshly fetched tile is
            // still returned, just uncached.
            try {
                if (!isEmptyTile(tile)) {
                    MbTilesDao.insertTile(db, tx, tmsRow, zoom, tile!!.data)
                }
            } catch (e: SQLiteException) {
            }
        }
        closeDatabase()
        return tile
    }

    private fun getCachedTile(tx: Int, ty: Int, zoom: Int): Tile {
        val data = queryTileBytes(tx, ty, zoom)
        return if (data != null) Tile(tileWidth, tileHeight, data) else TileProvider.NO_TILE
    }

    private fun queryTileBytes(tx: Int, ty: Int, zoom: Int): ByteArray? {
        return MbTilesDao.readTile(db, tx, ty, zoom)
    }

    private fun openDatabase() {
        db = MbTilesDao.openOrCreate(db, mbtilesPath)
    }

    /**
     * A tile counts as absent when it is NO_TILE, null, has zero width or height, or carries no
     * bytes; absent cached tiles trigger a delegate fetch, and absent fetched tiles are not
     * stored.
     */
    private fun isEmptyTile(tile: Tile?): Boolean {
        return tile == TileProvider.NO_TILE || tile == null ||
            tile.width == 0 || tile.height == 0 ||
            tile.data == null || tile.data.isEmpty()
    }

    /**
     * Does nothing when no database is open.
     */
    fun closeDatabase() {
        db?.let {
            if (it.isOpen) it.close()
            db = null
        }
    }
}
