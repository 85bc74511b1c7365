package app.location

import android.database.sqlite.SQLiteDatabase

/** An .mbtiles file opened for writing (created when missing), given its path. */
class MbtilesFile(database: SQLiteDatabase?, path: String) {
    private val database: SQLiteDatabase = MbTilesDao.openOrCreate(database, path)

    fun deleteZoom(zoom: Int): Boolean = MbTilesDao.deleteTilesAtZoom(database, zoom)

    fun close() {
        if (database.isOpen) database.close()
    }
}
