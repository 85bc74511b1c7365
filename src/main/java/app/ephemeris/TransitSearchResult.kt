package app.ephemeris

import ephemeris.geo.GeoPoint

/**
 * A satellite transit search: its span (epoch ms), the step it searched with, the observer's place
 * and the transits found, of which one is selected (the first found, until another is chosen).
 */
class TransitSearchResult {
    private var startTime = 0L
    private var endTime = 0L
    private var interval = 0L
    private var location: GeoPoint? = null
    private val transits: MutableList<SatelliteTransit> = ArrayList()
    private var selected = 0

    fun setStartTime(time: Long) {
        startTime = time
    }

    fun setEndTime(time: Long) {
        endTime = time
    }

    fun setInterval(interval: Long) {
        this.interval = interval
    }

    fun setLocation(location: GeoPoint) {
        this.location = location
    }

    fun location(): GeoPoint? = location

    fun transits(): MutableList<SatelliteTransit>? = transits

    fun selected(): SatelliteTransit? = transits.getOrNull(selected)

    /** The time, length and closeness of the selected transit. */
    fun details(): SatelliteTransit? = selected()
}

/**
 * A satellite passing in front of the sun (type 0), the moon (1) or a star (2), seen from the
 * observer's place: when it is closest to the body's centre (epoch ms), how long it takes to cross
 * the disc (ms; 0 for a star), how far from the centre it passes (degrees) and how far the
 * observer must move, across the satellite's path, to see it pass over the centre (km).
 */
class SatelliteTransit(
    private val type: Int,
    private val time: Long,
    private val duration: Double,
    private val separation: Double,
    val shift: Double,
    val angularSize: Double
) {
    fun type(): Int = type

    fun time(): Long = time

    fun duration(): Double = duration

    fun separation(): Double = separation
}
