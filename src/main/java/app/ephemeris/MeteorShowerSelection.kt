package app.ephemeris

import astro.MeteorShower
import astro.TiltCalculator
import ephemeris.geo.GeoPoint

/**
 * The meteor shower chosen on the meteor shower page, its index in the catalogue list and where
 * its radiant stands (azimuth and altitude in degrees, NaN until update has run).
 */
object MeteorShowerSelection {
    private var shower: MeteorShower? = null
    private var index = -1
    private var azimuth = Double.NaN
    private var elevation = Double.NaN

    fun event(): MeteorShower? = shower

    fun index(): Int = index

    fun azimuth(): Double = azimuth

    fun elevation(): Double = elevation

    fun setSelectedShower(shower: MeteorShower) {
        this.shower = shower
    }

    fun setSelectedIndex(index: Int) {
        this.index = index
    }

    /** Moves the radiant to where it stands at time seen from location. */
    fun update(location: GeoPoint, time: Long) {
        val position = shower?.let { TiltCalculator.targetPosition(it, location.latitude, location.longitude, time) }
        azimuth = position?.get(0) ?: Double.NaN
        elevation = position?.get(1) ?: Double.NaN
    }
}
