package tiles

import java.util.Locale
import kotlin.math.abs

/**
 * Names of the one-degree offline elevation tiles, as the HGT files are named.
 */
object TileKey {
    /**
     * The name of the tile whose south-west corner is at (lat, lng): 45, 4 gives "N45E004.hgt"
     * and -1, -73 gives "S01W073.hgt".
     */
    fun of(lat: Int, lng: Int): String {
        return String.format(Locale.US, "%s%02d%s%03d.hgt",
            if (lat < 0) "S" else "N", abs(lat), if (lng < 0) "W" else "E", abs(lng))
    }
}
