/*
 * Serves tile images from MBTiles files and falls back to cropped parent tiles when a tile is
 * missing. Reads go through getDatabase, which keeps one connection per file path in a shared map
 * and reopens closed ones. When the current file lacks a tile, findAlternateFile can point the
 * mutable file at a sibling part file in the same folder that covers it. getTileOrParent climbs
 * zoom levels until it finds a tile, then crops one quadrant per level on the way back down.
 */
package app.location

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.time.Logger
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.TileCoords
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.HashMap

abstract class MbTilesSource(source: File?, val minZoom: Int, val maxZoom: Int) {
    /**
     * Holds connections keyed by file path; entries stay in the map after closeDatabase and are
     * reopened on the next use.
     */
    private val databases = Collections.synchronizedMap(HashMap<String, SQLiteDatabase?>())
    var file: File? = requireNotNull(source) { "source cannot be null" }

    /** Cuts the quadrant of a parent tile that covers the child tile at x/y. */
    private fun cropQuadrant(data: ByteArray?, x: Int, y: Int): ByteArray? {
        // A missing parent passes null through, so a failed climb stays null.
        data ?: return data
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val left = if (x % 2 == 0) 0 else bitmap.width / 2
        // Example: child x=5, y=6 lies under parent (2, 3). Odd x takes the right half, and even y
        // takes the lower half of the image, matching rows counted from the bottom.
        val top = if (y % 2 == 0) bitmap.height / 2 else 0
        val cropped = Bitmap.createBitmap(bitmap, left, top, bitmap.width / 2, bitmap.height / 2)
        val stream = ByteArrayOutputStream()
        cropped.compress(Bitmap.CompressFormat.PNG, 100, stream)
        cropped.recycle()
        return stream.toByteArray()
    }

    private fun fileCoversTile(name: String, x: Int, y: Int, zoom: Int): Boolean {
        val dbCoord = TileCoords.parse(name) ?: return false
        val dbBounds = TileCoords.tileBounds(dbCoord[0], dbCoord[1], dbCoord[2])
        // The requested row is flipped with flipRow before its bounds are computed, while the
        // numbers parsed from the file name are passed as they are.
        val tileBounds = TileCoords.tileBounds(x, TileMath.flipRow(y, zoom), zoom)
        return dbBounds.south <= tileBounds.south
                && dbBounds.north >= tileBounds.north
                && dbBounds.west <= tileBounds.west
                && dbBounds.east >= tileBounds.east
    }

    @Synchronized
    private fun getDatabase(): SQLiteDatabase? {
        val key = file!!.path
        var database = databases[key]
        // A known path whose connection was closed by closeDatabase or closeAll is opened again.
        if (database == null || !database.isOpen) {
            database = SQLiteDatabase.openDatabase(key, null, 1)
            databases[key] = database
        }
        return database
    }

    private fun readTile(x: Int, y: Int, zoom: Int): ByteArray? {
        var tile = MbTilesDao.readTile(getDatabase(), x, y, zoom)
        if (tile == null && findAlternateFile(x, y, zoom)) {
            // The retry reads from the file that findAlternateFile has just switched to, which
            // counted a tile at these coordinates.
            tile = readTile(x, y, zoom)
        }
        return tile
    }

    /** Switches to another .mbtiles part file in the same folder that holds the requested tile. */
    @Synchronized
    private fun findAlternateFile(x: Int, y: Int, zoom: Int): Boolean {
        val original = file
        val folder = file!!.parentFile
        // A switch is tried only when the containing folder's name ends in .mbtiles and the
        // current file name parses as tile coordinates.
        if (folder != null && folder.name.endsWith(".mbtiles") && TileCoords.parse(file!!.name) != null) {
            val files = file!!.parentFile?.listFiles { _, name -> name.endsWith(".mbtiles") }
            if (files != null) {
                for (f in files) {
                    if (fileCoversTile(f.name, x, y, zoom)) {
                        file = f
                        // file is set before countTileAt because the count goes through
                        // getDatabase, which opens whatever file currently names. A candidate that
                        // covers the area but lacks the tile is passed over.
                        if (countTileAt(x, y, zoom) == 1) {
                            return true
                        }
                    }
                }
            }
        }
        // When no candidate holds the tile, the original file is restored.
        file = original
        return false
    }

    fun closeAll() {
        for (database in databases.values) {
            if (database != null && database.isOpen) {
                database.close()
            }
        }
        databases.clear()
    }

    fun closeDatabase(source: File) {
        val database = databases[source.path]
        if (database != null && database.isOpen) {
            database.close()
        }
    }

    fun getBounds(): LatLngBounds2? {
        val m = readMetadata()
        if (m != null) {
            val bb = m.boundingBox()
            return LatLngBounds2(GeoPoint.create(bb.south, bb.west), GeoPoint.create(bb.north, bb.east))
        }
        return null
    }

    fun readMetadata(): Metadata? {
        var cursor: Cursor? = null
        var metadata: Metadata? = null
        try {
            cursor = getDatabase()!!.rawQuery("SELECT * from metadata;", arrayOf())
            // Columns 0 and 1 are read as name and value; a table with no rows gives null, and so
            // does any error.
            if (cursor?.moveToFirst() == true) {
                metadata = Metadata()
                do {
                    val name = cursor.getString(0)!!
                    val value = cursor.getString(1)!!
                    metadata.put(name, value)
                } while (cursor.moveToNext())
                cursor.close()
            }
        } catch (e: Exception) {
            Logger.error("Error reading database", e.message ?: e.toString())
            return null
        } finally {
            try {
                cursor?.close()
            } catch (ignored: Exception) {
            }
        }
        return metadata
    }

    fun getTileCount(): Int {
        return MbTilesDao.countAllTiles(getDatabase())
    }

    fun countTileAt(x: Int, y: Int, zoom: Int): Int {
        return MbTilesDao.countTileRow(getDatabase(), x, y, zoom)
    }

    /** Returns the tile, or a crop of the nearest available parent tile. */
    protected fun getTileOrParent(x: Int, y: Int, zoom: Int): ByteArray? {
        // At zoom 0 nothing is read and null is returned, which ends the climb. Example: with zoom
        // 5 and 4 missing and zoom 3 present, the zoom 3 tile is cropped to a quadrant for zoom 4
        // and cropped again for zoom 5, leaving a quarter of its width.
        var bitmap: ByteArray? = null
        return when {
            zoom > 0 -> {
                bitmap = readTile(x, y, zoom)
                bitmap ?: cropQuadrant(getTileOrParent(x / 2, y / 2, zoom - 1), x, y)
            }

            else -> bitmap
        }
    }

    companion object TileMath {
        /** Converts a row number between XYZ and TMS numbering. */
        fun flipRow(y: Int, zoom: Int): Int {
            // Example at zoom 3: 1 shl 3 is 8, so row 0 becomes 7 and row 7 becomes 0.
            return (1 shl zoom) - y - 1
        }
    }
}
