/*
 * Reads and writes Parse records for landmarks, camera locations, favorites and finish records,
 * and builds candidate landmarks and camera spots by clustering the locally stored plans. Several
 * calls block on find() or save(), while favorites, renames, activation and finish records run in
 * the background and answer through callbacks. Every write path goes through incrementFavorite and
 * updatePopularityRatio, which set adjusted_popularity to popularity times popularity_ratio plus
 * favorite. Shared mutable state is the two rank-based minimum popularity fields, which the update
 * functions refresh before the code that reads them, and the cached scene landmark list, which
 * clearCachedLandmarks resets.
 */
package app.admin

import android.util.Log
import data.DataManager
import app.ephemeris.CameraLocationFactory
import app.ephemeris.EntityLabels
import app.ephemeris.LandmarkStore
import app.location.LocationMarker as ClusterMarker
import app.region.ChinaUtils
import text.StringFormatter.formatWith
import app.time.Logger
import clustering.Cluster
import clustering.algorithm.ClusterManager
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParsePolygon
import com.parse.ParseQuery
import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.CameraLocation
import com.planitphoto.photo.entity.Landmark
import com.planitphoto.photo.entity.MarkerColumns
import com.planitphoto.photo.entity.Plan
import com.dorvodor.photographertools.common.MapUtils as DistanceCalculator
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.StringRes
import ephemeris.geo.GeoPoint
import java.util.ArrayList
import java.util.Calendar

object LandmarkRepository {
    /**
     * Minimum adjusted_popularity a landmark needs to be shown to a non-admin. It starts at the
     * rank 0 value and is only current after updateLandmarkMinPopularity has run.
     */
    private var landmarkMinPopularity = 20
    /**
     * Camera-location counterpart of landmarkMinPopularity. fetchCameraLocationsForLandmark and
     * saveLandmarkWithLocation refresh it before they read it.
     */
    private var cameraMinPopularity = 10
    /**
     * Result of the last loadSceneLandmarks run. It is null until then and again after
     * clearCachedLandmarks, and an empty list counts as a miss.
     */
    private var cachedLandmarks: List<Landmark>? = null

    /**
     * True only when a user is logged in and their record has landmarker set to true. This flag
     * decides whether edits are applied directly or kept as alternative names and requests.
     */
    val isLandmarker: Boolean
        get() {
            val user = ParseUtils.getCurrentUser() ?: return false
            return if (user.has("landmarker")) user.getBoolean("landmarker") else false
        }

    /**
     * Favorite records of the current user, reduced to the fav, landmark and location keys, with
     * at most 1000 rows. It is null when nobody is logged in, and the query runs synchronously on
     * the calling thread.
     */
    val favoriteRecords: List<ParseObject>?
        get() {
            val user = ParseUtils.getCurrentUser() ?: return null
            val query = ParseQuery.getQuery<ParseObject>("Favorite")
                .whereEqualTo("submitter", user)
                .selectKeys(listOf("fav", "landmark", "location"))
            ParseUtils.applyNetworkPolicy(query)
            query.setLimit(1000)
            return query.find()
        }

    /**
     * Finish records of the current user, reduced to the keys listed and capped at 1000 rows,
     * fetched synchronously.
     */
    val finishRecords: List<ParseObject>
        get() {
            val query = ParseQuery.getQuery<ParseObject>("Finish")
                .whereEqualTo("user", ParseUtils.getCurrentUser())
                .selectKeys(listOf("succeed", "target", "landmarkId", "date"))
            ParseUtils.applyNetworkPolicy(query)
            query.setLimit(1000)
            return query.find()
        }

    // Higher ranks see landmarks with lower popularity.
    fun updateLandmarkMinPopularity(): Int {
        // Example: rank 3 sets the minimum to 6, so a landmark with adjusted_popularity 6 passes
        // applyPopularityFilter. Ranks outside 0 to 5 fall back to the rank 0 value of 20.
        val min = when (ParseUtils.getRank()) {
            0 -> 20
            1 -> 16
            2 -> 10
            3 -> 6
            4 -> 2
            5 -> 0
            else -> 20
        }
        landmarkMinPopularity = min
        return min
    }

    /**
     * Camera counterpart with lower thresholds, from 10 at rank 0 down to 0 at rank 5. The result
     * is stored in cameraMinPopularity for the camera query and submitter checks.
     */
    fun updateCameraMinPopularity(): Int {
        val min = when (ParseUtils.getRank()) {
            0 -> 10
            1 -> 8
            2 -> 5
            3 -> 3
            4 -> 1
            5 -> 0
            else -> 10
        }
        cameraMinPopularity = min
        return min
    }

