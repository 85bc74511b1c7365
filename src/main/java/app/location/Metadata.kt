package app.location

/** The name/value rows of an .mbtiles file's metadata table. */
class Metadata {
    private val values = HashMap<String, String>()

    fun put(name: String, value: String) {
        values[name] = value
    }

    /** The "bounds" row, "west,south,east,north"; the whole world when it is missing or unreadable. */
    fun boundingBox(): BoundingBox {
        val parts = values["bounds"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        return if (parts != null && parts.size == 4) BoundingBox(parts[0], parts[1], parts[2], parts[3])
        else BoundingBox(-180.0, -85.0, 180.0, 85.0)
    }
}
