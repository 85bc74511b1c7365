package util

import app.track.parse.CsvTrackParser
import app.track.parse.GpxParser
import com.planitphoto.photo.entity.Marker
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.abs

object LocationData {
    /**
     * True for coordinates that name no place: not numbers, out of range, or exactly (0, 0), which
     * the app treats as "no fix" everywhere.
     */
    fun isInvalid(latitude: Double, longitude: Double): Boolean =
        latitude.isNaN() || longitude.isNaN() || abs(latitude) > 90.0 || abs(longitude) > 180.0 ||
            (latitude == 0.0 && longitude == 0.0)

    /**
     * The markers of a locations file: a GPX file gives its waypoints, track segments and routes,
     * a CSV file one track. [progress] gets the name of the file being read.
     */
    @Throws(IOException::class)
    fun importMarkers(path: String, progress: (String) -> Unit): List<Marker> {
        val file = File(path)
        progress(file.name)
        val text = file.readText()
        return when (file.extension.lowercase()) {
            "gpx" -> try {
                GpxParser.parseGpx(text)
            } catch (e: XmlPullParserException) {
                throw IOException(e.message, e)
            }
            "csv" -> listOf(CsvTrackParser.parseFlightCsv(file.nameWithoutExtension, text))
            else -> throw IOException("Unsupported file: ${file.name}")
        }
    }

    // City lookups (CityInfoTask): a country's cities are the places its time zones are named
    // after ("Europe/Paris", "America/Argentina/Buenos_Aires"), and a city's info is that zone's id.

    /** The ISO code of the country named name (in English or the device language), or of the code itself; null when none matches. */
    fun findCountryCode(name: String): String? {
        val wanted = name.trim()
        return Locale.getISOCountries().firstOrNull { code ->
            val country = Locale("", code)
            code.equals(wanted, true) || country.getDisplayCountry(Locale.ENGLISH).equals(wanted, true) ||
                country.displayCountry.equals(wanted, true)
        }
    }

    private fun zones(country: String): List<String> =
        android.icu.util.TimeZone.getAvailableIDs(country).filter { it.contains('/') && !it.startsWith("Etc/") }

    private fun cityOf(zone: String): String = zone.substringAfterLast('/').replace('_', ' ')

    /**
     * The zone of the city among inputs in country, or of the country's only zone; otherwise the
     * country's cities (not a String: the caller then lets the user choose).
     */
    fun lookUpCity(country: String, inputs: Array<out String>): Any {
        val zones = zones(country)
        val match = zones.firstOrNull { zone -> inputs.any { cityOf(zone).equals(it.trim(), true) } }
        return match ?: zones.singleOrNull() ?: zones.map { cityOf(it) }
    }

    fun getCities(country: String): Array<String>? = zones(country).map { cityOf(it) }.ifEmpty { null }?.toTypedArray()

    fun getCityInfo(country: String, city: String): String? = zones(country).firstOrNull { cityOf(it) == city }
}
