package tiles

import android.database.sqlite.SQLiteDatabase
import app.location.MbTilesDao
import app.time.HttpClient
import app.time.Logger
import ephemeris.geo.TileCoords
import java.io.File
import java.io.IOException

/**
 * Downloads the tiles of a URL template ({x}, {y}, {z}) into one .mbtiles file, opened (and made
 * with the MBTiles tables) on first use. Tiles are asked for by XYZ row (counted from the north)
 * and stored by TMS row (counted from the south, as MBTiles wants); the lookups take stored rows.
 */
class TileRequest(private val urlTemplate: String, private val outputPath: String) {
    private var database: SQLiteDatabase? = null

    private fun database(): SQLiteDatabase {
        val db = MbTilesDao.openOrCreate(database, outputPath)
        database = db
        return db
    }

    /** The tiles stored at the zoom. */
    fun countAtLevel(zoom: Int): Long = MbTilesDao.countTilesAtZoom(database(), zoom).toLong()

    /** The tiles stored in column x at the zoom. */
    fun countInColumn(x: Int, zoom: Int): Long = MbTilesDao.countTilesInColumn(database(), x, zoom).toLong()

    /** 1 when tile (x, TMS row) of the zoom is stored, else 0. */
    fun tileExists(x: Int, tmsY: Int, zoom: Int): Int = MbTilesDao.countTileRow(database(), x, tmsY, zoom)

    /**
     * Downloads tile (x, y) of the zoom, y counted from the north, and stores it. Returns its size
     * in bytes; 0 when the server has no such tile, -1 when the download failed.
     */
    fun downloadTile(x: Int, y: Int, zoom: Int): Long {
        val url = TileCoords.buildUrl(System.getProperty(SERVER_PROPERTY)?.let { "$it/{z}/{x}/{y}.png" } ?: urlTemplate, x, y, zoom) ?: return 0
        val data = try {
            HttpClient.download(url, System.getProperty("http.agent") ?: "")
        } catch (e: IOException) {
            Logger.e("TileRequest", "$url: ${e.message}")
            return -1
        }
        if (data == null || data.isEmpty()) {
            return 0
        }
        MbTilesDao.insertTile(database(), x, (1 shl zoom) - 1 - y, zoom, data)
        return data.size.toLong()
    }

    /** The bytes free on the volume of the output file. */
    fun availableSpace(): Long = File(outputPath).absoluteFile.parentFile?.usableSpace ?: 0L

    /** Writes the range's metadata (key as its name, bounds, zooms); this closes the file. */
    fun saveRange(key: String, bounds: TileCoords.TileBounds, minZoom: Int, maxZoom: Int) {
        MbTilesDao.writeMetadata(database(), key, bounds, minZoom, maxZoom)
        database = null
    }

    fun close() {
        database?.let { if (it.isOpen) it.close() }
        database = null
    }

    companion object {
        /**
         * Off by default. When this system property holds a base URL such as http://127.0.0.1:8089
         * (the stand-in tile server of stubs/tileserver), tiles are asked of it as
         * <base>/{z}/{x}/{y}.png instead of the template's host.
         */
        const val SERVER_PROPERTY = "photographertools.tile.server"
    }
}
