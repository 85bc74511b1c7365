package crypto

/**
 * The app keeps the URL templates of its own dark-sky layers hidden. This build holds no way to
 * reveal them: every named layer counts as hidden, and its URL comes back empty, so those layers
 * draw no tiles (local "LPA" layers never come here).
 */
object UrlCrypto {
    fun isEncoded(layer: String?): Boolean = !layer.isNullOrBlank()

    /** No URL: the hidden template stays hidden. */
    fun decode(url: String, alternateServer: Boolean): String = ""
}
