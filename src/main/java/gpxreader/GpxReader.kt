/*
 * Reads a GPX stream into a Gpx model with the platform pull parser, going down the tree one
 * element at a time. read checks the root and then hands each child to readWaypoint, readTrack or
 * readRoute. Each reader loops over its own children with forEachChild and hands unknown ones to
 * skip. Every step leaves the parser on the end tag of the element it was called on, which is what
 * lets the loops nest. Missing or broken coordinates stop the whole read with an
 * XmlPullParserException.
 */
package gpxreader

import android.util.Xml
import gpx.Gpx
import gpx.GpxPoint
import gpx.GpxRoute
import gpx.GpxTrack
import gpx.GpxWaypoint
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream

/**
 * Reads GPX 1.0/1.1 text with the platform's pull parser: waypoints, tracks (with their segments)
 * and routes, with names, descriptions, symbols and elevations. Other elements are skipped.
 */
class GpxReader {

    /** The document, or null when the root element is not <gpx>. */
    @Throws(IOException::class, XmlPullParserException::class)
    fun read(input: InputStream): Gpx? {
        val parser = Xml.newPullParser()
        // With namespaces off, a prefixed tag keeps its prefix in parser.name ("gpx:wpt"), so
        // every name check goes through localName.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        // Moves to the root start tag, skipping any declaration and whitespace before it.
        parser.nextTag()
        if (localName(parser) != "gpx") {
            return null
        }
        val gpx = Gpx()
        forEachChild(parser) {
            when (localName(parser)) {
                "wpt" -> gpx.waypoints.add(readWaypoint(parser))
                "trk" -> gpx.tracks.add(readTrack(parser))
                "rte" -> gpx.routes.add(readRoute(parser))
                else -> skip(parser)
            }
        }
        return gpx
    }

    private fun readWaypoint(parser: XmlPullParser): GpxWaypoint {
        val lat = coordinate(parser, "lat")
        val lon = coordinate(parser, "lon")
        // A missing or unreadable <ele> leaves 0.0, the value GpxPoint documents for an absent
        // elevation.
        var ele = 0.0
        var name: String? = null
        var desc: String? = null
        var sym: String? = null
        // Each text child is read with nextText, which stops on the child's own end tag, as
        // forEachChild needs.
        forEachChild(parser) {
            when (localName(parser)) {
                "ele" -> ele = number(parser.nextText())
                "name" -> name = parser.nextText().trim()
                "desc" -> desc = parser.nextText().trim()
                "sym" -> sym = parser.nextText().trim()
                else -> skip(parser)
            }
        }
        return GpxWaypoint(lat, lon, ele, name, desc, sym)
    }

    private fun readTrack(parser: XmlPullParser): GpxTrack {
        var name: String? = null
        var desc: String? = null
        val segments = ArrayList<GpxTrack.Segment>()
        forEachChild(parser) {
            when (localName(parser)) {
                "name" -> name = parser.nextText().trim()
                "desc" -> desc = parser.nextText().trim()
                "trkseg" -> {
                    val segment = GpxTrack.Segment()
                    forEachChild(parser) {
                        // The inner loop ends on </trkseg>, so the outer loop goes on with the
                        // next child of <trk>.
                        if (localName(parser) == "trkpt") segment.points.add(readPoint(parser)) else skip(parser)
                    }
                    segments.add(segment)
                }
                else -> skip(parser)
            }
        }
        return GpxTrack(name, desc, segments)
    }

    private fun readRoute(parser: XmlPullParser): GpxRoute {
        var name: String? = null
        var desc: String? = null
        val points = ArrayList<GpxPoint>()
        forEachChild(parser) {
            when (localName(parser)) {
                "name" -> name = parser.nextText().trim()
                "desc" -> desc = parser.nextText().trim()
                "rtept" -> points.add(readPoint(parser))
                else -> skip(parser)
            }
        }
        return GpxRoute(name, desc, points)
    }

    private fun readPoint(parser: XmlPullParser): GpxPoint {
        val lat = coordinate(parser, "lat")
        val lon = coordinate(parser, "lon")
        var ele = 0.0
        forEachChild(parser) {
            if (localName(parser) == "ele") ele = number(parser.nextText()) else skip(parser)
        }
        return GpxPoint(lat, lon, ele)
    }

    /** Runs [block] on each child start tag of the current element; the block consumes the child. */
    private inline fun forEachChild(parser: XmlPullParser, block: () -> Unit) {
        // The loop ends on the first end tag. That is the current element's own only if block
        // consumed each child through its end tag; a child left open would end the loop early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                throw XmlPullParserException("Unexpected end of the GPX file")
            }
            if (parser.eventType == XmlPullParser.START_TAG) {
                block()
            }
        }
    }

    private fun skip(parser: XmlPullParser) {
        // Called on a start tag, so depth starts at 1. For <a><b/></a>: <b> gives 2, </b> gives 1,
        // </a> gives 0, and the parser is left on </a>.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> throw XmlPullParserException("Unexpected end of the GPX file")
            }
        }
    }

    /**
     * "gpx:trkpt" gives "trkpt"; a name with no colon is returned whole.
     */
    private fun localName(parser: XmlPullParser): String = parser.name.substringAfter(':')

    /**
     * A missing or non-numeric lat or lon makes the whole read fail instead of yielding a point at
     * 0.
     */
    private fun coordinate(parser: XmlPullParser, attribute: String): Double =
        parser.getAttributeValue(null, attribute)?.trim()?.toDoubleOrNull()
            ?: throw XmlPullParserException("Missing $attribute in <${parser.name}>", parser, null)

    /**
     * Unparsable text such as "n/a" gives 0.0 rather than an error.
     */
    private fun number(text: String): Double = text.trim().toDoubleOrNull() ?: 0.0
}
