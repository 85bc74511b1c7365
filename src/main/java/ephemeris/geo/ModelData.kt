package ephemeris.geo

import com.planitphoto.shared.domain.model.geometry.DoubleCircle
import com.planitphoto.shared.domain.model.geometry.ExtendedLine
import overlay.ElevationProviderGoogleBase
import overlay.KmlPolygon
import overlay.Vertex

/**
 * A marker's model or shape as text, one command a line (model commands, kml_* shapes or the
 * lines of an OBJ file), with the commands parsed from it. bounds() is the box of the OBJ
 * vertices ("v x y z", y up), taken relative to the origin.
 */
class ModelData() {
    var text: String? = null

    /** Set once the text is in the current command format, so the upgrade prompt stays away. */
    var flag = false
    var value = 0.0

    /** The parsed commands, one per non-empty, non-comment line. */
    @JvmField
    val shapes: MutableList<Any> = ArrayList()

    fun getShapes(): List<Any> = shapes

    val items: List<Any> get() = shapes

    private var originX = 0.0
    private var originY = 0.0
    private var originZ = 0.0
    private var bounds = Bounds()

    constructor(text: String) : this() {
        update(text)
    }

    /** Replaces the text and parses it again. */
    fun update(text: String?) {
        this.text = text
        shapes.clear()
        val box = Bounds()
        text?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }?.forEach { line ->
            val parts = line.split(Regex("\\s+"))
            val command = Command(parts[0], parts.drop(1))
            shapes.add(shapeOf(command) ?: command)
            if (command.name == "v" && command.values.size >= 3) {
                val x = command.values[0].toDoubleOrNull()
                val y = command.values[1].toDoubleOrNull()
                val z = command.values[2].toDoubleOrNull()
                if (x != null && y != null && z != null) {
                    box.add(x - originX, y - originY, z - originZ)
                }
            }
        }
        bounds = box
    }

    /**
     * The kml_* shapes as their own types (area, path, extended line, double circle) and a map source
     * (model.MapSourceItem); points are
     * "lng,lat[,alt[,time]]", a leading count of values per point is skipped. Null for other commands.
     */
    private fun shapeOf(command: Command): Any? {
        val points = command.values.filter { it.contains(',') }.mapNotNull { p ->
            val v = p.split(',')
            val lng = v[0].toDoubleOrNull()
            val lat = v.getOrNull(1)?.toDoubleOrNull()
            if (lng == null || lat == null) null else Pair(Vertex(lat, lng), v.getOrNull(2)?.toDoubleOrNull())
        }
        return when (command.name) {
            "kml_polygon" -> KmlPolygon(points.map { it.first })
            "kml_linestring" -> ElevationProviderGoogleBase(points.map { it.first })
            "kml_line" -> ExtendedLine(points.map { it.first },
                if (points.size >= 2 && points[0].second != null && points[1].second != null) doubleArrayOf(points[0].second!!, points[1].second!!) else null)
            "kml_circle" -> {
                val r = command.values.mapNotNull { it.toDoubleOrNull() }
                DoubleCircle(r.getOrElse(0) { 0.0 }, r.getOrElse(1) { 0.0 })
            }
            "map_source" -> model.MapSourceItem(command.values.joinToString(" "))
            else -> null
        }
    }

    /** Moves the origin the vertices are measured from; takes effect at the next load. */
    fun setOrigin(x: Double, y: Double, z: Double) {
        originX = x
        originY = y
        originZ = z
    }

    fun load(text: String) = update(text)

    fun bounds(): Bounds = bounds

    class Command(val name: String, val values: List<String>)

    /** The box of the vertices; empty (all zero) when there are none. */
    class Bounds {
        private var minX = Double.POSITIVE_INFINITY
        private var maxX = Double.NEGATIVE_INFINITY
        private var minY = Double.POSITIVE_INFINITY
        private var maxY = Double.NEGATIVE_INFINITY
        private var minZ = Double.POSITIVE_INFINITY
        private var maxZ = Double.NEGATIVE_INFINITY

        internal fun add(x: Double, y: Double, z: Double) {
            minX = minOf(minX, x); maxX = maxOf(maxX, x)
            minY = minOf(minY, y); maxY = maxOf(maxY, y)
            minZ = minOf(minZ, z); maxZ = maxOf(maxZ, z)
        }

        private fun isEmpty() = minX > maxX

        fun width(): Double = if (isEmpty()) 0.0 else maxX - minX
        fun height(): Double = if (isEmpty()) 0.0 else maxY - minY

        /** The origin a model stands on: the centre of its base. */
        fun originX(): Double = if (isEmpty()) 0.0 else (minX + maxX) / 2
        fun originY(): Double = if (isEmpty()) 0.0 else minY
        fun originZ(): Double = if (isEmpty()) 0.0 else (minZ + maxZ) / 2
    }
}
