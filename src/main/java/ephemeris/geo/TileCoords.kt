package ephemeris.geo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Web Mercator tile maths (XYZ scheme: x grows east, y grows south, 2^zoom tiles a side), and the
 * map codes of offline tiles ("LLXXXXYYYY[SS]": zoom, then x and y in hex, then the last zoom).
 */
object TileCoords {
    /** The highest zoom + 1 that count arrays cover (index = zoom - 1). */
    private const val ZOOM_LEVELS = 32

    /**
     * A tile's box. X runs along latitude and Y along longitude: minX/maxX are its south/north
     * edges, minY/maxY its west/east edges.
     */
    class TileBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
        val minX: Double get() = south
        val maxX: Double get() = north
        val minY: Double get() = west
        val maxY: Double get() = east
        val top: Double get() = north
        val bottom: Double get() = south
        val left: Double get() = west
        val right: Double get() = east

        fun minX(): Double = south
        fun maxX(): Double = north
        fun minY(): Double = west
        fun maxY(): Double = east

        /** The corners, clockwise from the north-west one. */
        fun getCorners(): List<GeoPoint> = listOf(
            GeoPoint(north, west), GeoPoint(north, east), GeoPoint(south, east), GeoPoint(south, west)
        )
    }

    /** [x, y] of the tile holding the point at the zoom; latitudes past ±85.05° are clamped. */
    fun latLngToTile(latitude: Double, longitude: Double, zoom: Int): IntArray {
        val n = 1 shl zoom
        var x = floor((longitude + 180.0) / 360.0 * n).toInt()
        val latRad = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        var y = floor((1 - ln(tan(latRad) + 1 / kotlin.math.cos(latRad)) / PI) / 2 * n).toInt()
        x = x.coerceIn(0, n - 1)
        y = y.coerceIn(0, n - 1)
        return intArrayOf(x, y)
    }

    fun getTile(latitude: Double, longitude: Double, zoom: Int): IntArray = latLngToTile(latitude, longitude, zoom)

    fun tileBounds(x: Int, y: Int, zoom: Int): TileBounds {
        val n = (1 shl zoom).toDouble()
        return TileBounds(tileLatitude(y + 1, n), x / n * 360.0 - 180.0, tileLatitude(y, n), (x + 1) / n * 360.0 - 180.0)
    }

    fun getBounds(x: Int, y: Int, zoom: Int): TileBounds = tileBounds(x, y, zoom)
    fun boundsOf(x: Int, y: Int, zoom: Int): TileBounds = tileBounds(x, y, zoom)
    fun toBounds(x: Int, y: Int, zoom: Int): TileBounds = tileBounds(x, y, zoom)

    private fun tileLatitude(y: Int, n: Double): Double = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / n))))

    /**
     * How many tiles of each zoom the tile covers, indexed by zoom - 1: one for its own zoom and
     * above (its parents), four times more at each level below.
     */
    fun countTiles(x: Int, y: Int, zoom: Int): LongArray {
        val counts = LongArray(ZOOM_LEVELS)
        for (z in 1..ZOOM_LEVELS) {
            counts[z - 1] = if (z <= zoom) 1L else 1L shl (2 * (z - zoom))
        }
        return counts
    }

    fun tileCountsPerZoom(x: Int, y: Int, zoom: Int): LongArray = countTiles(x, y, zoom)

    /** [x, y, zoom] of a map code, or null when it is not one. */
    fun parseCode(code: String): IntArray? {
        val c = code.trim()
        if (c.length != 10 && c.length != 12) return null
        val zoom = c.substring(0, 2).toIntOrNull() ?: return null
        val x = c.substring(2, 6).toIntOrNull(16) ?: return null
        val y = c.substring(6, 10).toIntOrNull(16) ?: return null
        if (c.length == 12 && c.substring(10).toIntOrNull() == null) return null
        val n = 1 shl zoom.coerceAtMost(30)
        return if (x < n && y < n) intArrayOf(x, y, zoom) else null
    }

    /** parseCode for a file name such as "0700120034.mbtiles". */
    fun parse(name: String): IntArray? = parseCode(name.removeSuffix(".mbtiles"))

    /** The template with {x}, {y} and {z} filled in; null for an empty template. */
    fun buildUrl(template: String, x: Int, y: Int, zoom: Int): String? {
        if (template.isBlank()) return null
        return template.replace("{x}", x.toString()).replace("{y}", y.toString()).replace("{z}", zoom.toString())
    }

    fun buildTileUrl(template: String, x: Int, y: Int, zoom: Int): String? = buildUrl(template, x, y, zoom)

    /**
     * The pixel (x, y) in a tile of tileSize pixels with the given bounds where a point lies,
     * given as latitude (first) and longitude (second), Mercator in y.
     */
    fun project(latitude: Double, longitude: Double, bounds: TileBounds, tileSize: Int): Pair<Double, Double> {
        val px = (longitude - bounds.west) / (bounds.east - bounds.west) * tileSize
        val top = mercatorY(bounds.north)
        val py = (top - mercatorY(latitude)) / (top - mercatorY(bounds.south)) * tileSize
        return Pair(px, py)
    }

    private fun mercatorY(latitude: Double): Double {
        val latRad = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
        return ln(tan(PI / 4 + latRad / 2))
    }
}
