package overlay

/** A marker's line shape: an open path of vertices. */
class ElevationProviderGoogleBase(private val vertices: List<Vertex>) {
    fun getVertices(): List<Vertex> = vertices
}
