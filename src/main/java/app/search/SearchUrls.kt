package app.search

/**
 * Where the geocoding requests go. Off by default: a request URL goes out as the app builds it.
 * When the system property "photographertools.geocoding.server" holds a base URL such as
 * http://127.0.0.1:8091 (the stand-in geocoding server of stubs/), the scheme and host of each
 * request URL are replaced by it; its path and query are kept, with spaces and other characters
 * a URL can't hold percent-encoded as Android's HTTP stack does (the JVM's doesn't).
 */
object SearchUrls {
    const val SERVER_PROPERTY = "photographertools.geocoding.server"

    fun resolve(url: String): String {
        val server = System.getProperty(SERVER_PROPERTY)
        if (server.isNullOrEmpty()) {
            return url
        }
        val hostStart = url.indexOf("://")
        val pathStart = if (hostStart < 0) -1 else url.indexOf('/', hostStart + 3)
        val path = if (pathStart < 0) "/" else url.substring(pathStart)
        val encoded = StringBuilder(server.trimEnd('/'))
        for (c in path) {
            if (c <= ' ' || c.code >= 0x7f || c in "\"<>`{}|\\^") {
                for (b in c.toString().toByteArray(Charsets.UTF_8)) {
                    encoded.append('%').append(String.format("%02X", b.toInt() and 0xff))
                }
            } else {
                encoded.append(c)
            }
        }
        return encoded.toString()
    }
}
