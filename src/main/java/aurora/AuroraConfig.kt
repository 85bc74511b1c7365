package aurora

/**
 * Aurora settings: the colour scale of the probability map, and the address the space-weather
 * services are reached at.
 */
object AuroraConfig {
    /** The probability (percent) drawn in the strongest colour; weaker values shade toward green. */
    private var scale = 50

    /**
     * Base address of a stand-in server (such as "http://localhost:8765") answering in place of the
     * NOAA SWPC and GFZ services; null, the default, reaches the services themselves. Taken from the
     * system property "aurora.standin".
     */
    var standInBase: String? = System.getProperty("aurora.standin")

    fun scale(): Int = scale

    /** The service address [url] as written, or its path on the stand-in server when one is set. */
    fun serviceUrl(url: String): String {
        val base = standInBase ?: return url
        return base.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "")
    }
}
