package overlay

/** A marker's area shape: a closed ring of vertices. */
class KmlPolygon(private val vertices: List<Vertex>) {
    fun getVertices(): List<Vertex> = vertices

    /** Whether the point lies inside the ring (even-odd rule on latitude and longitude). */
    fun containsPoint(latitude: Double, longitude: Double): Boolean {
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[j]
            if ((a.latitude > latitude) != (b.latitude > latitude) &&
                longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
