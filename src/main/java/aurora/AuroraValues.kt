package aurora

import app.time.DateRangeChecker
import com.dorvodor.photographertools.common.ColorRes
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Kilometres: the earth's mean radius and the height an aurora is taken to glow at. */
private const val EARTH_RADIUS = 6371.0
private const val AURORA_HEIGHT = 110.0

/** The forecast probability (percent) from which an aurora counts as visible, as SWPC's view line. */
private const val VISIBLE_PROBABILITY = 10

/** This time moved back to a whole multiple of [step] ms, e.g. a 3-hour bucket for 10800000. */
fun Long.roundTo(step: Long): Long = this - Math.floorMod(this, step)

fun Long.alignTo(step: Long): Long = roundTo(step)

fun Long.isFuture(): Boolean = this > DateRangeChecker.now()

/**
 * The NOAA geomagnetic storm level of a Kp value: 0 below storm level, then G1 (Kp 5-) to G5
 * (Kp 9). A value of 10 or more is a provider's value stored with 10 added and counts without it.
 */
private fun Double.stormLevel(): Int {
    val kp = if (this >= 10.0) this - 10.0 else this
    return when {
        kp < 4.5 -> 0
        kp < 5.5 -> 1
        kp < 6.5 -> 2
        kp < 7.5 -> 3
        kp < 8.9 -> 4
        else -> 5
    }
}

fun Double.kpColorRes(): Int = when (stormLevel()) {
    0 -> ColorRes.active_value
    1 -> ColorRes.marker_yellow
    2 -> ColorRes.marker_gold
    3 -> ColorRes.marker_orange
    4 -> ColorRes.marker_red
    else -> ColorRes.marker_magenta
}

fun Double.kpIconRes(): Int = when (stormLevel()) {
    0 -> DrawableRes.legend_kp_4
    1 -> DrawableRes.legend_kp_5
    2 -> DrawableRes.legend_kp_6
    3 -> DrawableRes.legend_kp_7
    4 -> DrawableRes.legend_kp_8
    else -> DrawableRes.legend_kp_9
}

fun Double.kpLabelRes(): Int = when (stormLevel()) {
    0 -> StringRes.text_aurora_quiet
    1 -> StringRes.text_aurora_minor_storm
    2 -> StringRes.text_aurora_moderate_storm
    3 -> StringRes.text_aurora_strong_storm
    4 -> StringRes.text_aurora_severe_storm
    else -> StringRes.text_aurora_extreme_storm
}

/** A longitude (-180 to 180) as the OVATION grid counts it: whole degrees east, 0 to 359. */
fun normalizeLongitude(longitude: Int): Number = Math.floorMod(longitude, 360)

/** This longitude rounded onto the OVATION grid, the longitude half of a forecast-map key. */
fun Double.lonShift(): Int = normalizeLongitude(Math.round(this).toInt()).toInt()

/**
 * The colour of an aurora probability ([value] percent) on a scale whose strongest colour is
 * reached at [scale] percent: green through yellow to red, more opaque as it grows.
 */
fun scaleValue(scale: Int, value: Int): Int {
    val f = (value.toDouble() / scale).coerceIn(0.0, 1.0)
    val red = if (f < 0.5) (510 * f).toInt() else 255
    val green = if (f < 0.5) 255 else (510 * (1 - f)).toInt()
    val alpha = 96 + (159 * f).toInt()
    return (alpha shl 24) or (red shl 16) or (green shl 8)
}

/**
 * The legend icon matching the colour [scaleValue] gives [probability] on [scale]: blank for no
 * chance, then the six Kp legend colours in bands of a sixth of the scale.
 */
fun iconFor(scale: Int, probability: Double): Int {
    if (probability <= 0.0) return DrawableRes.legend_blank
    return when (((probability / scale) * 6).toInt().coerceIn(0, 5)) {
        0 -> DrawableRes.legend_kp_4
        1 -> DrawableRes.legend_kp_5
        2 -> DrawableRes.legend_kp_6
        3 -> DrawableRes.legend_kp_7
        4 -> DrawableRes.legend_kp_8
        else -> DrawableRes.legend_kp_9
    }
}

/**
 * The elevation (degrees) at which the aurora stands seen from [location]: that of the nearest
 * forecast cell whose probability is [VISIBLE_PROBABILITY] or more, glowing [AURORA_HEIGHT] km up.
 * 90 over such a cell; null when no cell qualifies or the nearest lies below the horizon.
 */
fun Map<Pair<Int, Int>, Int>.elevationAt(location: GeoPoint): Double? {
    val lat = Math.toRadians(location.latitude)
    var nearest = Double.MAX_VALUE
    for ((cell, probability) in this) {
        if (probability < VISIBLE_PROBABILITY) continue
        val cellLat = Math.toRadians(cell.first.toDouble())
        val dLon = Math.toRadians(cell.second - location.longitude)
        val c = sin(lat) * sin(cellLat) + cos(lat) * cos(cellLat) * cos(dLon)
        nearest = minOf(nearest, acos(c.coerceIn(-1.0, 1.0)))
    }
    if (nearest == Double.MAX_VALUE) return null
    val r = EARTH_RADIUS + AURORA_HEIGHT
    val elevation = Math.toDegrees(atan2(r * cos(nearest) - EARTH_RADIUS, r * sin(nearest)))
    return if (elevation < 0.0) null else elevation
}
