package com.planitphoto.photo

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import org.json.JSONArray
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Number and text formatting shared by the whole app.
 *
 * Numbers use "." as the decimal mark and no grouping, so a formatted value put in an input
 * field reads back through parseDouble. Lengths come in metres and are shown in metric or
 * imperial units after setImperialUnits; the unit names are the app's (see UnitNames).
 */
object StringUtils {
    /**
     * The names of the length units, which the app gives from its resources: metre, kilometre,
     * foot and mile. The formatters without it use these symbols.
     */
    class UnitNames(
        val meter: String = "m",
        val kilometer: String = "km",
        val foot: String = "ft",
        val mile: String = "mi",
    )

    private val symbols = UnitNames()
    private const val FEET_PER_METER = 1 / 0.3048
    private const val FEET_PER_MILE = 5280.0

    private var imperial = false

    /** Switches every length formatter between metres/kilometres and feet/miles. */
    @JvmStatic
    fun setImperialUnits(imperial: Boolean) {
        this.imperial = imperial
    }

    @JvmStatic
    fun isImperial(): Boolean = imperial

    /** True when lengths are typed and shown in feet. */
    @JvmStatic
    val isFtUnit: Boolean
        get() = imperial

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

    /** [value] with at most [decimals] decimals, trailing zeros dropped: 2.50 gives "2.5". */
    private fun decimals(value: Double, decimals: Int): String {
        if (value.isNaN()) return value.toString()
        if (value.isInfinite()) return if (value > 0) "∞" else "-∞"
        val text = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        return if (text == "-0") "0" else text
    }

    // Plain numbers

    /** A number with at most two decimals: 1.2427 gives "1.24", 2.0 gives "2". */
    @JvmStatic
    fun formatNumber(value: Number): String = decimals(value.toDouble(), 2)

    @JvmStatic
    fun formatDecimal(value: Number): String = decimals(value.toDouble(), 2)

    @JvmStatic
    fun formatDecimal(value: Number, digits: Int): String = decimals(value.toDouble(), digits)

    @JvmStatic
    fun formatDouble(value: Double): String = decimals(value, 2)

    @JvmStatic
    fun formatFloat(value: Double): String = decimals(value, 2)

    @JvmStatic
    fun formatValue(value: Double): String = decimals(value, 2)

    /** A whole number in the user's locale, with grouping: 12345 gives "12,345". */
    @JvmStatic
    fun formatInt(value: Int): String = NumberFormat.getIntegerInstance().format(value)

    @JvmStatic
    fun formatCount(count: Number): String = NumberFormat.getIntegerInstance().format(count.toLong())

    /** A number followed by its unit: "12 px". */
    @JvmStatic
    fun formatWithUnit(value: Number, unit: String): String = formatNumber(value) + " " + unit

    /** [fraction] as a percentage, whole when [whole] is set: 0.354 gives "35%" or "35.4%". */
    @JvmStatic
    fun formatPercent(fraction: Number, whole: Boolean): String =
        decimals(fraction.toDouble() * 100, if (whole) 0 else 1) + "%"

    @JvmStatic
    fun formatPercent(fraction: Number): String = formatPercent(fraction, false)

    @JvmStatic
    fun formatPercentage(fraction: Number, whole: Boolean): String = formatPercent(fraction, whole)

    /** The moon's illuminated fraction as a percentage, as the calendar shows it. */
    @JvmStatic
    fun formatPhase(fraction: Double): String = formatPercent(fraction, true)

    /** The moon's illuminated fraction as a percentage, as the event texts show it. */
    @JvmStatic
    fun formatTimeSpan(fraction: Double): CharSequence = formatPercent(fraction, false)

    /** A grade as a percentage, with a sign when [signed]: 0.052 gives "+5.2%". */
    @JvmStatic
    fun formatGrade(fraction: Double, signed: Boolean): String {
        val text = formatPercent(fraction, false)
        return if (signed && fraction > 0) "+$text" else text
    }

    /** An index without a unit, such as Shenandoah's hiking difficulty. */
    @JvmStatic
    fun formatSlope(value: Double): String = decimals(value, 0)

    /** A Kp index with at most one decimal: 3.33 gives "3.3". */
    @JvmStatic
    fun formatKp(kp: Double): String = decimals(kp, 1)

    /** A meteor shower's zenithal hourly rate, whole. */
    @JvmStatic
    fun formatZhr(zhr: Number): String = decimals(zhr.toDouble(), 0)

    /** A meteor shower's population index, with one decimal. */
    @JvmStatic
    fun formatPopulationIndex(r: Number): String = decimals(r.toDouble(), 1)

    /** A map zoom level, whole unless it has a fraction. */
    @JvmStatic
    fun formatZoom(zoom: Number): String = decimals(zoom.toDouble(), 1)

