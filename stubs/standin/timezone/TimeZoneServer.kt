// Stand-in server: the time zone services the app asks for a place's zone (the setting
// timezoneProvider: Google's Time Zone API, Bing Maps' TimeZone, GeoNames' timezoneJSON), which
// can't be reached from here. It answers on localhost, in each service's JSON, with the zone of the
// place of zones.tsv (real places and their zones) nearest to the point asked, its offsets
// computed for the request's time:
//   GET /maps/api/timezone/json?location=LAT,LNG&timestamp=SECONDS&key=..   (Google)
//   GET /REST/v1/TimeZone/LAT,LNG?key=..                                   (Bing)
//   GET /timezoneJSON?lat=LAT&lng=LNG                                      (GeoNames)
// The app's requests reach it when the system property timezone.server names it
// (app.location.TimeZoneLookup). Started by stubs/timezone-server.sh, or in-process by tests.
package standin.timezone

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.answer
import standin.distance
import standin.query
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.TimeZone

/** One line of the table: a place and its zone. */
class ZonePlace(val name: String, val lat: Double, val lng: Double, val zone: String)

class TimeZoneServer(private val places: List<ZonePlace>) {
    private var server: HttpServer? = null

    /** Starts on the port (0: any free one) of 127.0.0.1 and returns the port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/maps/api/timezone/json") { exchange ->
            val params = query(exchange)
            val point = params["location"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            val zone = if (point?.size == 2) nearest(point[0], point[1]) else null
            val time = (params["timestamp"]?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)) * 1000
            answer(exchange, if (zone == null) "{\"status\":\"INVALID_REQUEST\"}" else
                "{\"dstOffset\":${(zone.getOffset(time) - zone.rawOffset) / 1000},\"rawOffset\":${zone.rawOffset / 1000}," +
                    "\"status\":\"OK\",\"timeZoneId\":\"${zone.id}\"," +
                    "\"timeZoneName\":\"${zone.getDisplayName(zone.inDaylightTime(java.util.Date(time)), TimeZone.LONG, Locale.US)}\"}")
        }
        http.createContext("/REST/v1/TimeZone/") { exchange ->
            val point = exchange.requestURI.path.substringAfterLast('/').split(',').mapNotNull { it.toDoubleOrNull() }
            val zone = if (point.size == 2) nearest(point[0], point[1]) else null
            if (zone == null) {
                answer(exchange, "{\"statusCode\":400,\"errorDetails\":[\"Invalid point\"]}", 400)
            } else {
                answer(exchange, "{\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{\"timeZone\":{\"ianaTimeZoneId\":\"${zone.id}\"," +
                    "\"utcOffset\":\"${offset(zone.getOffset(System.currentTimeMillis()))}\"}}]}],\"statusCode\":200}")
            }
        }
        http.createContext("/timezoneJSON") { exchange ->
            val params = query(exchange)
            val lat = params["lat"]?.toDoubleOrNull()
            val lng = params["lng"]?.toDoubleOrNull()
            val zone = if (lat != null && lng != null) nearest(lat, lng) else null
            answer(exchange, if (zone == null) "{\"status\":{\"message\":\"invalid lat/lng\",\"value\":14}}" else
                "{\"timezoneId\":\"${zone.id}\",\"rawOffset\":${zone.rawOffset / 3_600_000.0},\"lat\":$lat,\"lng\":$lng}")
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The zone of the place nearest to the point (great-circle distance). */
    fun nearest(lat: Double, lng: Double): TimeZone? =
        places.minByOrNull { distance(lat, lng, it.lat, it.lng) }?.let { TimeZone.getTimeZone(it.zone) }

    private fun offset(millis: Int): String = String.format(Locale.US, "%s%d:%02d", if (millis < 0) "-" else "", Math.abs(millis) / 3_600_000, Math.abs(millis) / 60_000 % 60)



    companion object {
        /** Reads the table: tab-separated lines, "#" lines are comments. */
        fun read(file: File): List<ZonePlace> =
            file.readLines(Charsets.UTF_8).filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val f = line.split('\t')
                ZonePlace(f[0], f[1].toDouble(), f[2].toDouble(), f[3])
            }
    }
}

/** Arguments: the port (default 8092) and the table file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8092
    val file = File(args.getOrNull(1) ?: "stubs/standin/timezone/zones.tsv")
    val actual = TimeZoneServer(TimeZoneServer.read(file)).start(port)
    println("Time zone stand-in on http://127.0.0.1:$actual")
}
