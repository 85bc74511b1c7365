package app.ephemeris

/**
 * The kinds of result lists the ephemeris pages open; the list screens and the activity's result
 * handling pass them by ordinal (EXTRA_RESULT_TYPE).
 */
enum class ResultType {
    Eclipses,
    Stars,
    MeteorShower,
    Finder,
    Sequence,
    MilkyWaySeeker,
    TideSearch,
    Alignment
}
