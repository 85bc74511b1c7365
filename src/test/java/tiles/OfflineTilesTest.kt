/*
 * Checks how offline tile regions are keyed and stored. The first test builds one key per
 * OfflineMapLevel. The second has TileRequest write downloads into an mbtiles file under rows
 * counted from the south. The third reads a stored tile back through FileTileProvider under an
 * Arabic locale.
 */
package tiles

import android.database.sqlite.SQLiteDatabase
import app.location.MbTilesDao
import app.location.OfflineMapLevel
import app.location.TileId
import com.sun.net.httpserver.HttpServer
import ephemeris.geo.TileCoords
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class OfflineTilesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun eachLevelIsTheTileAtItsLowestZoomAndSixZoomsBelow() {
        val keys = OfflineMapLevel.values().map { level ->
            val xy = TileCoords.getTile(32.7157, -117.1611, level.minZoom)
            val tile = TileId(xy[0], xy[1], level.minZoom, level.maxZoom)
            val counts = TileCoords.countTiles(tile.column, tile.row, tile.level)
            // countTiles is indexed by zoom − 1. Seven levels, each four times the one before
            // starting from 1, sum to 5461, so each level must span its lowest zoom and six more.
            assertEquals(1L + 4 + 16 + 64 + 256 + 1024 + 4096, (tile.level..tile.subLevel).sumOf { counts[it - 1] })
            tile.toKey()
        }
        assertEquals(listOf("0700160033", "1202CA0675", "15165733AD"), keys)
    }

    @Test
    fun aTileIsStoredUnderItsRowCountedFromTheSouth() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers each request with its own path, so the bytes of a stored tile show which URL was
        // fetched.
        server.createContext("/") { exchange ->
            val body = exchange.requestURI.path.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val path = File(folder.root, "0700160033.mbtiles").path
            val request = TileRequest("http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png", path)
            // The body /7/22/51.png is 12 bytes, the size downloadTile reports.
            assertEquals(12L, request.downloadTile(22, 51, 7))
            // Zoom 7 has rows 0 to 127, so the requested row 51 is stored as 127 − 51 = 76, and
            // the unflipped row is absent.
            assertEquals(1, request.tileExists(22, 127 - 51, 7))
            assertEquals(0, request.tileExists(22, 51, 7))
            request.close()
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            assertEquals("/7/22/51.png", String(MbTilesDao.readTile(db, 22, 76, 7)!!))
            db.close()
        } finally {
            server.stop(0)
        }
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    fun underALocaleWithArabicDigitsAStoredTileIsShown() {
        val path = File(folder.root, "0700160033.mbtiles").path
        val db = MbTilesDao.openOrCreate(null, path)
        MbTilesDao.insertTile(db, 22, 76, 7, byteArrayOf(7))
        db.close()
        assertArrayEquals(byteArrayOf(7), map.tencent.FileTileProvider(File(path)).getTile(22, 51, 7).mData)
    }
}