    /**
     * Lists submitted landmarks whose adjusted_popularity is below 20, the rank 0 threshold, so
     * they are the ones a rank 0 user does not see. The query blocks, and the callback runs on the
     * calling thread with up to 1000 entries.
     */
    fun fetchLowPopularityLandmarks(callback: (List<Landmark>) -> Unit) {
        val parseObjects = ParseQuery.getQuery<ParseObject>("Landmark").whereExists("submitter")
            .whereLessThan("adjusted_popularity", 20)
            .include("submitter").setLimit(1000).find()
        val list = parseObjects.map { LandmarkStore.toLandmark(it) }
        callback.invoke(list)
    }

    /**
     * Camera counterpart using the rank 0 threshold of 10. The linked landmark and submitter
     * objects are fetched in the same query.
     */
    fun fetchLowPopularityCameraLocations(callback: (List<CameraLocation>) -> Unit) {
        val parseObjects = ParseQuery.getQuery<ParseObject>("CameraLocation").whereExists("submitter")
            .whereLessThan("adjusted_popularity", 10).include("landmark")
            .include("submitter").setLimit(1000).find()
        val list = parseObjects.map { LandmarkStore.toCameraLocation(it, true) }
        callback.invoke(list)
    }

    fun getLandmarkMinPopularity(): Int = landmarkMinPopularity

    /**
     * Groups eligible plans by scene position, and each marker carries the normalized scene height
     * text as its snippet, which loadSceneLandmarks later parses. Only clusters of at least two
     * plans are returned, so a scene used by a single plan never becomes a landmark candidate.
     */
    fun clusterPlans(plans: List<Plan>): MutableList<Cluster> {
        val manager = ClusterManager()
        val markers = ArrayList<ClusterMarker>()
        for (plan in plans) {
            if (!isEligiblePlan(plan)) {
                continue
            }
            markers.add(ClusterMarker(plan.name, StringUtils.normalize(plan.sceneHeightText).toString(), plan.scenePosition))
        }

        val results = ArrayList<Cluster>()
        manager.addItems(markers)
        for (cluster in manager.getClusters(16.0)) {
            if (cluster.getSize() >= 2) {
                results.add(cluster)
            }
        }
        return results
    }

    /**
     * Saves a successful Finish record for the current user in the background, and the callback
     * gets null on success or the error's message. With nobody logged in it returns without
     * calling the callback. landmarkId is left out when the landmark has no objectId.
     */
    fun recordFinish(landmark: Landmark, target: Int, date: Calendar, picture: String, callback: (String?) -> Unit) {
        val user = ParseUtils.getCurrentUser() ?: return
        val record = ParseObject("Finish")
        record.put("user", user)
        record.put("target", target)
        record.put("date", date.time)
        val landmarkId = landmark.objectId
        if (landmarkId != null) {
            record.put("landmarkId", landmarkId)
        }
        record.put("succeed", true)
        record.put("pictures", picture)
        record.saveInBackground { e -> callback.invoke(e?.localizedMessage) }
    }

    /**
     * Reports the fav flag of the first Favorite record of the current user whose key field equals
     * id. A query error or no matching record reports false.
     */
    fun checkFavorite(id: String, key: String, callback: (Boolean) -> Unit) {
        val user = ParseUtils.getCurrentUser()
        val query = ParseQuery.getQuery<ParseObject>("Favorite")
            .whereEqualTo("submitter", user)
            .whereEqualTo(key, id)
        query.findInBackground { list, e ->
            if (e == null && list != null && !list.isEmpty()) {
                callback.invoke(list[0].getBoolean("fav"))
            } else {
                callback.invoke(false)
            }
        }
    }

    /**
     * Suggests camera spots for a landmark from the local plans. The camera positions of plans
     * whose scene lies near the landmark are clustered, and the clusters are handled largest
     * first. Each cluster becomes an unsaved CameraLocation whose popularity is the number of
     * plans in it.
     */
    fun fetchCameraLocationsNear(landmark: Landmark): List<CameraLocation> {
        val plans = DataManager.loadPlans()
        val clusters = findNearbyClusters(plans, landmark.position)
        if (clusters.size > 1) {
            clusters.sortWith(compareByDescending { it.getSize() })
        }

        val results = ArrayList<CameraLocation>()
        for (cluster in clusters) {
            val position = cluster.getPosition()
            val cl = CameraLocationFactory.createCameraLocation(position.latitude, position.longitude)
            cl.popularity = cluster.getSize()
            // The name comes from DataManager.findNameAt when it gives one. Otherwise the first
            // local marker within 1.0E-4 degrees on both axes (about 11 m in latitude) lends its
            // name, and with no match the name stays as the factory set it.
            val bestTask = DataManager.findNameAt(cl.position)
            if (bestTask != null) {
                cl.name = bestTask
            } else {
                val taskMarkers = DataManager.markerBox().query()
                val tasks = taskMarkers
                    .between(MarkerColumns.LAT, position.latitude - 1.0E-4, position.latitude + 1.0E-4)
                    .between(MarkerColumns.LNG, position.longitude - 1.0E-4, position.longitude + 1.0E-4)
                    .build().find()
                if (tasks.isNotEmpty()) {
                    val markerName = tasks[0].name
                    if (markerName != null) {
                        cl.name = markerName
                    }
                }
            }

            cl.landmark = landmark
            cl.landmarkLatitude = landmark.latitude
            cl.landmarkLongitude = landmark.longitude
            results.add(cl)
        }

        return results
    }

