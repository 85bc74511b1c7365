package app.ephemeris

import astro.MoonPhase
import ephemeris.SunMoonData

/**
 * An event at one time, with where the sun, the moon, the Milky Way centre and the top of the
 * Milky Way's arch stand then (degrees; azimuths from north through east). The moon's distance is
 * in thousands of km, its angle the position angle of its bright limb.
 */
class BodyEvent(
    time: Long?,
    type: EventType,
    detail: Any?,
    private val sunMoon: SunMoonData,
    private val center: DoubleArray,
    private val arch: DoubleArray
) : EphemerisEvent(time, type, detail) {
    fun sunAzimuth(): Double = sunMoon.sunAzimuth

    fun sunElevation(): Double = sunMoon.sunElevation

    fun moonAzimuth(): Double = sunMoon.moonAzimuth

    fun moonElevation(): Double = sunMoon.moonElevation

    fun moonPhase(): MoonPhase? = sunMoon.moonPhase

    fun moonDistance(): Double = sunMoon.moonDistance

    fun moonIllumination(): Double = sunMoon.moonIllumination

    fun moonAngle(): Double = sunMoon.moonLimbAngle

    fun centerAzimuth(): Double = center[0]

    fun centerElevation(): Double = center[1]

    fun archAzimuth(): Double = arch[0]

    fun archElevation(): Double = arch[1]
}
