package storage

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.preference.PreferenceManager
import android.util.LruCache
import androidx.core.content.ContextCompat
import app.time.FileUtils
import tasks.ElevationRequest
import tiles.TileKey
import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * The offline elevation store: one-degree HGT tiles in the offline elevation folder. A tile is a
 * square grid of big-endian 16-bit heights in metres, rows from north to south, columns from west
 * to east, the edges shared with the next tiles; its side follows from the file's size (1201 for
 * SRTM3). Heights between the grid points are interpolated bilinearly, and given in km as the app
 * keeps them.
 */
class ElevationDatabase {
    private var context: Context? = null

    // the heights of the tiles read last, by tile key
    private val tiles = LruCache<Long, ShortArray>(4)

    /**
     * Opens the store in the activity's storage; the callback gets the tiles present.
     */
    fun attachActivity(activity: Activity, callback: (Any?) -> Unit) {
        context = activity.applicationContext
        callback(getPoints())
    }

    /**
     * The key of the tile holding (lat, lng).
     */
    fun keyFor(lat: Double, lng: Double): Long {
        return (floor(lat).toLong() + 90) * 360 + (floor(lng).toLong() + 180)
    }

    /**
     * The offline elevation folder the setting "offlineHGTFolderLocation" picks ("1": beside the
     * app's files on the second volume; else PFT/hgt in the shared storage), or null without
     * storage access.
     */
    fun getFile(): File? {
        val context = context ?: return null
        @Suppress("DEPRECATION")
        val location = PreferenceManager.getDefaultSharedPreferences(context).getString("offlineHGTFolderLocation", "0")
        val dirs = ContextCompat.getExternalFilesDirs(context, null)
        if ("1" == location?.trim() && dirs.size > 1 && dirs[1] != null) {
            val folder = File(dirs[1].absolutePath.replace("/files", ""), "hgt")
            folder.mkdirs()
            return if (folder.canWrite()) folder else null
        }
        @Suppress("DEPRECATION")
        return FileUtils.findAccessibleFile(context, "PFT/", "hgt")
    }

    /**
     * The south-west corner of a tile from its name: "N45E004.hgt" (or "N45E004") gives
     * Point(45, 4); null for other names.
     */
    fun parsePoint(name: String): Point? {
        val match = TILE_NAME.matchEntire(name) ?: return null
        val (ns, lat, ew, lng) = match.destructured
        return Point(if (ns == "S") -lat.toInt() else lat.toInt(), if (ew == "W") -lng.toInt() else lng.toInt())
    }

    /**
     * The corners of the tiles present.
     */
    fun getPoints(): List<Point>? {
        return getFile()?.list()?.mapNotNull { parsePoint(it) }
    }

    /**
     * 1 when the tile holding (lat, lng) is present, 0 when not.
     */
    fun getDataStatus(lat: Double, lng: Double): Int {
        return if (tileFile(lat, lng) != null) 1 else 0
    }

    fun isOfflineArea(lat: Double, lng: Double): Boolean {
        return getDataStatus(lat, lng) != 0
    }

    /**
     * The height at (lat, lng), or null without a tile there or where the tile has no data. The
     * tiles answer paid and unpaid lookups alike.
     */
    fun findElevation(lat: Double, lng: Double, paid: Boolean): Double? {
        return downloadElevation(lat, lng)
    }

    fun findRoute(request: ElevationRequest): Double? {
        return findElevation(request.point.latitude, request.point.longitude, request.paid)
    }

    fun downloadElevation(lat: Double, lng: Double): Double? {
        return downloadElevation(lat, lng, true)
    }

    /**
     * As findElevation. With useCache the tile is read whole and kept for the next lookups;
     * without, only the four heights around the point are read from the file.
     */
    fun downloadElevation(lat: Double, lng: Double, useCache: Boolean): Double? {
        val file = tileFile(lat, lng) ?: return null
        val side = sqrt(file.length() / 2.0).toInt()
        if (side < 2 || side.toLong() * side * 2 != file.length()) {
            return null
        }
        val cells = side - 1
        // rows count from the north edge, columns from the west edge
        val y = (floor(lat) + 1 - lat) * cells
        val x = (lng - floor(lng)) * cells
        val row = minOf(y.toInt(), cells - 1)
        val col = minOf(x.toInt(), cells - 1)
        val indexes = intArrayOf(row * side + col, row * side + col + 1, (row + 1) * side + col, (row + 1) * side + col + 1)
        val heights = if (useCache) {
            val grid = loadTile(keyFor(lat, lng), file)
            indexes.map { grid[it] }
        } else {
            RandomAccessFile(file, "r").use { raf -> indexes.map { raf.seek(it * 2L); raf.readShort() } }
        }
        if (heights.any { it == VOID }) {
            return null
        }
        val fy = y - row
        val fx = x - col
        val north = heights[0] + (heights[1] - heights[0]) * fx
        val south = heights[2] + (heights[3] - heights[2]) * fx
        return (north + (south - north) * fy) / 1000
    }

    /**
     * Forgets the copy of the tile with this key read earlier, as after the tile was downloaded
     * again.
     */
    fun removeTile(key: Long) {
        tiles.remove(key)
    }

    private fun tileFile(lat: Double, lng: Double): File? {
        val file = File(getFile() ?: return null, TileKey.of(floor(lat).toInt(), floor(lng).toInt()))
        return if (file.isFile) file else null
    }

    private fun loadTile(key: Long, file: File): ShortArray {
        return tiles.get(key) ?: DataInputStream(file.inputStream().buffered()).use { input ->
            ShortArray((file.length() / 2).toInt()) { input.readShort() }
        }.also { tiles.put(key, it) }
    }

    companion object {
        private val TILE_NAME = Regex("([NS])(\\d{2})([EW])(\\d{3})(\\.hgt)?")

        // a height the tile has no data for
        private const val VOID: Short = -32768
    }
}
