package util

import app.track.parse.CsvTrackParser
import app.track.parse.GpxParser
import com.planitphoto.photo.entity.Marker
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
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
}
