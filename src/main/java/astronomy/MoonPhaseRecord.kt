package astronomy

import ephemeris.geo.GeoPoint

/**
 * Sun and moon rise and set times around a time at a location, used to find the evening and
 * morning windows in which a young or old crescent can be looked for. Times in epoch
 * milliseconds, null when the body does not rise or set.
 */
class MoonPhaseRecord(
    var sunset: Long?,
    var moonset: Long?,
    var sunrise: Long?,
    var moonrise: Long?,
    var location: GeoPoint?
)
