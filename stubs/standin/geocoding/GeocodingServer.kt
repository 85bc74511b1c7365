// Stand-in server: the OpenStreetMap Nominatim geocoding service (search and reverse), which
// can't be reached from here. It answers on localhost from the small gazetteer file beside it, in
// the JSON the app parses (Nominatim's, with the address parts in every search result):
//   GET /search?q=NAME[&format=json&accept-language=..]  the places matching the name
//   GET /reverse?lat=LAT&lon=LON[&format=json&...]        the place nearest to the point
// The app's requests reach it when the system property photographertools.geocoding.server names
// it (app.search.SearchUrls). Started by stubs/geocoding-server.sh, or in-process by tests.
package standin.geocoding

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.answer
import standin.distance
import standin.query
import java.io.File
import java.net.InetSocketAddress
import java.text.Normalizer

/**
 * One gazetteer line: name, type, latitude, longitude and the address parts (Nominatim keys such
 * as road, city, state, country, country_code) from the smallest to the largest.
 */
class Place(val id: Int, val name: String, val type: String, val lat: Double, val lon: Double, val address: List<Pair<String, String>>) {
    /** The name, then each distinct address part but the country code, as Nominatim writes it. */
    val displayName: String =
        (listOf(name) + address.filter { it.first != "country_code" }.map { it.second }).distinct().joinToString(", ")
}

class GeocodingServer(private val places: List<Place>) {
    private var server: HttpServer? = null

    /** Starts on the port (0: any free one) of 127.0.0.1 and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/search") { answer(it, search(query(it)["q"] ?: "")) }
        http.createContext("/reverse") { exchange ->
            val params = query(exchange)
            val lat = params["lat"]?.toDoubleOrNull()
            val lon = params["lon"]?.toDoubleOrNull()
            if (lat == null || lon == null) {
                answer(exchange, "{\"error\":\"Need coordinates\"}", 400)
            } else {
                answer(exchange, reverse(lat, lon))
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * The places whose name or address holds every word of the query (with neither case nor accents
     * told apart, as Nominatim does: "Reykjavik" finds Reykjavík), at most 10: those named
     * exactly as the query's first part (before a comma) first, then those whose name starts
     * with it, then those whose name holds it, then the rest; in file order within each. An
     * empty query finds nothing.
     */
    fun search(q: String): String {
        val query = fold(q.trim())
        val words = query.split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) {
            return "[]"
        }
        val head = query.substringBefore(',').trim()
        val found = places.filter { place -> words.all { fold(place.displayName).contains(it) } }
            .sortedBy { place ->
                val name = fold(place.name)
                when {
                    name == head -> 0
                    name.startsWith(head) -> 1
                    name.contains(head) -> 2
                    else -> 3
                }
            }
            .take(10)
        return found.joinToString(",", "[", "]") { toJson(it) }
    }

    /** The place nearest to the point (great-circle distance). */
    fun reverse(lat: Double, lon: Double): String {
        val nearest = places.minByOrNull { distance(lat, lon, it.lat, it.lon) }
            ?: return "{\"error\":\"Unable to geocode\"}"
        return toJson(nearest)
    }

    private fun toJson(place: Place): String =
        "{\"place_id\":${place.id},\"lat\":\"${place.lat}\",\"lon\":\"${place.lon}\",\"type\":${text(place.type)}," +
            "\"display_name\":${text(place.displayName)},\"address\":" +
            place.address.joinToString(",", "{", "}") { "${text(it.first)}:${text(it.second)}" } + "}"



    companion object {
        /** The text in lower case without its accents. */
        private fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "").lowercase()

        /** Reads a gazetteer: tab-separated lines, "#" lines are comments. */
        fun read(file: File): List<Place> =
            file.readLines(Charsets.UTF_8).filter { it.isNotBlank() && !it.startsWith("#") }.mapIndexed { i, line ->
                val f = line.split('\t')
                val address = f[4].split(';').map { it.substringBefore('=') to it.substringAfter('=') }
                Place(i + 1, f[0], f[1], f[2].toDouble(), f[3].toDouble(), address)
            }

        private fun text(s: String): String =
            "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}

/** Arguments: the port (default 8091) and the gazetteer file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8091
    val file = File(args.getOrNull(1) ?: "stubs/standin/geocoding/gazetteer.tsv")
    val actual = GeocodingServer(GeocodingServer.read(file)).start(port)
    println("Geocoding stand-in on http://127.0.0.1:$actual")
}
