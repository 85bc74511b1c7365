package app.ephemeris

import com.dorvodor.photographertools.common.elevation.ElevationProfile

/** The light source of the rainbow page, by the ordinal a plan stores (Plan.rainbowLightSource). */
object LightRepository {
    /** Auto takes the sun or the moon, whichever gives the bow; Sun and Moon force one. */
    enum class DisplayMode { Auto, Sun, Moon }

    /**
     * The profile of the sun's or moon's light over the terrain, for the elevation screen's light
     * charts; the app works none out, so those charts have nothing to show.
     */
    fun lightResult(): ElevationProfile? = null
}
