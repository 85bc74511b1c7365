package app.time

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTP GETs. The Int argument of fetch, readUrl, readUrlWithUserAgent and download(url, Int)
 * is the timeout in seconds, used for both connecting and reading. Text is read as UTF-8.
 */
object HttpClient {

    /** Timeout of the tile downloads, which take a user agent instead of a timeout. */
    private const val TILE_TIMEOUT_SECONDS = 10

    /**
     * Returns the body of a 2xx reply. Any other status, like a network failure, throws
     * IOException, so a reply is never mistaken for data.
     */
    @Throws(IOException::class)
    fun fetch(url: String, timeoutSeconds: Int): String =
        readUrlWithUserAgent(url, timeoutSeconds, null)

    @Throws(IOException::class)
    fun readUrl(url: String, timeoutSeconds: Int): String = fetch(url, timeoutSeconds)

    @Throws(IOException::class)
    fun download(url: String, timeoutSeconds: Int): String = fetch(url, timeoutSeconds)

    /**
     * As fetch, sending the given User-Agent header (none when null).
     */
    @Throws(IOException::class)
    fun readUrlWithUserAgent(url: String, timeoutSeconds: Int, userAgent: String?): String {
        val bytes = get(url, timeoutSeconds, userAgent)
            ?: throw IOException("HTTP error for $url")
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Downloads raw bytes (a map tile) with the given User-Agent. A reply other than 2xx gives
     * null; a network failure throws IOException.
     */
    @Throws(IOException::class)
    fun download(url: String, userAgent: String): ByteArray? = get(url, TILE_TIMEOUT_SECONDS, userAgent)

    @Throws(IOException::class)
    fun downloadBytes(url: String, userAgent: String): ByteArray? = download(url, userAgent)

    private fun get(url: String, timeoutSeconds: Int, userAgent: String?): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutSeconds * 1000
            connection.readTimeout = timeoutSeconds * 1000
            connection.instanceFollowRedirects = true
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent)
            }
            if (connection.responseCode / 100 != 2) {
                return null
            }
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                input.copyTo(out)
                return out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }
}
