package ephemeris

import astro.MoonPhase

/**
 * Sun and moon at one place and time. Azimuths (from north through east) and elevations (with
 * refraction) in degrees; moonIllumination is the illuminated fraction of the disc (0-1),
 * moonPhase the named phase, moonLimbAngle the position angle of the bright limb from the zenith
 * in degrees (anticlockwise), moonDistance in thousands of km and yallopValue Yallop's q for a
 * first crescent seen at this time.
 */
class SunMoonData(
    val sunAzimuth: Double,
    val sunElevation: Double,
    val moonAzimuth: Double,
    val moonElevation: Double,
    val moonIllumination: Double,
    val moonPhase: MoonPhase,
    val moonLimbAngle: Double,
    val moonDistance: Double,
    val yallopValue: Double
) {
    fun sunAzimuth(): Double = sunAzimuth

    fun sunElevation(): Double = sunElevation

    fun moonAzimuth(): Double = moonAzimuth

    fun moonElevation(): Double = moonElevation

    fun moonIllumination(): Double = moonIllumination

    fun moonPhase(): MoonPhase = moonPhase
}
