/*
 * Reads and writes an MBTiles SQLite file, which has a tiles table keyed by zoom, column and row
 * holding image blobs and a name/value metadata table. Call openOrCreate first on a new file: it
 * makes the tiles table and the unique index that lets insertTile replace a tile at the same
 * coordinates. writeMetadata makes the metadata table and then closes the database, so it belongs
 * last. The count helpers build a COUNT query and pass it to queryInt.
 */
package app.location

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.time.Logger
import ephemeris.geo.TileCoords
import java.util.Locale

object MbTilesDao {
    /** Inserts a tile into the mbtiles database */
    fun insertTile(database: SQLiteDatabase?, column: Int, row: Int, zoom: Int, blob: ByteArray?): Boolean {
        // The unique index made in openOrCreate turns a second insert at the same zoom, column and
        // row into a replacement, so each coordinate holds at most one blob.
        val statement = database!!.compileStatement("INSERT or REPLACE INTO tiles (zoom_level,tile_column,tile_row,tile_data) VALUES(?,?,?,?)")
        try {
            statement.clearBindings()
            statement.bindLong(1, (zoom.toLong()))
            statement.bindLong(2, (column.toLong()))
            statement.bindLong(3, (row.toLong()))
            statement.bindBlob(4, blob)
            statement.executeInsert()
        } finally {
            statement.close()
        }
        return true
    }

    fun deleteTilesAtZoom(database: SQLiteDatabase?, zoom: Int): Boolean {
        // Removes every tile of one zoom level and leaves other levels and the metadata table as
        // they are.
        val deleteStatement = database!!.compileStatement("DELETE FROM tiles where zoom_level = ?;")
        deleteStatement.clearBindings()
        deleteStatement.bindLong(1, zoom.toLong())
        deleteStatement.executeUpdateDelete()
        deleteStatement.close()
        return true
    }

    /**
     * Runs a query whose first column is an integer and returns that value from the first row. It
     * returns 0 when no row comes back, and also 0 when the query throws, because the error is
     * only logged.
     */
    fun queryInt(database: SQLiteDatabase?, query: String?): Int {
        var cursor: Cursor? = null
        var value = 0
        try {
            cursor = database!!.rawQuery(query!!, arrayOf())
            when {
                cursor?.moveToNext() == true -> value = cursor.getInt(0)
                else -> return 0
            }
        } catch (e: Exception) {
            Logger.error("Error reading database", e.message!!)
        } finally {
            try {
                // The finally block also runs on the early return of 0, so the cursor is closed on
                // every path.
                cursor?.close()
            } catch (ignored: Exception) {
            }
        }
        return value
    }

    /** Counts tiles of a mbtiles database */
    fun countAllTiles(database: SQLiteDatabase?): Int {
        val query = String.format("SELECT COUNT(*) FROM tiles;")
        return queryInt(database, query)
    }

    fun countTilesAtZoom(database: SQLiteDatabase?, zoom: Int): Int {
        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale is, so
        // the SQL stays valid.
        val query = String.format(Locale.US, "SELECT COUNT(*) FROM tiles WHERE zoom_level = %d;", zoom)
        return queryInt(database, query)
    }

    fun countTilesInColumn(database: SQLiteDatabase?, column: Int, zoom: Int): Int {
        val query = String.format(Locale.US, "SELECT COUNT(*) FROM tiles WHERE zoom_level = %d AND tile_column = %d;", zoom, column)
        return queryInt(database, query)
    }

    fun countTileRow(database: SQLiteDatabase?, column: Int, row: Int, zoom: Int): Int {
        // In a file made by openOrCreate the unique index on (zoom_level, tile_column, tile_row)
        // keeps this count at 0 or 1, and MbTilesSource uses it to check whether a file holds a
        // tile.
        val query = String.format(Locale.US, "SELECT COUNT(*) FROM tiles WHERE zoom_level = %d AND tile_column = %d AND tile_row = %d;", zoom, column, row)
        return queryInt(database, query)
    }

    /** Inserts a metadata entry into the mbtiles database */
    fun insertMetadata(database: SQLiteDatabase?, key: String?, value: String?) {
        // The table from writeMetadata has no unique key, so OR REPLACE finds no conflict; rows
        // with the same name are deleted first so a repeated name does not add another row.
        database!!.delete("metadata", "name = ?", arrayOf(key))
        val statement = database.compileStatement("INSERT or REPLACE INTO metadata (name,value) VALUES(?,?)")
        statement.clearBindings()
        statement.bindString(1, key)
        statement.bindString(2, value)
        statement.executeInsert()
        statement.close()
    }

    /** Creates or opens an mbtiles database. */
    fun openOrCreate(database: SQLiteDatabase?, path: String?): SQLiteDatabase {
        // A handle that is already open and writable is returned as it is. Otherwise path is
        // opened, the file is created if needed, and the table and index are created. Example:
        // passing a read-only handle opens a second, writable connection from path.
        return database?.takeIf { it.isOpen && !it.isReadOnly } ?: run {
            val newDatabase = SQLiteDatabase.openDatabase(path!!, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY)
            val statement = newDatabase.compileStatement("CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob);")
            statement.use { it.execute() }
            val idx = newDatabase.compileStatement("CREATE UNIQUE INDEX IF NOT EXISTS tile_index on tiles (zoom_level, tile_column, tile_row);")
            idx.use { it.execute() }
            newDatabase
        }
    }

    fun readTile(database: SQLiteDatabase?, x: Int, y: Int, zoom: Int): ByteArray? {
        var cursor: Cursor? = null
        var bitmap: ByteArray? = null
        try {
            // Returns the blob of the matching row, or null when none matches or the query fails;
            // only the first row is read.
            val query = String.format(Locale.US, "SELECT tile_data FROM tiles WHERE zoom_level = %d AND tile_column = %d AND tile_row = %d;", zoom, x, y)
            cursor = database!!.rawQuery(query, arrayOf())
            if (cursor?.moveToFirst() == true) {
                bitmap = cursor.getBlob(0)
            }
        } catch (e: Exception) {
            Logger.error("Error reading database", e.message!!)
        } finally {
            try {
                cursor?.close()
            } catch (ignored: Exception) {
            }
        }
        return bitmap
    }

    fun writeMetadata(database: SQLiteDatabase?, name: String, bounds: TileCoords.TileBounds, minZoom: Int, maxZoom: Int) {
        val statement = database!!.compileStatement("CREATE TABLE IF NOT EXISTS metadata (name text, value text);")
        statement.use { it.execute() }
        try {
            insertMetadata(database, "name", name)
            insertMetadata(database, "format", "JPG")
            // Bounds are written west, south, east, north with six decimals.
            val boundsString = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", bounds.west, bounds.south, bounds.east, bounds.north)
            insertMetadata(database, "bounds", boundsString)
            // The center is the midpoint of each axis: for west -10, east 10, south 40 and north
            // 50 it is "0.000000,45.000000".
            val center = String.format(Locale.US, "%.6f,%.6f", (bounds.west + bounds.east) / 2, (bounds.south + bounds.north) / 2)
            insertMetadata(database, "center", center)
            insertMetadata(database, "minzoom", minZoom.toString() + "")
            insertMetadata(database, "maxzoom", maxZoom.toString() + "")
            insertMetadata(database, "type", "BASE_LAYER")
            insertMetadata(database, "description", name + ".mbtiles")
            insertMetadata(database, "version", "2")
        } catch (e: Exception) {
            Logger.error("Error writing metadata", e.message!!)
        } finally {
            // The database is closed even after a failure, so the handle passed in cannot be used
            // afterwards.
            database.close()
        }
    }
}
