package app.location

import ephemeris.geo.TileCoords
import java.io.File

/**
 * A light-pollution image on disk that covers one Web Mercator tile; the tile is named by the
 * file's map code ("LLXXXXYYYY.png": zoom, then x and y in hex).
 */
class TileFileSource(val file: File, val bounds: TileCoords.TileBounds)
