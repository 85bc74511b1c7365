package app.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import app.time.FileUtils
import ephemeris.geo.TileCoords
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The local light-pollution ("LPA") layers: folders of images, each covering one map tile, from
 * which the map's tiles are cut.
 */
object LightPollution {
    fun getDarkSkyDirectory(context: Context): String =
        FileUtils.getStorageDirectory(context).absolutePath + File.separator + "PFT/darksky" + File.separator

    /** The images of a layer folder whose names are map codes; none when the folder is missing. */
    fun listTileFiles(directory: String): List<TileFileSource> =
        File(directory).listFiles()?.mapNotNull { file ->
            TileCoords.parse(file.nameWithoutExtension)?.let { TileFileSource(file, TileCoords.tileBounds(it[0], it[1], it[2])) }
        } ?: emptyList()

    fun tileBounds(x: Int, y: Int, zoom: Int): TileCoords.TileBounds = TileCoords.tileBounds(x, y, zoom)

    /** The first image that overlaps the tile. */
    fun findTileIntersecting(images: List<TileFileSource>, bounds: TileCoords.TileBounds): TileFileSource? =
        images.firstOrNull {
            it.bounds.south < bounds.north && it.bounds.north > bounds.south && it.bounds.west < bounds.east && it.bounds.east > bounds.west
        }

    /**
     * The part of the image that falls in the tile, drawn at tileSize pixels: the image's corners
     * are placed where they fall in the tile, so a larger image is cut and a smaller one drawn
     * into its corner of the tile. Null when the image can't be read.
     */
    fun decodeTile(image: TileFileSource, bounds: TileCoords.TileBounds, tileSize: Int): Bitmap? {
        val source = BitmapFactory.decodeFile(image.file.path) ?: return null
        val (left, top) = TileCoords.project(image.bounds.north, image.bounds.west, bounds, tileSize)
        val (right, bottom) = TileCoords.project(image.bounds.south, image.bounds.east, bounds, tileSize)
        val tile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        Canvas(tile).drawBitmap(source, null, RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()), null)
        return tile
    }

    fun toPngBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
