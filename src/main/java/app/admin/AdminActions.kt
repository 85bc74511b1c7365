package app.admin

import com.dorvodor.photographertools.common.MainActivity
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import ephemeris.geo.LatLngBounds2
import kotlin.concurrent.thread

/** Moderation helpers over the community markers. */
object AdminActions {
    /** Published markers counted per author name, read off the main thread; null when the server fails. */
    fun fetchMarkers(callback: (MutableMap<String, Int?>?) -> Unit) {
        thread {
            val counts: MutableMap<String, Int?>? = try {
                val map = HashMap<String, Int?>()
                var skip = 0
                while (true) {
                    val page = ParseQuery.getQuery<ParseObject>("Marker").whereNotEqualTo("delete", true)
                        .include("author").setLimit(1000).setSkip(skip).find()
                    for (o in page) {
                        val name = o.getParseUser("author")?.username ?: continue
                        map[name] = (map[name] ?: 0) + 1
                    }
                    if (page.size < 1000) break
                    skip += page.size
                }
                map
            } catch (e: ParseException) {
                null
            }
            callback(counts)
        }
    }

    /** The author with the most markers. */
    fun pickTopAuthor(markersByAuthor: MutableMap<String, Int?>): String =
        markersByAuthor.maxByOrNull { it.value ?: 0 }!!.key

    /** Hands the map's visible region to action. */
    fun moveVisibleMarkers(action: (LatLngBounds2) -> Unit) {
        MainActivity.shared.map?.visibleRegion?.let(action)
    }
}
