package app.sky

/**
 * A sky position of an object with its apparent angular radius, all in degrees.
 */
class AltAz(private val azimuth: Double, private val elevation: Double, private val size: Double) {
    fun azimuth(): Double = azimuth

    fun elevation(): Double = elevation

    fun size(): Double = size
}