    /** An f-number: "f/2.8". */
    @JvmStatic
    fun formatAperture(aperture: Double): String = "f/" + decimals(aperture, 1)

    /** A focal length in millimetres, the number alone (it is typed back): "24.5". */
    @JvmStatic
    fun formatFocalLength(focalLength: Double): String = decimals(focalLength, 1)

    /** An angle of view, the number alone (it is typed back); longer lenses get more decimals. */
    @JvmStatic
    fun formatAov(aov: Double, focalLength: Double): String = decimals(aov, aovDecimals(focalLength))

    private fun aovDecimals(focalLength: Double): Int = if (focalLength < 100) 1 else 2

    /** A size in bytes: 20000000 gives "20 MB". */
    @JvmStatic
    fun formatSize(bytes: Number): String {
        var value = bytes.toDouble()
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var i = 0
        while (abs(value) >= 1000 && i < units.size - 1) {
            value /= 1000
            i++
        }
        return decimals(value, if (i == 0) 0 else 1) + " " + units[i]
    }

    // Angles, in degrees

    @JvmStatic
    fun formatAngle(degrees: Number): String = decimals(degrees.toDouble(), 1) + "°"

    @JvmStatic
    fun formatAngle(degrees: Number, digits: Int): String = decimals(degrees.toDouble(), digits) + "°"

    /** An angle of view, with the decimals formatAov gives for [focalLength]. */
    @JvmStatic
    fun formatAngle(degrees: Number, focalLength: Double): String = formatAov(degrees.toDouble(), focalLength) + "°"

    /** The number alone, for an input field. */
    @JvmStatic
    fun formatAngleValue(degrees: Double): String = decimals(degrees, 1)

    @JvmStatic
    fun formatDegree(degrees: Double, digits: Int): String = formatAngle(degrees, digits)

    @JvmStatic
    fun formatDegree(degrees: Double): String = formatAngle(degrees)

    /** Whole degrees: "12°". */
    @JvmStatic
    fun formatDegrees(degrees: Double): String = formatAngle(degrees, 0)

    @JvmStatic
    fun formatAzimuth(azimuth: Number): String = formatAngle(azimuth)

    @JvmStatic
    fun formatBearing(bearing: Double): String = formatAngle(bearing)

    @JvmStatic
    fun formatElevation(elevation: Number): String = formatAngle(elevation)

    @JvmStatic
    fun formatTilt(tilt: Number): String = formatAngle(tilt)

    @JvmStatic
    fun formatElongation(elongation: Double): String = formatAngle(elongation)

    /** A star trail's length in degrees. */
    @JvmStatic
    fun formatTrail(degrees: Number, digits: Int): String = formatAngle(degrees, digits)

    /** A small angle in degrees, arc seconds or arc minutes: 0.25 gives "15′". */
    @JvmStatic
    fun formatAngularSize(degrees: Number): String {
        val d = abs(degrees.toDouble())
        return when {
            d >= 1 -> formatAngle(d)
            d * 60 >= 1 -> decimals(d * 60, 1) + "′"
            else -> decimals(d * 3600, 1) + "″"
        }
    }

    /** The widest angle text, for a column that must fit every value. */
    @JvmStatic
    fun dummyAngleText(): String = "-00.0°"

    // Lengths, given in metres

    /** Decimals shown for kilometres and miles. */
    @JvmStatic
    fun precision(): Int = 1

    private fun largeDecimals(value: Double): Int = if (abs(value) < 10) 2 else if (abs(value) < 100) precision() else 0

    /** [meters] as number and unit: ["850", " m"], ["12.3", " km"], or feet and miles. */
    @JvmStatic
    fun formatDistanceParts(units: UnitNames, meters: Number): Array<String> {
        val m = meters.toDouble()
        if (imperial) {
            val feet = m * FEET_PER_METER
            if (abs(feet) < FEET_PER_MILE) return arrayOf(decimals(feet, 0), " " + units.foot)
            val miles = feet / FEET_PER_MILE
            return arrayOf(decimals(miles, largeDecimals(miles)), " " + units.mile)
        }
        if (abs(m) < 1000) return arrayOf(decimals(m, 0), " " + units.meter)
        val km = m / 1000
        return arrayOf(decimals(km, largeDecimals(km)), " " + units.kilometer)
    }

    @JvmStatic
    fun formatDistance(units: UnitNames, meters: Number): String = formatDistanceParts(units, meters).joinToString("")

    @JvmStatic
    fun formatDistance(meters: Number): String = formatDistance(symbols, meters)

    /** A hyperfocal distance. */
    @JvmStatic
    fun formatShtterSpeed(units: UnitNames, meters: Number): String = formatDistance(units, meters)

