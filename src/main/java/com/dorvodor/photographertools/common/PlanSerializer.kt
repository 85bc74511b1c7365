package com.dorvodor.photographertools.common

import com.planitphoto.photo.entity.Plan
import data.DataManager
import org.json.JSONObject

/**
 * Plans as JSON, as shared in .pft files: name, type, content and options, and optionally the
 * ids and the plan's tasks.
 */
object PlanSerializer {
    /** Gives a plan that has never been saved its id and family. */
    fun ensureIdentity(plan: Plan) {
        if (plan.id == null) {
            plan.assignNewId()
        }
        if (plan.uuid == null) {
            plan.uuid = plan.id
        }
    }

    fun toJson(plan: Plan, includeIds: Boolean, includeTasks: Boolean): JSONObject {
        val json = JSONObject()
        if (includeIds) {
            json.put("id", plan.id)
            json.put("uuid", plan.uuid)
        }
        json.put("name", plan.name)
        json.put("type", plan.type)
        json.put("modified", plan.modified)
        json.put("content", JSONObject(plan.content))
        json.put("options", JSONObject(plan.options))
        if (includeTasks && !plan.isTask) {
            val tasks = org.json.JSONArray()
            for (task in DataManager.getTasksFor(plan)) {
                tasks.put(toJson(task, includeIds, false))
            }
            json.put("tasks", tasks)
        }
        return json
    }
}
