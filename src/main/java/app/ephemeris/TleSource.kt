package app.ephemeris

/**
 * Where satellite element sets come from: a web address answering with three-line TLE sets, of
 * which the first is the satellite followed. The address is a setting, the system property
 * "tle.source"; by default CelesTrak's element set of the International Space Station.
 */
class TleSource(val url: String) {
    companion object {
        fun current(): TleSource =
            TleSource(System.getProperty("tle.source") ?: "https://celestrak.org/NORAD/elements/gp.php?CATNR=25544&FORMAT=tle")
    }
}
