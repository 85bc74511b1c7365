/*
 * Draws the placemarks of a KML stream on a Tencent, Baidu or AMap map object, chosen by its
 * runtime type. load parses the whole stream into Placemarks first, then draws each one. Every
 * overlay drawn leaves a callback in removers, so release can take them all off later. For each
 * placemark, only its name, the kind of its geometry and its points as [latitude, longitude] pairs
 * are kept. A map of any other type, or null, gets nothing drawn.
 */
package kml

import android.content.Context
import android.graphics.Color
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import com.amap.api.maps.AMap
import com.baidu.mapapi.map.BaiduMap
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.amap.api.maps.model.LatLng as ALatLng
import com.baidu.mapapi.model.LatLng as BLatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLng as TLatLng

/**
 * Draws a KML document's placemarks (points, lines, polygons) on a Tencent, Baidu or AMap map,
 * which have no KML support of their own; release() takes them off again.
 */
class KmlLoader(private val map: Any?, private val stream: InputStream?, private val context: Context) {
    /**
     * kind is "Point", "LineString" or "Polygon"; each entry of points is [lat, lng].
     */
    private class Placemark(val name: String?, val kind: String, val points: List<DoubleArray>)

    /**
     * One callback per overlay added by draw. release runs them and clears the list, so a second
     * release does nothing.
     */
    private val removers = ArrayList<() -> Unit>()

    @Throws(XmlPullParserException::class, IOException::class)
    fun load() {
        /**
         * Parsing finishes before drawing starts, so a parse error leaves the map untouched.
         */
        for (p in parse()) draw(p)
    }

    fun release() {
        removers.forEach { it() }
        removers.clear()
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parse(): List<Placemark> {
        val result = ArrayList<Placemark>()
        val parser = Xml.newPullParser()
        // A null stream fails here as an IOException, before any parsing.
        parser.setInput(stream ?: throw IOException("no KML"), null)
        var name: String? = null
        var kind: String? = null
        var inPlacemark = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // kind starts as null at each <Placemark>. A <name> counts only before the first
                // geometry tag, so a name inside the geometry is not taken. After a Polygon's
                // first <coordinates> (its outer ring), kind becomes "done", so inner rings are
                // ignored. A later geometry tag of the same placemark then resets kind. After a
                // Point or LineString, kind stays set, so any further <coordinates> in that
                // placemark are drawn with that same kind.
                when (parser.name) {
                    "Placemark" -> { inPlacemark = true; name = null; kind = null }
                    "name" -> if (inPlacemark && kind == null) name = parser.nextText()
                    "Point", "LineString", "Polygon" -> if (kind == null || kind == "done") kind = parser.name
                    "coordinates" -> if (inPlacemark && kind != null && kind != "done") {
                        result.add(Placemark(name, kind, coordinates(parser.nextText())))
                        if (kind == "Polygon") kind = "done"
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "Placemark") {
                // Marks that the placemark has ended, so any <coordinates> after it are not taken
                // until the next <Placemark>.
                inPlacemark = false
            }
            event = parser.next()
        }
        return result
    }

    /** "lng,lat[,alt] lng,lat ..." as [lat, lng] pairs. */
    private fun coordinates(text: String): List<DoubleArray> =
        text.trim().split(Regex("\\s+")).mapNotNull { tuple ->
            val v = tuple.split(",")
            // KML puts longitude first: "2.35,48.85,35" gives [48.85, 2.35]. A tuple without two
            // numbers is dropped, so blank text gives an empty list.
            val lng = v.getOrNull(0)?.toDoubleOrNull()
            val lat = v.getOrNull(1)?.toDoubleOrNull()
            if (lat != null && lng != null) doubleArrayOf(lat, lng) else null
        }

    private fun draw(p: Placemark) {
        // One opaque stroke color, with a fill of the same color at alpha 64 of 255.
        val stroke = Color.rgb(0, 102, 204)
        val fill = Color.argb(64, 0, 102, 204)
        // A when on the map's type; a map of another type, or null, matches no branch.
        when (map) {
            is TencentMap -> {
                val points = p.points.map { TLatLng(it[0], it[1]) }
                // Any kind other than Point or LineString is drawn as a polygon; a Point uses only
                // its first pair.
                when (p.kind) {
                    "Point" -> map.addMarker(com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions(points[0]).title(p.name)).let { removers.add(it::remove) }
                    "LineString" -> map.addPolyline(com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions().addAll(points).color(stroke).width(4f)).let { removers.add(it::remove) }
                    else -> map.addPolygon(com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions().addAll(points).strokeColor(stroke).fillColor(fill).strokeWidth(4f)).let { removers.add(it::remove) }
                }
            }
            is BaiduMap -> {
                val points = p.points.map { BLatLng(it[0], it[1]) }
                // Baidu builds all three shapes as overlay options, and a single addOverlay adds
                // them.
                val options = when (p.kind) {
                    "Point" -> com.baidu.mapapi.map.MarkerOptions().position(points[0]).title(p.name)
                        .icon(com.baidu.mapapi.map.BitmapDescriptorFactory.fromBitmap(dot()))
                    "LineString" -> com.baidu.mapapi.map.PolylineOptions().points(points).color(stroke).width(4)
                    else -> com.baidu.mapapi.map.PolygonOptions().points(points).stroke(com.baidu.mapapi.map.Stroke(4, stroke)).fillColor(fill)
                }
                map.addOverlay(options).let { removers.add(it::remove) }
            }
            is AMap -> {
                val points = p.points.map { ALatLng(it[0], it[1]) }
                when (p.kind) {
                    "Point" -> map.addMarker(com.amap.api.maps.model.MarkerOptions().position(points[0]).title(p.name)).let { removers.add(it::remove) }
                    "LineString" -> map.addPolyline(com.amap.api.maps.model.PolylineOptions().addAll(points).color(stroke).width(4f)).let { removers.add(it::remove) }
                    else -> map.addPolygon(com.amap.api.maps.model.PolygonOptions().addAll(points).strokeColor(stroke).fillColor(fill).strokeWidth(4f)).let { removers.add(it::remove) }
                }
            }
        }
    }

    /** Baidu markers need an icon: a plain dot. */
    private fun dot(): android.graphics.Bitmap {
        // 12 dp, at least 8 px: density 2.0 gives 24 px, and density 0.5 gives 6 px, raised to 8.
        val size = (12 * context.resources.displayMetrics.density).toInt().coerceAtLeast(8)
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 102, 204) }
        // A radius of half the size, centred, makes a filled circle touching all four edges of the
        // bitmap.
        android.graphics.Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bitmap
    }
}
