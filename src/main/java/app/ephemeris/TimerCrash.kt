/*
 * Holds a sweep's outcome. Callers write each setting through its setter and fill the ridge list
 * by adding ElevationSegment items to the list that getProfiles returns. That list is the object's
 * own list, not a copy, so every caller shares and changes the same contents.
 */
package app.ephemeris

import ephemeris.geo.ElevationSegment

/**
 * The result of a lookout sweep: the ridges it found and the settings it was made with.
 */
class TimerCrash {
    private var category = 0
    private var option = 0
    private var mode = 0
    private var observerHeight = 0.0
    private var altitude = 0.0
    private var zoomLevel = 0
    private var longitudeSpan = 0
    private var minLongitude = 0.0
    private var maxLongitude = 0.0
    private val profiles = ArrayList<ElevationSegment>()

    fun setCategory(category: Int) {
        this.category = category
    }

    fun setOption(option: Int) {
        this.option = option
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun setObserverHeight(observerHeight: Double) {
        this.observerHeight = observerHeight
    }

    fun setAltitude(altitude: Double) {
        this.altitude = altitude
    }

    fun setZoomLevel(zoomLevel: Int) {
        this.zoomLevel = zoomLevel
    }

    fun setLongitudeSpan(longitudeSpan: Int) {
        this.longitudeSpan = longitudeSpan
    }

    fun setMinLongitude(minLongitude: Double) {
        this.minLongitude = minLongitude
    }

    fun setMaxLongitude(maxLongitude: Double) {
        this.maxLongitude = maxLongitude
    }

    /**
     * Returns the backing list itself, so adding to it or clearing it changes what every later
     * call sees.
     */
    fun getProfiles(): MutableList<ElevationSegment> = profiles
}
