package app.ephemeris

import kotlin.math.acos
import kotlin.math.cos

/**
 * Where the primary rainbow stands for the light source of the moment: the sun while it is up
 * (-0.83° or higher), else the moon while it is up and the sun at least 9° below the horizon. The
 * bow is a circle of 42° around the antisolar point, the point opposite the light: its top stands
 * at 42° less the light's elevation, its centre opposite the light's azimuth, and its feet where
 * the circle meets the horizon. Values are NaN when there is no light source, and the feet when
 * the light stands 42° or higher. Angles in degrees.
 */
object RainbowData {
    private const val RADIUS = 42.0

    private var lightAzimuth = Double.NaN
    private var lightElevation = Double.NaN

    /** Takes the light source from the sun's and the moon's positions. */
    fun update(sunAzimuth: Double, sunElevation: Double, moonAzimuth: Double, moonElevation: Double) {
        when {
            sunElevation >= -0.83 -> {
                lightAzimuth = sunAzimuth
                lightElevation = sunElevation
            }
            moonElevation >= -0.83 && sunElevation < -9.0 -> {
                lightAzimuth = moonAzimuth
                lightElevation = moonElevation
            }
            else -> {
                lightAzimuth = Double.NaN
                lightElevation = Double.NaN
            }
        }
    }

    fun lightAzimuth(): Double = lightAzimuth

    fun lightElevation(): Double = lightElevation

    fun rainbowElevation(): Double = RADIUS - lightElevation

    fun centerAzimuth(): Double = (lightAzimuth + 180.0) % 360.0

    fun leftAzimuth(): Double = (centerAzimuth() - halfWidth() + 360.0) % 360.0

    fun rightAzimuth(): Double = (centerAzimuth() + halfWidth()) % 360.0

    /** The azimuth from the centre to a foot: where cos(42°) = cos(light elevation)·cos(it). */
    private fun halfWidth(): Double {
        if (lightElevation.isNaN() || lightElevation >= RADIUS) return Double.NaN
        return Math.toDegrees(acos(cos(Math.toRadians(RADIUS)) / cos(Math.toRadians(lightElevation))))
    }
}
