package constants

import android.content.SharedPreferences

/**
 * Fixed heights and the accepted ranges of the atmosphere settings. Heights are in kilometres, as
 * the elevation code keeps them, except eyeHeight.
 */
object GeoConstants {
    /**
     * The camera's height over the ground: a standing eye, 1.5 m, unless set on the elevation
     * settings page (setting "cameraHeightAdjustment", in metres).
     */
    private var cameraHeight = 0.0015

    fun getDefaultHeight(): Double = cameraHeight

    /** The same eye height in metres, for the transit geometry, which works in metres. */
    fun eyeHeight(): Double = getDefaultHeight() * 1000

    /**
     * The target's height over the ground: the sight line ends on the ground, unless set on the
     * elevation settings page (setting "subjectHeight", in metres).
     */
    private var subjectHeight = 0.0

    fun getTargetHeight(): Double = subjectHeight

    /** Takes the heights stored on the elevation settings page. */
    fun loadHeights(preferences: SharedPreferences) {
        preferences.getString("cameraHeightAdjustment", null)?.toDoubleOrNull()?.let { cameraHeight = it / 1000 }
        preferences.getString("subjectHeight", null)?.toDoubleOrNull()?.let { subjectHeight = it / 1000 }
    }

    /** Air temperature for refraction, in °C: -100 to 100. */
    fun isTemperatureInRange(celsius: Double): Boolean = celsius in -100.0..100.0

    /** Air pressure for refraction, in hPa: 800 to 1200. */
    fun isPressureInRange(hectopascals: Double): Boolean = hectopascals in 800.0..1200.0
}
