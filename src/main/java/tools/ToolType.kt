package tools

/** The tools of the main screen, by the id a plan stores (Plan.toolType); the order of the "tools" list, then the drone. */
enum class ToolType(private val id: Int) {
    DoF(0), FoV(1), Exposure(2), NdFilter(3), StarTrails(4), Panorama(5), Timelapse(6), FocalLength(7), Drone(8);

    fun id(): Int = id

    companion object {
        /** The tool with [id], or null for an id no tool has. */
        @JvmStatic
        fun fromId(id: Int): ToolType? = entries.firstOrNull { it.id == id }
    }
}
