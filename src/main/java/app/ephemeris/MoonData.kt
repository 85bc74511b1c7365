package app.ephemeris

import ephemeris.geo.GeoPoint

/**
 * A sky position (azimuth and altitude in degrees) computed for a place and a time; SkyCache
 * keeps the Milky Way centre's in it. Until set, the values are NaN and the data is outdated.
 */
class MoonData {
    private var azimuthValue = Double.NaN
    private var altitudeValue = Double.NaN
    private var timeValue: Long? = null
    private var locationValue: GeoPoint? = null

    val azimuth: Double get() = azimuthValue

    val elevation: Double get() = altitudeValue

    fun azimuth(): Double = azimuthValue

    fun altitude(): Double = altitudeValue

    fun setAzimuth(azimuth: Double) {
        azimuthValue = azimuth
    }

    fun setAltitude(altitude: Double) {
        altitudeValue = altitude
    }

    fun setTime(time: Long) {
        timeValue = time
    }

    fun setLocation(location: GeoPoint) {
        locationValue = location
    }

    /** True unless the data was computed for exactly this place and time. */
    fun isOutdated(latLng: GeoPoint, time: Long): Boolean = timeValue != time || locationValue != latLng
}
