package overlay

/** A marker's area shape: a closed ring of vertices. */
class LocationSource3(private val vertices: List<Vertex>) {
    fun getVertices(): List<Vertex> = vertices
}