    /**
     * Clusters the camera positions of eligible plans whose scene is near scene, using each plan's
     * camera height text as the snippet. Unlike clusterPlans, it passes 17.0 instead of 16.0 to
     * getClusters and keeps single-plan clusters.
     */
    fun findNearbyClusters(plans: List<Plan>, scene: GeoPoint): MutableList<Cluster> {
        val markers = ArrayList<ClusterMarker>()
        for (plan in plans) {
            if (!isEligiblePlan(plan)) {
                continue
            }
            // Plans whose scene lies 50 km (50,000 m) or more from the given scene are skipped.
            if (DistanceCalculator.distanceMeters(plan.scenePosition, scene) >= 5000.0 * 10.0) {
                continue
            }
            markers.add(
                ClusterMarker(
                    plan.name,
                    plan.cameraHeightText!!,
                    plan.cameraPosition,
                ),
            )
        }

        val manager = ClusterManager()
        manager.addItems(markers)
        val clusters = manager.getClusters(17.0)
        val results = ArrayList<Cluster>()
        for (cluster in clusters) {
            if (cluster.getSize() >= 1) {
                results.add(cluster)
            }
        }
        return results
    }

    /**
     * Turns scene clusters from local plans into Landmark candidates, largest clusters first, and
     * caches the list. Once a non-empty list is cached it is returned whatever the flags are, so a
     * caller that changes flags must call clearCachedLandmarks first.
     */
    fun loadSceneLandmarks(preferExactLookup: Boolean, includePendingApprovalItems: Boolean): List<Landmark> {
        val cached = cachedLandmarks
        if (cached != null && cached.isNotEmpty()) {
            return cached
        }

        val results = ArrayList<Landmark>()
        val plans = DataManager.loadPlans()
        val landmarkCache = LandmarkCache()
        val clusters = clusterPlans(plans)
        if (clusters.size > 1) {
            clusters.sortWith(compareByDescending { it.getSize() })
        }

        Logger.d("Landmark", "Found " + clusters.size + " scene clusters from tasks")

        for (cluster in clusters) {
            val position = cluster.getPosition()
            val center = ParseGeoPoint(position.latitude, position.longitude)
            // With preferExactLookup, a cluster that already has a Parse landmark within 0.1 km is
            // not rebuilt. The stored landmark is added only when includePendingApprovalItems is
            // set, and either way the loop moves on. A query failure aborts the whole call as a
            // RuntimeException.
            if (preferExactLookup) {
                val exactQuery = ParseQuery.getQuery<ParseObject>("Landmark")
                exactQuery.whereWithinKilometers("location", center, 0.1)
                try {
                    val exactMatches = exactQuery.find()
                    if (!exactMatches.isEmpty()) {
                        if (includePendingApprovalItems) {
                            results.add(landmarkCache.toItem(exactMatches[0]))
                        }
                        continue
                    }
                } catch (e: ParseException) {
                    throw RuntimeException(e)
                }
            }

            // Otherwise a new, unsaved landmark is placed at the cluster center, with popularity
            // equal to the number of plans in the cluster.
            val landmark = Landmark()
            landmark.latitude = position.latitude
            landmark.longitude = position.longitude
            landmark.popularity = cluster.getSize()

            // Each plan's scene height text is parsed, using 1.5 when the snippet is null, and the
            // most frequent value times 1000 becomes the height. Example: values 2.0, 2.0 and 3.0
            // give 2000.0.
            val heights = ArrayList<Double>()
            for (marker in cluster.getItems()) {
                val height = if (marker.snippet != null) {
                    StringUtils.parseNumber(marker.snippet!!)
                } else {
                    1.5
                }
                heights.add(height)
            }

            val averageHeight = findMostFrequent(heights)
            landmark.height = (averageHeight ?: 0.0) * 1000

            // Name and height come from the first source that answers. findNameAt sets only the
            // name. With preferExactLookup, a Parse Marker within 0.1 km supplies name, height and
            // elevation. Otherwise, the first local marker within 1.0E-4 degrees supplies the name
            // and any positive height.
            val bestTask = DataManager.findNameAt(landmark.position)
            if (bestTask != null) {
                landmark.name = bestTask
            } else if (preferExactLookup) {
                try {
                    val parseQuery = ParseQuery.getQuery<ParseObject>("Marker")
                    // The cluster center is converted with GeoPoint.toMarkerCoordinate before
                    // querying. Only active, undeleted markers with iconID 300 to 399 inclusive
                    // qualify, tallest first.
                    val cn = GeoPoint.toMarkerCoordinate(position.latitude, position.longitude)
                    parseQuery.whereWithinKilometers("location", ParseGeoPoint(cn.latitude, cn.longitude), 0.1)
                    parseQuery.whereGreaterThanOrEqualTo("iconID", 300)
                    parseQuery.whereLessThanOrEqualTo("iconID", 399)
                    parseQuery.whereEqualTo("active", true)
                    parseQuery.whereEqualTo("delete", false)
                    parseQuery.orderByDescending("height")
                    val markers = parseQuery.find()
                    if (!markers.isEmpty()) {
                        val name = markers[0].getString("name")
                        if (name != null) {
                            landmark.name = name
                        }

                        val markerHeight = markers[0].getNumber("height")
                        if (markerHeight != null) {
                            landmark.height = markerHeight.toDouble()
                        }

                        val elevation = markers[0].getNumber("elevation")
                        if (elevation != null) {
                            landmark.elevation = elevation.toDouble()
                        }
                    }
                } catch (e: ParseException) {
                    // A failed marker lookup is only logged, and the landmark keeps its
                    // cluster-derived name and height.
                    Logger.d("Landmark", Log.getStackTraceString(e))
                }
            } else {
                val tasksInternal = DataManager.markerBox().query()
                val tasks = tasksInternal
                    .between(MarkerColumns.LAT, position.latitude - 1.0E-4, position.latitude + 1.0E-4)
                    .between(MarkerColumns.LNG, position.longitude - 1.0E-4, position.longitude + 1.0E-4)
                    .build().find()
                if (tasks.isNotEmpty()) {
                    val markerName = tasks[0].name
                    if (markerName != null) {
                        landmark.name = markerName
                    }

                    val markerHeight = tasks[0].height
                    if (markerHeight > 0.0) {
                        landmark.height = markerHeight
                    }
                }
            }

            results.add(landmark)
        }

        // Stored even when empty, but the check at the top treats an empty list as a miss, so the
        // next call rebuilds it.
        cachedLandmarks = results
        return results
    }

