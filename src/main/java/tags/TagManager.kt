package tags

import data.DataManager

/**
 * The tags given to markers.
 */
object TagManager {
    /** How many different tags the stored markers carry. */
    fun getTagCount(): Int = DataManager.markerTags().size
}
