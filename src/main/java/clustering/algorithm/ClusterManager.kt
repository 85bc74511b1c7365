package clustering.algorithm

import app.location.LocationMarker
import clustering.Cluster
import ephemeris.geo.GeoPoint
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * Groups markers by distance on the map: at the given zoom, each marker not yet taken starts a
 * cluster, in the order the markers were added, and takes the free markers within 50 pixels of it
 * (a 100-pixel square).
 */
class ClusterManager {
    private val items = ArrayList<LocationMarker>()

    fun addItems(markers: Collection<LocationMarker>) {
        items.addAll(markers)
    }

    fun getClusters(zoom: Double): List<Cluster> {
        val size = 256 * 2.0.pow(zoom)
        val points = items.map { pixel(it.position, size) }
        val taken = BooleanArray(items.size)
        val clusters = ArrayList<Cluster>()
        for (i in items.indices) {
            if (taken[i]) continue
            val members = ArrayList<LocationMarker>()
            for (j in i until items.size) {
                if (!taken[j] && abs(points[j][0] - points[i][0]) <= 50 && abs(points[j][1] - points[i][1]) <= 50) {
                    taken[j] = true
                    members.add(items[j])
                }
            }
            val position = GeoPoint.create(members.sumOf { it.position.latitude } / members.size, members.sumOf { it.position.longitude } / members.size)
            clusters.add(Cluster(position, members))
        }
        return clusters
    }

    /** Web Mercator pixel of a point on a world size pixels wide. */
    private fun pixel(point: GeoPoint, size: Double): DoubleArray {
        val s = sin(Math.toRadians(point.latitude.coerceIn(-85.05112878, 85.05112878)))
        return doubleArrayOf((point.longitude + 180) / 360 * size, (0.5 - ln((1 + s) / (1 - s)) / (4 * Math.PI)) * size)
    }
}