    /**
     * Landmarkers rename directly, while for other users the name is kept as an alternative name;
     * see saveRenamedObjects.
     */
    fun renameLandmarks(landmarks: List<ParseObject>, name: String, callback: (String?) -> Unit) {
        saveRenamedObjects(landmarks, name, "Landmark", callback)
    }

    fun renameCameraLocations(locations: List<ParseObject>, name: String, callback: (String?) -> Unit) {
        saveRenamedObjects(locations, name, "CameraLocation", callback)
    }

    /**
     * Loads stored camera locations for a landmark from three sources: its own entries with no
     * default, those of inactive landmarks whose default points to it, and the current user's own
     * active entries. The first two are filtered by the camera minimum unless the user is an
     * admin. The third has no popularity filter, so users see their own low-popularity
     * submissions.
     */
    fun fetchCameraLocationsForLandmark(landmark: Landmark): ArrayList<CameraLocation> {
        // Must run first so that applyPopularityFilter uses the threshold for the current rank.
        updateCameraMinPopularity()

        val defaults = ParseQuery.getQuery<ParseObject>("CameraLocation")
            .whereEqualTo("landmark", landmark.parseObject)
            .whereDoesNotExist("default")
            .whereEqualTo("delete", false)
        applyPopularityFilter(defaults, cameraMinPopularity)

        val landmarkQuery = ParseQuery.getQuery<ParseObject>("Landmark")
            .whereEqualTo("default", landmark.parseObject)
            .whereEqualTo("active", false)

        val associated = ParseQuery.getQuery<ParseObject>("CameraLocation")
            .whereMatchesKeyInQuery("landmark", "objectId", landmarkQuery)
            .whereEqualTo("delete", false)
        applyPopularityFilter(associated, cameraMinPopularity)

        val queries = mutableListOf(defaults, associated)
        if (ParseUtils.getCurrentUser() != null) {
            queries.add(
                ParseQuery.getQuery<ParseObject>("CameraLocation")
                    .whereEqualTo("landmark", landmark.parseObject)
                    .whereDoesNotExist("default")
                    .whereEqualTo("delete", false)
                    .whereEqualTo("active", true)
                    .whereEqualTo("submitter", ParseUtils.getCurrentUser()),
            )
        }

        // The OR query is sorted by adjusted_popularity, capped at 1000 rows and fetched
        // synchronously. result.contains drops any entry equal to one already kept.
        val query = ParseQuery.or(queries)
            .orderByDescending("adjusted_popularity")
            .setLimit(1000)
        query.include("submitter")
        ParseUtils.applyNetworkPolicy(query)

        val objects = query.find()
        val result = ArrayList<CameraLocation>()
        for (obj in objects) {
            val cl = LandmarkStore.toCameraLocation(obj)
            cl.landmark = landmark
            cl.landmarkLatitude = landmark.latitude
            cl.landmarkLongitude = landmark.longitude
            if (!result.contains(cl)) {
                result.add(cl)
            }
        }

        return result
    }

