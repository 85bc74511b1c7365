package gpx

/** A GPX document: its waypoints, tracks and routes, in file order. */
class Gpx(
    val waypoints: MutableList<GpxWaypoint> = ArrayList(),
    val tracks: MutableList<GpxTrack> = ArrayList(),
    val routes: MutableList<GpxRoute> = ArrayList(),
)

/** A point of a track segment or a route (wgs84 degrees; elevation in metres, 0 when absent). */
class GpxPoint(val latitude: Double, val longitude: Double, val elevation: Double)

/** A <wpt>: a single named place. */
class GpxWaypoint(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double,
    val name: String?,
    val description: String?,
    val symbol: String?,
)

/** A <trk>: named, made of segments of points. */
class GpxTrack(val name: String?, val description: String?, val segments: MutableList<Segment>) {
    /** A <trkseg>: one unbroken run of points. */
    class Segment(val points: MutableList<GpxPoint> = ArrayList())
}

/** A <rte>: named points to follow in order. */
class GpxRoute(val name: String?, val description: String?, val points: MutableList<GpxPoint>)
