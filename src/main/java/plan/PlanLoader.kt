package plan

import com.planitphoto.photo.entity.Plan
import data.DataManager

/**
 * Loads stored plans for the screens that open them.
 */
object PlanLoader {
    /** The stored plan or task with this id, or null when there is none. */
    fun loadPlan(id: Long): Plan? = DataManager.getPlan(id)
}
