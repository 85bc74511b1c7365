package tools

/**
 * The mirror hosts that serve Google's map tiles and map APIs where Google's own hosts can't be
 * reached (Google maps mode 1, MapUtils.getGoogleTileUrl and getLocalizedUrl).
 */
object MirrorHosts {
    class Pool(private val hosts: List<String>) {
        /** The host at [index], wrapping past the end of the pool. */
        fun getHost(index: Int): String = hosts[Math.floorMod(index, hosts.size)]
    }

    private val pool = Pool(listOf("maps.google.cn"))

    fun getPool(): Pool = pool

    /** The host in use: the pool's first. */
    fun getIndex(): Int = 0
}
