package model

/**
 * One elevation (HGT) file to download: its name (as "N32W118.hgt"), its URL ("" when the
 * download service's template builds it from the name), the indices of its 1° cell as the caller
 * gives them, and its key in the elevation store.
 */
class DownloadItem(val fileName: String, val url: String, val x: Int, val y: Int, val key: Long) {
    /** The bytes to expect: one HGT file of 1201 × 1201 two-byte samples (3 arc seconds). */
    val size: Long
        get() = 1201L * 1201L * 2L
}