    /** A rocket's altitude. */
    @JvmStatic
    fun formatAltitude(units: UnitNames, meters: Number): String = formatDistance(units, meters)

    /** As formatDistance, with at most one decimal and no space before the unit: "1.2km". */
    @JvmStatic
    fun formatShortDistance(units: UnitNames, meters: Number): String {
        val parts = formatDistanceParts(units, meters)
        return decimals(parts[0].toDouble(), 1) + parts[1].trim()
    }

    /** Always in metres or feet, never kilometres or miles. */
    @JvmStatic
    fun formatDistanceMeter(units: UnitNames, meters: Number): String = formatHeight(units, meters)

    /** A height in metres or feet: ["1234", " m"]; below ten, with one decimal: ["1.5", " m"]. */
    @JvmStatic
    fun formatHeightParts(units: UnitNames, meters: Number): Array<String> {
        val value = if (imperial) meters.toDouble() * FEET_PER_METER else meters.toDouble()
        return arrayOf(decimals(value, if (abs(value) < 10) 1 else 0), " " + if (imperial) units.foot else units.meter)
    }

    @JvmStatic
    fun formatHeight(units: UnitNames, meters: Number): String = formatHeightParts(units, meters).joinToString("")

    @JvmStatic
    fun formatHeight(meters: Number): String = formatHeight(symbols, meters)

    @JvmStatic
    fun formatElevation(units: UnitNames, meters: Number): String = formatHeight(units, meters)

    /** A length in metres or feet with one decimal: "45.6 m". */
    @JvmStatic
    fun formatLength(units: UnitNames, meters: Number): String {
        val value = if (imperial) meters.toDouble() * FEET_PER_METER else meters.toDouble()
        return decimals(value, 1) + " " + if (imperial) units.foot else units.meter
    }

    /** A length already in the user's unit, the number alone (it is typed back). */
    @JvmStatic
    fun formatLength(value: Double): String = decimals(value, 2)

    /** An area in square metres: m² below a square kilometre, else km² (ft² and mi² in imperial). */
    @JvmStatic
    fun formatArea(units: UnitNames, squareMeters: Number): String {
        val m2 = squareMeters.toDouble()
        if (imperial) {
            val ft2 = m2 * FEET_PER_METER * FEET_PER_METER
            val mi2 = ft2 / (FEET_PER_MILE * FEET_PER_MILE)
            return if (mi2 < 1) decimals(ft2, 0) + " " + units.foot + "²" else decimals(mi2, largeDecimals(mi2)) + " " + units.mile + "²"
        }
        val km2 = m2 / 1e6
        return if (km2 < 1) decimals(m2, 0) + " " + units.meter + "²" else decimals(km2, largeDecimals(km2)) + " " + units.kilometer + "²"
    }

    /** The widest length text, for a column that must fit every value. */
    @JvmStatic
    fun dummyText(units: UnitNames): String {
        val names = if (imperial) listOf(units.foot, units.mile) else listOf(units.meter, units.kilometer)
        return "-0000 " + names.maxByOrNull { it.length }
    }

    // Speeds, given in km/h

    @JvmStatic
    fun formatSpeed(kmh: Double): String =
        if (imperial) decimals(kmh / 1.609344, 0) + " mph" else decimals(kmh, 0) + " km/h"

    /** The speed in km/h, mph and knots. */
    @JvmStatic
    fun formatSpeedDetails(kmh: Double): String =
        decimals(kmh, 0) + " km/h, " + decimals(kmh / 1.609344, 0) + " mph, " + decimals(kmh / 1.852, 0) + " kn"

    // Durations

    /** A duration in milliseconds: "1h 05m", "5m 03s", "2.5s". */
    @JvmStatic
    fun formatDuration(millis: Long): String = formatDuration(millis.toDouble())

    @JvmStatic
    fun formatDuration(millis: Double): String {
        val sign = if (millis < 0) "-" else ""
        val seconds = abs(millis) / 1000
        if (seconds < 60) return sign + decimals(seconds, if (seconds < 10) 2 else 1) + "s"
        val total = seconds.roundToLong()
        val h = total / 3600
        val m = total / 60 % 60
        val s = total % 60
        return sign + if (h > 0) String.format(Locale.ROOT, "%dh %02dm", h, m) else String.format(Locale.ROOT, "%dm %02ds", m, s)
    }

    /** A duration in seconds, such as a countdown. */
    @JvmStatic
    fun formatDuration(seconds: Int): String = formatDuration(seconds * 1000.0)

    @JvmStatic
    fun formatSeconds(seconds: Double): String = formatDuration(seconds * 1000)

    /** A number of hours as days and hours: 27 gives "1d 3h", 5 gives "5h". */
    @JvmStatic
    fun formatDays(hours: Int): String = if (hours >= 24) "${hours / 24}d ${hours % 24}h" else "${hours}h"

