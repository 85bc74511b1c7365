package app.region

import coordinates.CoordTransform

object ChinaUtils {
    /** True inside China's bounding box, the area where maps use GCJ-02. */
    fun isInChina(latitude: Double, longitude: Double): Boolean =
        CoordTransform.needsTransform(latitude, longitude)
}
