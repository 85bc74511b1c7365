package app.ephemeris

/** The light source of the rainbow page, by the ordinal a plan stores (Plan.rainbowLightSource). */
object LightRepository {
    /** Auto takes the sun or the moon, whichever gives the bow; Sun and Moon force one. */
    enum class DisplayMode { Auto, Sun, Moon }
}