    // Parsing

    /** The number in [text], with "." or "," as the decimal mark; NaN when there is none. */
    @JvmStatic
    fun parseDouble(text: String): Double = text.trim().replace(',', '.').toDoubleOrNull() ?: Double.NaN

    /** As parseDouble, but 0 when the text holds no number. */
    @JvmStatic
    fun s2d(text: String): Double = parseDouble(text).let { if (it.isNaN()) 0.0 else it }

    /** The number at the start of [text], such as 1.5 in "1.5 m"; NaN when there is none. */
    @JvmStatic
    fun parseNumber(text: String): Double =
        Regex("^[+-]?\\d*[.,]?\\d+").find(text.trim())?.value?.let { parseDouble(it) } ?: Double.NaN

    /** Keys in a map of bearings, so that equal bearings meet whatever their rounding noise. */
    @JvmStatic
    fun roundKey(value: Double): Double = round(value, 2)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    // Text

    /** [text] trimmed with full-width digits and letters made plain (NFKC); null gives "". */
    @JvmStatic
    fun normalize(text: String?): CharSequence = if (text == null) "" else Normalizer.normalize(text.trim(), Normalizer.Form.NFKC)

    /** A file name in composed Unicode (NFC), as names from other systems may come decomposed. */
    @JvmStatic
    fun normalizeName(name: String): String = Normalizer.normalize(name, Normalizer.Form.NFC)

    /** Adds [name] to a comma-separated list of names unless it is there already. */
    @JvmStatic
    fun appendName(names: String?, name: String): String {
        if (names.isNullOrEmpty()) return name
        return if (names.split(",").any { it.trim() == name }) names else "$names,$name"
    }

    /** The present parts joined with ", "; null when there are none. */
    @JvmStatic
    fun join(parts: List<String>): String? = if (parts.isEmpty()) null else parts.joinToString(", ")

    /** The tags in a comma-separated tag text, trimmed and without empty ones. */
    @JvmStatic
    fun splitTags(tags: String?): MutableList<String> =
        tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toMutableList() ?: ArrayList()

    @JvmStatic
    fun joinTags(tags: List<String>): String = tags.joinToString(",")

    /** The strings of a JSON array such as ["a","b"]. */
    @JvmStatic
    fun splitList(json: String): List<String> {
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getString(it) }
    }

    @JvmStatic
    fun isSame(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun isEmail(text: String): Boolean = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(text)

    /** True when [email] holds a character outside those an address may use (RFC 5322 atoms). */
    @JvmStatic
    fun hasInvalidEmailChars(email: String): Boolean = email.any { it !in 'a'..'z' && it !in 'A'..'Z' && it !in '0'..'9' && it !in ".@!#$%&'*+/=?^_`{|}~-" }

    /** The extension of [path] with its dot, such as ".jpg"; "" when it has none. */
    @JvmStatic
    fun getFileExtension(path: String): String {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot <= 0) "" else name.substring(dot)
    }

    @JvmStatic
    fun concat(vararg parts: CharSequence): CharSequence = TextUtils.concat(*parts)

    /** [first] and [second] joined by [separator]. */
    @JvmStatic
    fun joinRange(first: CharSequence, second: CharSequence, separator: CharSequence): CharSequence =
        TextUtils.concat(first, separator, second)

    /** A range with its unit once at the end: "1.2 - 3.4 m". */
    @JvmStatic
    fun joinRange(low: CharSequence, separator: CharSequence, high: CharSequence, unit: CharSequence): CharSequence =
        TextUtils.concat(low, separator, high, unit)

    /** [text] with [part] in bold. */
    @JvmStatic
    fun emphasize(text: CharSequence, part: String): CharSequence =
        span(text, mapOf(part to { StyleSpan(Typeface.BOLD) }))

    /** [text] with each key of [colors] shown in its colour. */
    @JvmStatic
    fun colorize(text: CharSequence, colors: Map<String, Int>): CharSequence =
        span(text, colors.mapValues { (_, color) -> { ForegroundColorSpan(color) } })

    /** [text] at [proportion] of the normal size. */
    @JvmStatic
    fun relativeSize(text: CharSequence, proportion: Float): CharSequence {
        val result = SpannableString(text)
        result.setSpan(RelativeSizeSpan(proportion), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return result
    }

    private fun span(text: CharSequence, spans: Map<String, () -> Any>): CharSequence {
        val result = SpannableString(text)
        for ((part, newSpan) in spans) {
            if (part.isEmpty()) continue
            var start = TextUtils.indexOf(text, part)
            while (start >= 0) {
                result.setSpan(newSpan(), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = TextUtils.indexOf(text, part, start + part.length)
            }
        }
        return result
    }
}
