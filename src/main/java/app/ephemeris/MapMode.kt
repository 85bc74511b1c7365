package app.ephemeris

/** What the main screen shows over the map: the map alone, or the ephemeris panel (AppPreferences.getMapMode). */
enum class MapMode {
    Map, Ephemeris;

    companion object {
        @JvmStatic
        fun getEphemerisOrdinal(): Int = Ephemeris.ordinal
    }
}
