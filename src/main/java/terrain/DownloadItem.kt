package terrain

/**
 * One offline elevation tile to download: its file name, its source (empty while the name
 * gives it), the tile's latitude and longitude index and its key in the offline store.
 */
class DownloadItem(val fileName: String, val url: String, val x: Int, val y: Int, val key: Long) {
    /** The tile's size in bytes: an SRTM3 tile of 1201 x 1201 heights of two bytes. */
    val size: Long
        get() = 1201L * 1201L * 2L
}
