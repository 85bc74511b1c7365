package data

import com.planitphoto.photo.entity.Marker

/**
 * Which markers the map shows: the icon categories switched off (icon / 100: 0 general, 1 terrain,
 * 2 travel, 3 buildings, 4 nature) and, when any are set, the tags a marker must carry one of.
 */
class MarkerFilter {
    val hiddenCategories: MutableSet<Int> = HashSet()
    val tags: MutableSet<String> = HashSet()

    fun accepts(marker: Marker): Boolean {
        if (marker.icon / 100 in hiddenCategories) return false
        if (tags.isEmpty()) return true
        val markerTags = marker.tags?.split(",")?.map { it.trim() } ?: return false
        return markerTags.any { it in tags }
    }
}