    /**
     * Returns an unsaved Landmark object, which the caller must save. It is a new object when
     * forceCreate is set or nothing matches; otherwise it is the first match, updated through
     * mergeIntoExistingLandmark. A match lies within 0.01 km (10 m) of the rounded position and
     * has a height strictly within 1000 of the given one; for height 5000 that is 4000 to 6000
     * exclusive.
     */
    fun saveOrUpdateLandmark(landmark: Landmark, forceCreate: Boolean = false): ParseObject {
        if (forceCreate) {
            return buildLandmarkObject(landmark)
        }

        val point = landmark.position
        val height = landmark.height
        val query = ParseQuery.getQuery<ParseObject>("Landmark").whereWithinKilometers("location", toGeoPoint(point), 0.01)
        query.whereLessThan("height", height + 1000)
        query.whereGreaterThan("height", height - 1000)
        query.setLimit(1000)

        var matches = query.find()
        if (matches.isEmpty()) {
            // Fall back to the stored adjusted coordinates.
            val directQuery = ParseQuery.getQuery<ParseObject>("Landmark")
                .whereGreaterThanOrEqualTo("adjusted_lat", point.latitude - 0.00001)
                .whereLessThanOrEqualTo("adjusted_lat", point.latitude + 0.00001)
                .whereGreaterThanOrEqualTo("adjusted_lng", point.longitude - 0.00001)
                .whereLessThanOrEqualTo("adjusted_lng", point.longitude + 0.00001)
            // The fallback keeps the same height window but matches a box of ±0.00001 degrees on
            // adjusted_lat and adjusted_lng instead of a geo radius.
            directQuery.whereLessThan("height", height + 1000).whereGreaterThan("height", height - 1000)
            directQuery.setLimit(1000)
            matches = directQuery.find()
        }

        return if (matches.isEmpty()) {
            buildLandmarkObject(landmark)
        } else {
            mergeIntoExistingLandmark(matches[0], landmark)
        }
    }

    /**
     * Stores a landmark and camera spot pair from a user and returns a one-element list holding
     * the camera object, new or existing and unsaved. The landmark itself is saved here,
     * synchronously, whenever it has to be found or created.
     */
    fun saveLandmarkWithLocation(landmark: Landmark, location: CameraLocation): List<ParseObject> {
        val objects = ArrayList<ParseObject>()

        // A landmark already bound to an object with an id is reused as is. Otherwise a stored
        // landmark within 10 m is looked up without a height check. Only when none exists does
        // saveOrUpdateLandmark run its own height-aware lookup and create one.
        val landmarkObject = if (landmark.parseObject is ParseObject && landmark.objectId != null) {
            landmark.parseObject as ParseObject
        } else {
            val query = ParseQuery.getQuery<ParseObject>("Landmark")
                .whereWithinKilometers("location", toGeoPoint(landmark.position), 0.01)
            query.setLimit(1000)

            val matches = query.find()
            if (matches.isEmpty()) {
                val created = saveOrUpdateLandmark(landmark)
                created.save()
                landmark.parseObject = created
                landmark.objectId = created.objectId
                created
            } else {
                val matched = matches[0]
                // A matched landmark counts one more favorite and is saved, and its adjusted
                // popularity is copied back into the caller's Landmark.
                incrementFavorite(matched)
                landmark.popularity = matched.getInt("adjusted_popularity")
                matched.save()
                landmark.parseObject = matched
                landmark.objectId = matched.objectId
                matched
            }
        }

        // Without a bound object and id there is no landmark to search cameras under, so a new
        // camera location is built directly.
        if (landmark.parseObject == null || landmark.objectId == null) {
            objects.add(buildCameraLocationObject(location, landmarkObject))
            return objects
        }

        // Duplicate cameras are searched under this landmark within 0.005 km (5 m), then in a
        // ±0.00001 degree box on the adjusted coordinates. No match means a new camera object.
        val cameraPoint: GeoPoint = location.position
        var cameraMatches = ParseQuery.getQuery<ParseObject>("CameraLocation")
            .whereEqualTo("landmark", landmarkObject)
            .whereWithinKilometers("location", toGeoPoint(cameraPoint), 0.005)
            .setLimit(1000)
            .find()

        if (cameraMatches.isEmpty()) {
            cameraMatches = ParseQuery.getQuery<ParseObject>("CameraLocation")
                .whereEqualTo("landmark", landmarkObject)
                .whereGreaterThanOrEqualTo("adjusted_lat", cameraPoint.latitude - 0.00001)
                .whereLessThanOrEqualTo("adjusted_lat", cameraPoint.latitude + 0.00001)
                .whereGreaterThanOrEqualTo("adjusted_lng", cameraPoint.longitude - 0.00001)
                .whereLessThanOrEqualTo("adjusted_lng", cameraPoint.longitude + 0.00001)
                .find()
        }

        if (cameraMatches.isEmpty()) {
            objects.add(buildCameraLocationObject(location, landmarkObject))
            return objects
        }

        // An existing camera is updated in place. A logged-in non-admin becomes its submitter
        // while it is unclaimed and still below the camera minimum, its height is overwritten, and
        // its favorite count grows.
        val existingCamera = cameraMatches[0]
        val currentUser = ParseUtils.getCurrentUser()
        // Refreshed here because the submitter check below reads cameraMinPopularity.
        updateCameraMinPopularity()
        if (currentUser != null &&
            existingCamera.getInt("adjusted_popularity") < cameraMinPopularity &&
            !existingCamera.has("submitter") &&
            !ParseUtils.isAdmin()
        ) {
            existingCamera.put("submitter", currentUser)
        }

        existingCamera.put("height", location.height)
        incrementFavorite(existingCamera)
        location.popularity = existingCamera.getInt("adjusted_popularity")

        // A different name replaces the stored one only for landmarkers. Names from other users
        // are appended to alternative_names through StringUtils.appendName.
        if (existingCamera.getString("name") != location.name) {
            if (isLandmarker) {
                if (location.name != null) {
                    existingCamera.put("name", location.name!!)
                }
            } else if (location.name != null) {
                existingCamera.put(
                    "alternative_names",
                    StringUtils.appendName(existingCamera.getString("alternative_names"), location.name!!),
                )
            }
        }

        objects.add(existingCamera)
        return objects
    }

