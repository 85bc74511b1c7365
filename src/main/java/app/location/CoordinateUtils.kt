package app.location

import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.R
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLng2
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Coordinates as text in the format the user chose (setting "coordinateFormat", the format's index).
 */
object CoordinateUtils {

    /**
     * The ways a coordinate can be written. Formats up to DD_ONLY have a generated name; a later one
     * names itself with [format], or the first of its alternatives [formats] when [format] is -1.
     */
    enum class CoordinateFormat(val index: Int, val format: Int = -1, val formats: IntArray = IntArray(0)) {
        DD(0), DM(1), DMS(2), DD_ONLY(3);

        /** The labels of the latitude and longitude rows. */
        val labels: Array<String>
            get() = arrayOf(PlanItApp.context.getString(R.string.text_latitude), PlanItApp.context.getString(R.string.text_longitude))

        companion object {
            /** The formats in the order the settings list them. */
            val settingsValues: Array<CoordinateFormat>
                get() = entries.sortedBy { it.index }.toTypedArray()
        }
    }

    var coordinateFormat = CoordinateFormat.DD

    fun format(point: GeoPoint?): CharSequence = if (point == null) "" else getCoordinate(point.latitude, point.longitude, coordinateFormat)

    fun formatCoordinate(latLon: LatLng2, format: CoordinateFormat): CharSequence = getCoordinate(latLon.lat, latLon.lon, format)

    /** "latitude, longitude" in [format]; empty when the point is out of range. */
    fun getCoordinate(lat: Double, lon: Double, format: CoordinateFormat): CharSequence =
        formatParts(lat, lon, format).filter { it.isNotEmpty() }.joinToString(", ")

    /** Latitude and longitude apart in [format]; one empty part when the point is out of range. */
    fun formatParts(lat: Double, lon: Double, format: CoordinateFormat = coordinateFormat): Array<String> {
        if (lat.isNaN() || lon.isNaN() || abs(lat) > 90 || abs(lon) > 180) return arrayOf("")
        return when (format) {
            CoordinateFormat.DD_ONLY -> arrayOf(String.format(Locale.US, "%.6f", lat), String.format(Locale.US, "%.6f", lon))
            else -> arrayOf(formatAngle(lat, format) + " " + (if (lat >= 0) "N" else "S"), formatAngle(lon, format) + " " + (if (lon >= 0) "E" else "W"))
        }
    }

    private fun formatAngle(value: Double, format: CoordinateFormat): String {
        val a = abs(value)
        return when (format) {
            CoordinateFormat.DM -> {
                var d = floor(a)
                var m = (a - d) * 60
                if (String.format(Locale.US, "%.3f", m) == "60.000") { d += 1; m = 0.0 }
                String.format(Locale.US, "%d° %06.3f'", d.toInt(), m)
            }
            CoordinateFormat.DMS -> {
                var s = Math.round(a * 36000) / 10.0
                val d = floor(s / 3600)
                s -= d * 3600
                val m = floor(s / 60)
                s -= m * 60
                String.format(Locale.US, "%d° %02d' %04.1f\"", d.toInt(), m.toInt(), s)
            }
            else -> String.format(Locale.US, "%.5f°", a)
        }
    }

    /** The name of a generated format: its pattern. */
    fun getFormatName(format: CoordinateFormat): String = when (format) {
        CoordinateFormat.DD -> "DD.DDDDD°"
        CoordinateFormat.DM -> "DD° MM.MMM'"
        CoordinateFormat.DMS -> "DD° MM' SS.S\""
        CoordinateFormat.DD_ONLY -> "±DD.DDDDDD"
    }

    /** A coordinate as plain one-line text, for the clipboard. */
    fun cleanCoordinate(text: CharSequence): String = text.toString().replace(Regex("\\s+"), " ").trim()
}
