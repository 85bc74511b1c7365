package com.planitphoto.photo

import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Number and text formatting shared by the whole app.
 */
object StringUtils {
    /** Rounds [value] to [decimals] decimal places. */
    @JvmStatic
    fun round(value: Double, decimals: Int): Double {
        val scale = 10.0.pow(decimals)
        return (value * scale).roundToLong() / scale
    }

    /** A latitude or longitude with six decimals, as the app shows and stores coordinates. */
    @JvmStatic
    fun formatCoordinate(value: Double): String = String.format(Locale.US, "%.6f", value)

    /** A latitude or longitude rounded to five decimals (about a metre), trailing zeros dropped. */
    @JvmStatic
    fun formatRounded(value: Double): String = round(value, 5).toBigDecimal().stripTrailingZeros().toPlainString()
}
