package app.ephemeris

/** What the main screen shows over the map: the map alone, or the ephemeris panel (AppPreferences.getMapMode). */
enum class MapMode {
    Map, Ephemeris;

    companion object {
        @JvmStatic
        fun getEphemerisOrdinal(): Int = Ephemeris.ordinal

        /** The EXTRA_RESULT_TYPE of the altitude and the landmark result lists, after ResultType's. */
        fun getAltitudeResultType(): Int = ResultType.values().size

        fun getLandmarkResultType(): Int = ResultType.values().size + 1
    }
}
