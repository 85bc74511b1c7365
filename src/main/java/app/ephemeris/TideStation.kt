package app.ephemeris

/**
 * A tide station of the bundled harmonic tables: its id and name, place, time zone, mean sea level
 * above chart datum (metres) and harmonic constituents.
 */
class TideStation(
    val mId: String,
    val mShortName: String?,
    val latitude: Double,
    val longitude: Double,
    val timeZone: String,
    val meanSeaLevel: Double,
    val constituents: List<TideConstituent>
)

/**
 * One harmonic constituent of a station: its name (M2, S2, N2, K1, O1, P1, M4, MS4), amplitude in
 * metres and phase lag in degrees referred to Greenwich (UTC).
 */
class TideConstituent(val name: String, val amplitude: Double, val phase: Double)

/** A turn of the tide: high or low water, at a time (epoch ms) with its height in metres. */
class TideEvent(val time: Long, val height: Double, val high: Boolean)
