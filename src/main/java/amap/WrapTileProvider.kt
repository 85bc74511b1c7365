/*
 * Folds tile columns and rows lying just outside a zoom level's range back into it before asking
 * the wrapped provider. The returned bytes are decoded and re-encoded as PNG through
 * GeoMath.compressBitmap at the quality from AppPreferences. The result carries the constructor's
 * width and height, while getTileWidth and getTileHeight report the wrapped provider's sizes.
 */
package amap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.ephemeris.AppPreferences
import geomath.GeoMath
import com.amap.api.maps.model.Tile
import com.amap.api.maps.model.TileProvider
import com.dorvodor.photographertools.common.PlanItApp
import kotlin.math.pow

class WrapTileProvider(
    private val tileWidth: Int,
    private val tileHeight: Int,
    private val provider: TileProvider
) : TileProvider {

    override fun getTileWidth(): Int = provider.tileWidth
    override fun getTileHeight(): Int = provider.tileHeight

    /**
     * Shifts by a single span only: with count 4, -1 becomes 3 and 5 becomes 1.
     */
    private fun wrapCoordinate(value: Int, count: Int): Int {
        return when {
            value < 0 -> value + count
            value >= count -> value - count
            else -> value
        }
    }

    private fun getTileBytes(tx: Int, ty: Int, zoom: Int): ByteArray? {
        return provider.getTile(tx, ty, zoom)?.data
    }

    private fun decodeTile(tx: Int, ty: Int, zoom: Int): Bitmap? {
        // Null when the wrapped provider gives no tile or no data; BitmapFactory also returns null
        // for bytes it cannot decode.
        val bytes = getTileBytes(tx, ty, zoom) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun getTile(tx: Int, ty: Int, zoom: Int): Tile {
        // Tiles per axis at this zoom: zoom 3 gives 8, so valid indices run from 0 to 7.
        val maxTiles = 2.0.pow(zoom).toInt()
        val x = wrapCoordinate(tx, maxTiles)
        val y = wrapCoordinate(ty, maxTiles)
        val tile = decodeTile(x, y, zoom)
        val bytes = GeoMath.compressBitmap(PlanItApp.appContext, tile, AppPreferences.imageQuality(), android.graphics.Bitmap.CompressFormat.PNG)
        return Tile(tileWidth, tileHeight, bytes)
    }
}
