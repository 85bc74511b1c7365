package catalog

import astro.ResultKeys
import celestial.CelestialEvent

/** The rows of the star list: one per star of the catalogue, in its order, holding it under ResultKeys.starKey(). */
object EventLists {
    fun toList(catalog: List<CelestialEvent>?): List<Map<String, Any>>? =
        catalog?.map { mapOf<String, Any>(ResultKeys.starKey() to it) }
}
