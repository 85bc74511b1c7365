/*
 * Converts GPX text into Markers: GpxReader reads the text as UTF-8 bytes, and a null result
 * becomes an IOException. Waypoints become point markers, and each track segment and each route
 * becomes one line marker. All markers are appended to one list in that order: waypoints, then
 * tracks, then routes. Line shapes are space-separated "longitude,latitude,elevation" tokens, and
 * the first point gives the marker position.
 */
package app.track.parse

import com.planitphoto.photo.entity.Marker
import gpx.GpxRoute
import gpx.GpxTrack
import gpx.GpxWaypoint
import gpxreader.GpxReader
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.xmlpull.v1.XmlPullParserException

object GpxParser {
    /**
     * Parses GPX content into markers for its waypoints, tracks and routes.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseGpx(gpxContent: String): List<Marker> {
        val markers = ArrayList<Marker>()
        val file = GpxReader().read(gpxContent.byteInputStream(StandardCharsets.UTF_8))
            ?: throw IOException("Failed to read the GPX file")

        val wayPoints = file.waypoints
        // Null or empty collections are skipped, so a GPX file with no content returns an empty
        // list rather than failing.
        if (wayPoints != null && wayPoints.size > 0) {
            addWayPoints(markers, wayPoints)
        }
        val tracks = file.tracks
        if (tracks != null && tracks.size > 0) {
            addTracks(markers, tracks)
        }
        val routes = file.routes
        if (routes != null && routes.size > 0) {
            addRoutes(markers, routes)
        }

        return markers
    }

    /**
     * Creates one marker per waypoint with its name, description and an icon derived from its
     * symbol by ElevationAvailability.fromSymbol. These markers get no type or shape.
     */
    fun addWayPoints(markers: ArrayList<Marker>, wayPoints: List<GpxWaypoint>) {
        for (wayPoint in wayPoints) {
            val label = wayPoint.name
            val description = wayPoint.description
            val symbol = wayPoint.symbol

            val marker = Marker()
            markers.add(
                marker.setPosition(wayPoint.latitude.toDouble(), wayPoint.longitude.toDouble())
                    .setName(label)
                    .setDescription(description)
                    .setIcon(ElevationAvailability.fromSymbol(symbol))
            )
        }
    }

    /**
     * Each segment of a track gets its own marker, so a track with three segments yields three
     * markers that share the track's name and description. A null name becomes an empty string.
     */
    fun addTracks(markers: ArrayList<Marker>, tracks: MutableList<GpxTrack>) {
        for (track in tracks) {
            val label = track.name
            val description = track.description
            val segments = track.segments

            // Ignore tracks with no segments
            if (segments.size < 1) {
                continue
            }

            for (segment in segments) {
                val points = segment.points
                val marker = Marker()
                val linestring = StringBuilder()
                var lat = Double.NaN
                var lon = Double.NaN

                for (pIndex in points.indices) {
                    val point = points[pIndex]
                    // Locale.US keeps the decimal separator a dot whatever the device locale,
                    // since commas already separate the fields. For example, longitude 13.4,
                    // latitude 52.5 and elevation 34 give "13.400000,52.500000,34.00".
                    linestring.append(
                        String.format(
                            Locale.US,
                            "%.6f,%.6f,%.2f",
                            point.longitude,
                            point.latitude,
                            point.elevation
                        )
                    ).append(" ")

                    // Use the first point to position the marker
                    if (pIndex == 0) {
                        lat = point.latitude
                        lon = point.longitude
                    }
                }

                // lat stays NaN only when the segment has no points, so empty segments produce no
                // marker.
                if (lat.isNaN()) {
                    continue
                }

                marker.updateShape("kml_linestring 4 $linestring")
                linestring.deleteCharAt(linestring.length - 1)
                markers.add(
                    marker.setPosition(lat, lon)
                        .setName(label ?: "")
                        .setDescription(description)
                        .setType(221)
                )
            }
        }
    }

    /**
     * Builds the shape the same way as for track segments, but makes one marker per route and
     * passes the route name through even when it is null.
     */
    fun addRoutes(markers: ArrayList<Marker>, routes: MutableList<GpxRoute>) {
        for (route in routes) {
            val label = route.name
            val description = route.description
            val points = route.points

            val marker = Marker()
            val linestring = StringBuilder()
            var lat = Double.NaN
            var lon = Double.NaN

            for (pIndex in points.indices) {
                val point = points[pIndex]
                val pointStr = String.format(Locale.US, "%.6f,%.6f,%.2f", point.longitude, point.latitude, point.elevation)
                linestring.append(pointStr).append(" ")

                // Use the first point to position the marker
                if (pIndex == 0) {
                    lat = point.latitude
                    lon = point.longitude
                }
            }

            // A route without points leaves lat as NaN and is skipped.
            if (lat.isNaN()) {
                continue
            }

            marker.updateShape("kml_linestring 4 $linestring")
            linestring.deleteCharAt(linestring.length - 1)
            markers.add(
                marker.setPosition(lat, lon)
                    .setName(label)
                    .setDescription(description)
                    .setType(221)
            )
        }
    }
}
