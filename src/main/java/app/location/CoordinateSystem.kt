package app.location

/**
 * Which datum Google's satellite imagery is in. 0: WGS-84 everywhere, China included, so points
 * reach the satellite and hybrid maps unconverted (Google's road maps of China carry the GCJ-02
 * offset, its imagery does not).
 */
object CoordinateSystem {
    fun getCurrent(): Int = 0
}
