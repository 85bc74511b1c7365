/*
 * Feeds a point cache with PlanHotspot rows for a one-degree cell. A row matches when its
 * camera_location lies in the geo box or its scene lat/lng fields lie in the same range. The query
 * returns up to 1000 rows with the user included and, when logged in, leaves out the current
 * user's rows. Each row becomes a PrivateHotspot, is assigned back to a cell by its camera
 * coordinates, and is compared by equality. buildCameraQuery and buildSceneQuery build the two
 * halves of the OR as separate queries, each with the same policy, include and user filter.
 */
package app.admin

import app.admin.ParseUtils as ParseStarter
import android.graphics.Point
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.planitphoto.photo.entity.PrivateHotspot
import com.dorvodor.photographertools.common.MapUtils
import ephemeris.geo.GeoPoint
import kotlin.math.floor

/**
 * Looks up PlanHotspot records whose camera or scene location lies within the
 * tile and converts them to [PrivateHotspot] instances.
 */
open class PrivateHotspotQuerySource : PointCache() {
    override fun createTask(callback: (List<Any?>?) -> Unit): LandmarkQueryTask {
        return LandmarkQueryTask(this, callback)
    }

    override fun buildQuery(p: Point): ParseQuery<ParseObject> {
        // The limit, network policy, include and user filter are applied to the combined OR query,
        // so the 1000 cap covers both halves together.
        val query = ParseQuery.or(
            listOf(
                ParseQuery.getQuery<ParseObject>("PlanHotspot")
                    .whereWithinGeoBox(
                        "camera_location",
                        ParseGeoPoint(p.x.toDouble(), p.y.toDouble()),
                        ParseGeoPoint((p.x + 1).toDouble(), (p.y + 1).toDouble())
                    ),
                ParseQuery.getQuery<ParseObject>("PlanHotspot")
                    .whereGreaterThanOrEqualTo("scene_location_lat", p.x)
                    .whereLessThanOrEqualTo("scene_location_lat", p.x + 1)
                    .whereGreaterThanOrEqualTo("scene_location_lng", p.y)
                    .whereLessThanOrEqualTo("scene_location_lng", p.y + 1)
            )
        ).setLimit(1000)
        ParseStarter.applyNetworkPolicy(query)
        query.include("user")
        // Rows belonging to the current user are excluded only when isLoggedIn(false) is true.
        // Otherwise every user's rows come back.
        if (ParseStarter.isLoggedIn(false)) {
            query.whereNotEqualTo("user", ParseStarter.currentUser)
        }
        return query
    }

    override fun postProcess(objects: MutableList<Any?>): MutableList<Any?> {
        return objects
    }

    /**
     * Cells are chosen by camera coordinates alone. A row found through its scene location whose
     * camera lies elsewhere is filed under the camera's cell.
     */
    override fun pointOf(item: Any?): Point {
        return getHotspotPoint(item as PrivateHotspot)
    }

    override fun sameItem(first: Any?, second: Any?): Boolean {
        return isSameHotspot(first as PrivateHotspot, second as PrivateHotspot)
    }

    fun buildCameraQuery(p: Point): ParseQuery<ParseObject> {
        val query = ParseQuery.getQuery<ParseObject>("PlanHotspot")
            .whereWithinGeoBox(
                "camera_location",
                ParseGeoPoint(p.x.toDouble(), p.y.toDouble()),
                ParseGeoPoint((p.x + 1).toDouble(), (p.y + 1).toDouble())
            )
            .setLimit(1000)
        ParseStarter.applyNetworkPolicy(query)
        query.include("user")
        if (ParseStarter.isLoggedIn(false)) {
            query.whereNotEqualTo("user", ParseStarter.currentUser)
        }
        return query
    }

    fun buildSceneQuery(p: Point): ParseQuery<ParseObject> {
        val query = ParseQuery.getQuery<ParseObject>("PlanHotspot")
            .whereGreaterThanOrEqualTo("scene_location_lat", p.x)
            .whereLessThanOrEqualTo("scene_location_lat", p.x + 1)
            .whereGreaterThanOrEqualTo("scene_location_lng", p.y)
            .whereLessThanOrEqualTo("scene_location_lng", p.y + 1)
            .setLimit(1000)
        ParseStarter.applyNetworkPolicy(query)
        query.include("user")
        if (ParseStarter.isLoggedIn(false)) {
            query.whereNotEqualTo("user", ParseStarter.currentUser)
        }
        return query
    }

    open fun getHotspotPoint(m: PrivateHotspot): Point {
        // Flooring sends -0.5 to -1, matching the geo box that starts at -1.
        return Point(floor(m.cameraLatitude).toInt(), floor(m.cameraLongitude).toInt())
    }

    open fun isSameHotspot(m: PrivateHotspot, m2: PrivateHotspot): Boolean {
        return m == m2
    }

    override fun toItem(parseObject: ParseObject): PrivateHotspot {
        val h = PrivateHotspot()
        val cameraPoint = parseObject.getParseGeoPoint("camera_location")
        // Without camera_location, the camera fields keep PrivateHotspot's defaults.
        if (cameraPoint != null) {
            val latLng = GeoPoint.of(cameraPoint.latitude, cameraPoint.longitude)
            h.cameraLatitude = MapUtils.roundCoordinate(latLng.latitude)
            h.cameraLongitude = MapUtils.roundCoordinate(latLng.longitude)
        }

        val sceneLat = parseObject.getDouble("scene_location_lat")
        val sceneLng = parseObject.getDouble("scene_location_lng")
        // Both scene values must be non-zero. Missing fields read as 0, so they leave the scene
        // unset, as does a scene exactly on the equator or the prime meridian.
        if (sceneLat != 0.0 && sceneLng != 0.0) {
            val latLng = GeoPoint.of(sceneLat, sceneLng)
            h.sceneLatitude = MapUtils.roundCoordinate(latLng.latitude)
            h.sceneLongitude = MapUtils.roundCoordinate(latLng.longitude)
        }

        // Missing numeric fields read as 0 and a missing from_sea_level reads as false.
        h.centerBearing = parseObject.getDouble("center_bearing")
        h.angleOfView = parseObject.getDouble("angle_of_view")
        h.cameraHeight = parseObject.getDouble("camera_height")
        h.markerHeight = parseObject.getDouble("marker_height")
        h.sceneHeight = parseObject.getDouble("scene_height")
        h.fromSeaLevel = parseObject.getBoolean("from_sea_level")
        h.planTime = parseObject.getDate("plan_time")
        h.objectId = parseObject.getObjectId()
        val user = parseObject.getParseUser("user")
        // Rows without a user pointer take unique_id as the displayed name.
        if (user != null) {
            h.userName = user.username
        } else {
            h.userName = parseObject.getString("unique_id")
        }
        return h
    }
}