    /**
     * Both coordinates go through DistanceCalculator.roundCoordinate, so the stored locations and
     * the duplicate lookups in the save paths use the same rounding.
     */
    fun toGeoPoint(location: GeoPoint): ParseGeoPoint = ParseGeoPoint(
        DistanceCalculator.roundCoordinate(location.latitude),
        DistanceCalculator.roundCoordinate(location.longitude),
    )

    /**
     * landmark.parseObject must hold a ParseObject; the cast fails otherwise.
     */
    fun setLandmarkActive(landmark: Landmark, active: Boolean, callback: (String?) -> Unit) {
        val landmarkObject = landmark.parseObject as ParseObject
        setActiveFlag(landmarkObject, active, "Landmark", callback)
    }

    fun setCameraLocationActive(location: CameraLocation, active: Boolean, callback: (String?) -> Unit) {
        val cameraObject = location.parseObject as ParseObject
        setActiveFlag(cameraObject, active, "CameraLocation", callback)
    }

    /**
     * Applies one more user's vote to an existing Landmark object without saving it.
     */
    fun mergeIntoExistingLandmark(p: ParseObject, landmark: Landmark): ParseObject {
        // Refreshes landmarkMinPopularity for the submitter check: a logged-in non-admin becomes
        // submitter of an unclaimed landmark that is still below the minimum for their rank.
        updateLandmarkMinPopularity()
        val currentUser = ParseUtils.getCurrentUser()
        if (currentUser != null &&
            p.getInt("adjusted_popularity") < landmarkMinPopularity &&
            !p.has("submitter") &&
            !ParseUtils.isAdmin()
        ) {
            p.put("submitter", currentUser)
        }

        // Only landmarkers overwrite the stored height. The name follows the same rule as for
        // camera locations: landmarkers replace it, other users append to alternative_names.
        if (isLandmarker) {
            p.put("height", landmark.height)
        }

        incrementFavorite(p)
        landmark.popularity = p.getInt("adjusted_popularity")

        val landmarkName = p.getString("name")
        if (landmark.name != null && landmarkName != landmark.name) {
            if (isLandmarker) {
                p.put("name", landmark.name!!)
            } else {
                p.put(
                    "alternative_names",
                    StringUtils.appendName(p.getString("alternative_names"), landmark.name!!),
                )
            }
        }

        return p
    }

    /**
     * Builds an unsaved landmark owned by the current user when one is logged in. The location is
     * put before incrementFavorite because updatePopularityRatio reads it to pick the ratio. A
     * regular user ends with favorite 1 and adjusted_popularity 1, and a landmarker ends with 20
     * for both.
     */
    private fun buildLandmarkObject(landmark: Landmark): ParseObject {
        val landmarkObject = ParseObject("Landmark")
        if (landmark.name != null) {
            landmarkObject.put("name", landmark.name!!)
        }

        landmarkObject.put("location", toGeoPoint(landmark.position))
        landmarkObject.put("height", landmark.height)
        incrementFavorite(landmarkObject)
        landmark.popularity = landmarkObject.getInt("adjusted_popularity")
        landmarkObject.put("active", true)
        landmarkObject.put("delete", false)

        val currentUser = ParseUtils.getCurrentUser()
        if (currentUser != null) {
            landmarkObject.put("submitter", currentUser)
        }

        return landmarkObject
    }

