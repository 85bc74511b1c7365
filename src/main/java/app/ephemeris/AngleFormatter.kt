package app.ephemeris

import celestial.CelestialEvent
import com.dorvodor.photographertools.common.DrawableRes
import java.util.Locale

/**
 * Icons and short texts of what the ephemeris pages show: the moon's phase icon and a star's
 * catalogue description.
 */
object AngleFormatter {
    /** The phase icon shown while the moon's position is switched on. */
    fun selectedIcon(illumination: Double, limbAngle: Double): Int = icon(illumination, limbAngle, true, false)

    /**
     * The phase icon nearest to how the moon looks: new under a quarter lit, full over three
     * quarters, else the quarter with its bright limb on the side it faces (the limb angle counts
     * from the top, anticlockwise, so 180-360 is the right). mirrored swaps the two quarters. There
     * is one set of icons, so selected draws the same.
     */
    @Suppress("UNUSED_PARAMETER")
    fun icon(illumination: Double, limbAngle: Double, selected: Boolean, mirrored: Boolean): Int {
        if (illumination.isNaN() || illumination < 0.25) return DrawableRes.label_new_moon
        if (illumination > 0.75) return DrawableRes.label_full_moon
        val litRight = ((limbAngle % 360.0) + 360.0) % 360.0 > 180.0
        return if (litRight != mirrored) DrawableRes.label_first_quarter else DrawableRes.label_last_quarter
    }

    /** A star's catalogue line: its magnitude, right ascension and declination. */
    fun describe(event: CelestialEvent): String {
        val ra = ((event.ra / 15.0) % 24.0 + 24.0) % 24.0
        val hours = ra.toInt()
        val minutes = ((ra - hours) * 60).toInt()
        val declination = String.format(Locale.US, "%+.1f°", event.dec)
        val magnitude = if (event.magnitude.isNaN()) "" else String.format(Locale.US, "m %.2f, ", event.magnitude)
        return magnitude + String.format(Locale.US, "RA %dh%02dm, Dec ", hours, minutes) + declination
    }

    /**
     * The rainbow's light source as the rainbow page names it: the sun while it is up (-0.83° or
     * higher), else the moon (with its lit fraction) while it is up and the sun at least 9° below
     * the horizon; Sun or Moon mode names that body whatever its place; "unknown" without a light.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getLightSourceLabel(
        context: android.content.Context, sunElevation: Double, moonElevation: Double, moonIllumination: Double,
        moonAzimuth: Double, mode: LightRepository.DisplayMode
    ): String {
        val sun = mode == LightRepository.DisplayMode.Sun ||
            (mode == LightRepository.DisplayMode.Auto && sunElevation >= -0.83)
        val moon = mode == LightRepository.DisplayMode.Moon ||
            (mode == LightRepository.DisplayMode.Auto && moonElevation >= -0.83 && sunElevation < -9.0)
        return when {
            sun -> context.getString(com.dorvodor.photographertools.common.StringRes.text_sun)
            moon -> context.getString(com.dorvodor.photographertools.common.StringRes.text_moon) + " (" +
                com.planitphoto.photo.StringUtils.formatPercent(moonIllumination) + ")"
            else -> context.getString(com.dorvodor.photographertools.common.StringRes.text_unknown_value)
        }
    }
}
