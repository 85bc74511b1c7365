package app.admin

import com.parse.ParseGeoPoint
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.planitphoto.photo.entity.Plan
import java.util.Date

/**
 * Shares saved tasks as private hotspots (class "PlanHotspot"): where the camera stood, what it
 * aimed at and when. Other users see them on the private-hotspot page.
 */
object AdminTracker {
    fun trackPlan(plan: Plan) {
        if (!plan.hasCamera() || !plan.hasScene()) return
        val o = ParseObject("PlanHotspot")
        o.put("camera_location", ParseGeoPoint(plan.cameraPosition.latitude, plan.cameraPosition.longitude))
        o.put("scene_location_lat", plan.scenePosition.latitude)
        o.put("scene_location_lng", plan.scenePosition.longitude)
        o.put("center_bearing", plan.azimuth())
        o.put("angle_of_view", plan.fieldOfView())
        o.put("camera_height", plan.cameraHeightText?.toDoubleOrNull() ?: 0.0)
        o.put("scene_height", plan.sceneHeightText?.toDoubleOrNull() ?: 0.0)
        o.put("plan_time", Date(plan.time()))
        val user = ParseUtils.getCurrentUser()
        if (user != null) o.put("user", user) else o.put("unique_id", ParseInstallation.getCurrentInstallation().installationId)
        o.saveInBackground()
    }
}