    /**
     * Builds an unsaved camera location linked to landmark, with favorite starting at 1 before
     * incrementFavorite. A regular user ends with favorite 2 and adjusted_popularity 2. A
     * landmarker is lifted to the camera threshold, ending with favorite 11 and
     * adjusted_popularity 11. A NaN elevation is not stored.
     */
    private fun buildCameraLocationObject(location: CameraLocation, landmark: ParseObject): ParseObject {
        val cameraObject = ParseObject("CameraLocation")
        cameraObject.put("landmark", landmark)
        if (location.name != null) {
            cameraObject.put("name", location.name!!)
        }

        cameraObject.put("popularity", 0)
        cameraObject.put("favorite", 1)
        cameraObject.put("height", location.height)
        if (!location.elevation.isNaN()) {
            cameraObject.put("elevation", location.elevation)
        }

        val point = location.position
        cameraObject.put("location", toGeoPoint(point))
        incrementFavorite(cameraObject)
        location.popularity = cameraObject.getInt("adjusted_popularity")

        // Small square around the camera position.
        val region = listOf(
            toGeoPoint(GeoPoint(point.latitude + 1.0E-4, point.longitude - 1.0E-4)),
            toGeoPoint(GeoPoint(point.latitude - 1.0E-4, point.longitude - 1.0E-4)),
            toGeoPoint(GeoPoint(point.latitude - 1.0E-4, point.longitude + 1.0E-4)),
            toGeoPoint(GeoPoint(point.latitude + 1.0E-4, point.longitude + 1.0E-4)),
        )
        cameraObject.put("region", ParsePolygon(region))
        cameraObject.put("active", true)
        cameraObject.put("delete", false)

        val currentUser = ParseUtils.getCurrentUser()
        if (currentUser != null) {
            cameraObject.put("submitter", currentUser)
        }

        return cameraObject
    }

    /**
     * Counts one more favorite. Landmarkers lift the object to its visibility threshold in one
     * step, and everyone else adds 1; both paths recompute adjusted_popularity.
     */
    private fun incrementFavorite(landmark: ParseObject) {
        if (isLandmarker) {
            boostFavoriteToThreshold(landmark)
        } else {
            landmark.put("favorite", landmark.getInt("favorite") + 1)
            updatePopularityRatio(landmark)
        }
    }

    // Raises the favorite count so that the object reaches the visibility threshold.
    private fun boostFavoriteToThreshold(landmark: ParseObject?) {
        if (landmark == null) {
            return
        }

        // The thresholds match the rank 0 minimums: 20 for Landmark and 10 for any other class.
        // Example: popularity 3, ratio 3 and favorite 2 give adjusted 11, so favorite becomes 2 +
        // 20 - 11 = 11 and adjusted_popularity becomes 9 + 11 = 20. An object already at or above
        // the threshold only gets its ratio and total refreshed.
        val threshold = if (landmark.className == "Landmark") 20 else 10
        val adjustedPopularity = landmark.getInt("adjusted_popularity")
        val favorite = landmark.getInt("favorite")
        if (adjustedPopularity < threshold) {
            landmark.put("favorite", favorite + threshold - adjustedPopularity)
        }

        updatePopularityRatio(landmark)
    }

    /**
     * Applies a rename to each item and saves all of them in one background batch. Landmarkers set
     * the name, or remove it when newName is null. Other users append to alternative_names, and
     * with a null newName their items are saved unchanged. On success the callback gets a toast
     * text with the item count, and on failure the stack trace. A type other than Landmark or
     * CameraLocation gets no callback on success.
     */
    private fun saveRenamedObjects(
        items: List<ParseObject>,
        newName: String?,
        type: String,
        listener: (String?) -> Unit,
    ) {
        for (item in items) {
            if (isLandmarker) {
                if (newName != null) {
                    item.put("name", newName)
                } else {
                    item.remove("name")
                }
            } else if (newName != null) {
                item.put("alternative_names", StringUtils.appendName(item.getString("alternative_names"), newName))
            }
        }

        ParseObject.saveAllInBackground(items) { e ->
            if (e != null) {
                val errorMessage = Log.getStackTraceString(e)
                listener.invoke(errorMessage)
            } else {
                val app = PlanItApp.getInstance()
                val message = app.getString(if (isLandmarker) StringRes.toast_renamed else StringRes.toast_renamed_pending_approval)
                if (type == "Landmark") {
                    listener.invoke(message.formatWith(EntityLabels.landmarkCount(app, items.size)))
                } else if (type == "CameraLocation") {
                    listener.invoke(message.formatWith(EntityLabels.cameraLocationCount(app, items.size)))
                }
            }
        }
    }

