package tiles

import java.util.Locale
import kotlin.math.abs

/**
 * The names of the 1° elevation (HGT) tiles: the south-west corner of the cell, latitude first,
 * as in "N32W118.hgt" for the cell from 32°N 118°W.
 */
object TileKey {
    fun of(latitude: Int, longitude: Int): String =
        String.format(
            Locale.US, "%s%02d%s%03d.hgt",
            if (latitude < 0) "S" else "N", abs(latitude),
            if (longitude < 0) "W" else "E", abs(longitude)
        )
}
