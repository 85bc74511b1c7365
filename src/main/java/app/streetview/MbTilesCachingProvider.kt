/*
 * Caches tiles from a wrapped provider in an MBTiles database. Each request opens the database and
 * looks the tile up under its TMS row. On a blank result it asks the wrapped provider, stores any
 * non-blank answer, then closes the database again. The database handle is shared mutable state,
 * so getTile is synchronized and brackets every call with open and close.
 */
package app.streetview

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import app.location.MbTilesDao
import app.location.MbTilesSource
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider

class MbTilesCachingProvider(private val mTileProvider: TileProvider, private val mMBTiles: String) :
    TileProvider {
    private var database: SQLiteDatabase? = null

    private fun loadTile(x: Int, y: Int, z: Int): Tile? {
        val bs = readTileBytes(x, y, z)
        return if (bs != null) Tile(256, 256, bs) else TileProvider.NO_TILE
    }

    /**
     * NO_TILE, null, zero width or height, and null or empty data all count as blank, so a cache
     * miss and an empty upstream tile are handled alike.
     */
    private fun isBlank(tile: Tile?): Boolean {
        if (tile != TileProvider.NO_TILE && tile != null && tile!!.width != 0 && tile!!.height != 0) {
            val tileData = tile!!.data
            if (tileData != null) {
                if (tileData.size != 0) {
                    return false
                }
            }
        }
        return true
    }

    private fun openDatabase() {
        database = MbTilesDao.openOrCreate(database, mMBTiles)
    }

    private fun readTileBytes(x: Int, y: Int, z: Int): ByteArray? {
        return MbTilesDao.readTile(database, x, y, z)
    }

    fun close() {
        if (database != null) {
            if (database!!.isOpen) {
                database!!.close()
            }
            database = null
        }
    }

    @Synchronized
    override fun getTile(x: Int, y: Int, z: Int): Tile? {
        openDatabase()
        // Cached rows are keyed by the flipped TMS row for both lookup and insert, while the
        // wrapped provider still receives the original XYZ y.
        val tmsY = MbTilesSource.flipRow(y, z)
        var tile = loadTile(x, tmsY, z)
        if (isBlank(tile)) {
            tile = mTileProvider.getTile(x, y, z)
            // A failed insert is swallowed, so the freshly fetched tile is still returned.
            try {
                if (!isBlank(tile)) {
                    MbTilesDao.insertTile(database, x, tmsY, z, tile!!.data)
                }
            } catch (ignored: SQLiteException) {
            }
        }
        close()
        return tile
    }
}
