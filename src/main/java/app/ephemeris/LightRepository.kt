package app.ephemeris

/**
 * The light source a rainbow or a light profile follows, and the sun or moon light profile the
 * elevation screen shows.
 */
object LightRepository {
    /** Which light a rainbow or a light profile follows; plans store the ordinal. */
    enum class DisplayMode {
        Auto,
        Sun,
        Moon
    }
}
