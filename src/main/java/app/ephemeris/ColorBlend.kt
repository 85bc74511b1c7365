package app.ephemeris

import androidx.core.graphics.ColorUtils

/** This colour blended towards [color] by [ratio] (0 this colour, 1 [color]). */
fun Int.blendColor(color: Int, ratio: Double): Int = ColorUtils.blendARGB(this, color, ratio.coerceIn(0.0, 1.0).toFloat())
