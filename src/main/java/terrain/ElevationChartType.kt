package terrain

/**
 * What an elevation chart shows. Intents carry the ordinal, so the order is fixed.
 */
enum class ElevationChartType {
    Elevation,
    MarkerElevation,
    SunLight,
    MoonLight,
    ElevationProfile
}
