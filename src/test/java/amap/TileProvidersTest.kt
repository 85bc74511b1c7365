/*
 * Tests the AMap tile providers with an in-memory source that counts its calls and always serves
 * one four-coloured tile. The colour read at a tile's centre, or near a corner, shows which
 * quadrant of that tile a provider served. The overzoom provider cuts out and scales the parent's
 * quadrant. The mbtiles cache fetches a tile only once. The offline file provider falls back to
 * the cropped parent when the file lacks the tile.
 */
package amap

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.location.MbTilesDao
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileProvidersTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A 256-pixel tile whose four quadrants are red, green, blue and white (left to right, top to bottom). */
    private fun quadrants(): ByteArray {
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
        // The colour index (y / 128) * 2 + x / 128 gives red top-left, green top-right, blue
        // bottom-left and white bottom-right.
        for (y in 0 until 256) for (x in 0 until 256) bitmap.setPixel(x, y, colors[(y / 128) * 2 + x / 128])
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * A scaled-up quadrant fills the whole tile, so its centre pixel shows that quadrant's colour;
     * a null tile fails here.
     */
    private fun centre(tile: Tile?): Int = BitmapFactory.decodeByteArray(tile!!.data, 0, tile.data.size).let { it.getPixel(it.width / 2, it.height / 2) }

    private class Source(val data: ByteArray) : TileProvider {
        /**
         * Counts the fetches, so a test can tell a cached answer from a new download.
         */
        var calls = 0
        override fun getTile(x: Int, y: Int, zoom: Int): Tile {
            calls++
            return Tile(256, 256, data)
        }
        override fun getTileWidth() = 256
        override fun getTileHeight() = 256
    }

    @Test
    fun aboveItsNativeZoomATileIsTheParentsQuadrantScaledUp() {
        val provider = OverzoomTileProvider(Source(quadrants()), 10, 3)
        // Tile (1, 0) at zoom 11 has parent (0, 0) at zoom 10; an odd x and even y mean top-right,
        // so green. Tile (2, 5) has parent (1, 2); even x and odd y mean bottom-left, so blue.
        assertEquals(Color.GREEN, centre(provider.getTile(1, 0, 11)))
        assertEquals(Color.BLUE, centre(provider.getTile(2, 5, 11)))
        // Two levels up, (2, 2) of a 4 by 4 grid covers pixels 128 to 192 of the parent, inside
        // the white quadrant.
        assertEquals(Color.WHITE, centre(provider.getTile(2, 2, 12)))
        // The same source built with 2 and 3 gives no tile for (0, 0) at zoom 3.
        assertNull(OverzoomTileProvider(Source(quadrants()), 2, 3).getTile(0, 0, 3))
    }

    @Test
    fun downloadedTilesAreKeptInTheMbtilesCacheAndServedFromIt() {
        val source = Source(quadrants())
        val cache = MBTilesCacheProvider(source, File(folder.root, "cache.mbtiles").path)
        cache.getTile(3, 1, 2)
        val again = cache.getTile(3, 1, 2)
        // The second request is answered from the file: the source is called once, and pixel (10,
        // 10) lies in the red top-left quadrant.
        assertEquals(1, source.calls)
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(again!!.data, 0, again.data.size).getPixel(10, 10))
    }

    @Test
    fun anOfflineFileWithoutTheTileServesTheCroppedParent() {
        val path = File(folder.root, "offline.mbtiles").path
        val db = MbTilesDao.openOrCreate(null, path)
        MbTilesDao.insertTile(db, 0, 0, 1, quadrants()) // zoom 1, x 0, TMS row 0 = XYZ row 1
        db.close()
        // Tile (1, 3) at zoom 2 is missing. Its parent is (0, 1) at zoom 1, the stored TMS row 0.
        // Odd x and odd y select the bottom-right quadrant, so white.
        val tile = FileTileProvider(File(path)).getTile(1, 3, 2)
        assertEquals(Color.WHITE, centre(tile))
    }
}