    /**
     * Disabled plans and plans missing a scene or a camera are excluded, as is any plan whose
     * camera lies 300 km (300,000,000 mm) or more from its scene.
     */
    private fun isEligiblePlan(plan: Plan): Boolean {
        if (!plan.isEnabled || !plan.hasScene() || !plan.hasCamera()) {
            return false
        }

        return DistanceCalculator.distanceMeters(plan.scenePosition, plan.cameraPosition) * 1000.0 < 300000000.0
    }

    /**
     * popularity_ratio is set only when it is missing or 0, from the location: 1 when
     * ChinaUtils.isInChina returns true, otherwise 3, and 3 when there is no location. Then
     * adjusted_popularity is popularity times ratio plus favorite, so popularity 4, ratio 3 and
     * favorite 2 give 14.
     */
    fun updatePopularityRatio(p: ParseObject) {
        if (!p.has("popularity_ratio") || p.getInt("popularity_ratio") == 0) {
            val point = p.getParseGeoPoint("location")
            p.put(
                "popularity_ratio",
                if (point != null && ChinaUtils.isInChina(point.latitude, point.longitude)) 1 else 3,
            )
        }

        p.put(
            "adjusted_popularity",
            p.getInt("popularity") * p.getInt("popularity_ratio") + p.getInt("favorite"),
        )
    }

    /**
     * Admins see every object, including inactive ones. Everyone else sees only active objects at
     * or above minimum.
     */
    fun applyPopularityFilter(query: ParseQuery<ParseObject>, minimum: Int) {
        if (!ParseUtils.isAdmin()) {
            query.whereGreaterThanOrEqualTo("adjusted_popularity", minimum)
            query.whereEqualTo("active", true)
        }
    }

    // Landmarkers switch the flag directly; other users only file a request.
    private fun setActiveFlag(
        target: ParseObject,
        active: Boolean,
        type: String,
        listener: (String?) -> Unit,
    ) {
        // A non-landmarker's deactivation adds 1 to deactivate_requests and an activation
        // subtracts 1. So a deactivation followed by an activation leaves the count where it
        // started.
        if (isLandmarker) {
            target.put("active", active)
        } else {
            target.put("deactivate_requests", target.getInt("deactivate_requests") + if (active) -1 else 1)
        }

        target.saveInBackground { e ->
            if (e != null) {
                val errorMessage = Log.getStackTraceString(e)
                listener.invoke(errorMessage)
            } else {
                val app = PlanItApp.getInstance()
                // The toast says activated, deactivated, or deactivation pending approval,
                // formatted with a count of one. As in saveRenamedObjects, an unknown type gets no
                // callback on success.
                val message = app.getString(
                    when {
                        active -> StringRes.toast_activated
                        isLandmarker -> StringRes.toast_deactivated
                        else -> StringRes.toast_deactivated_pending_approval
                    },
                )

                if (type == "Landmark") {
                    listener.invoke(message.formatWith(EntityLabels.landmarkCount(app, 1)))
                } else if (type == "CameraLocation") {
                    listener.invoke(message.formatWith(EntityLabels.cameraLocationCount(app, 1)))
                }
            }
        }
    }

    /**
     * Forces the next loadSceneLandmarks call to rebuild its list from the plans.
     */
    fun clearCachedLandmarks() {
        cachedLandmarks = null
    }

    // Toggles the favorite flag, creating the record when none exists yet.
    fun isFavoriteFor(location: String?, type: String?, callback: (Boolean) -> Unit) {
        // Returns without a callback when nobody is logged in, and type names the Favorite field
        // matched against location. A stored true flag is cleared by deleting the record, and the
        // callback reports false at once without waiting for the delete. Otherwise the callback
        // reports whether the save succeeded.
        val user = ParseUtils.getCurrentUser() ?: return
        val query = ParseQuery.getQuery<ParseObject>("Favorite").whereEqualTo("submitter", user)
        query.whereEqualTo(type!!, location).findInBackground { list, e ->
            if (e == null && list != null && list.isNotEmpty()) {
                val favorite = list[0]
                if (favorite.getBoolean("fav")) {
                    favorite.deleteInBackground()
                    callback.invoke(false)
                } else {
                    favorite.put("fav", true)
                    favorite.saveInBackground { saveError -> callback.invoke(saveError == null) }
                }
            } else {
                val favorite = ParseObject("Favorite")
                favorite.put("submitter", user)
                favorite.put("fav", true)
                favorite.put(type, location!!)
                favorite.saveInBackground { saveError -> callback.invoke(saveError == null) }
            }
        }
    }

    /**
     * Returns the most common non-null element, or null for an empty or all-null list. With tied
     * counts, maxByOrNull returns the first entry it meets with the highest count.
     */
    fun <T> findMostFrequent(list: List<T>): T? {
        return list.filterNotNull().groupingBy { it }.eachCount().entries.maxByOrNull { entry ->
            entry.value
        }?.key
    }
}
