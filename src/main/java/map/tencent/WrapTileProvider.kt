/*
 * Makes tile indices wrap around the map before asking a wrapped provider, then re-encodes the
 * returned image as PNG using the user's tile-quality preference. Both x and y are wrapped, and
 * the returned tile always reports the width and height given to the constructor.
 */
package map.tencent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.ephemeris.AppPreferences
import geomath.GeoMath
import com.tencent.tencentmap.mapsdk.maps.model.Tile
import com.tencent.tencentmap.mapsdk.maps.model.TileProvider
import com.dorvodor.photographertools.common.PlanItApp
import kotlin.math.pow

class WrapTileProvider(private val tileWidth: Int, private val tileHeight: Int, private val mTileProvider: TileProvider) : TileProvider {
    /**
     * Shifts the index by a single period of 2^zoom; at zoom 2 (4 tiles) x=5 becomes 1 and x=-1
     * becomes 3, while x=9 only becomes 5.
     */
    private fun fixXY(xy: Int, zoom: Int): Int {
        val maxTile = 2.0.pow(zoom.toDouble()).toInt()
        return when {
            xy >= maxTile -> xy - maxTile
            xy < 0 -> xy + maxTile
            else -> xy
        }
    }

    private fun getTileImage(xFixed: Int, yFixed: Int, zoom: Int): Bitmap? {
        // A null tile or null data from the wrapped provider gives a null bitmap here.
        val bytes = getTileImageInBytes(xFixed, yFixed, zoom) ?: return null

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun getTileImageInBytes(xFixed: Int, yFixed: Int, zoom: Int): ByteArray? =
            mTileProvider.getTile(xFixed, yFixed, zoom)?.data

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        val xFixed = fixXY(x, zoom)
        val yFixed = fixXY(y, zoom)
        val bitmap = getTileImage(xFixed, yFixed, zoom)

        val pngData = GeoMath.encodeBitmap(PlanItApp.appContext, bitmap, AppPreferences.getTileQuality(), Bitmap.CompressFormat.PNG)
        return Tile(tileWidth, tileHeight, pngData)
    }
}
