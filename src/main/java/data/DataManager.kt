package data

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.collection.LruCache
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.Plan
import ephemeris.geo.GeoBounds
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLng2
import ephemeris.geo.LatLngBounds2
import java.io.File

/**
 * The local store of markers, plans and their tasks, on SQLite. The app opens it once with
 * open(context); every query binds its values as parameters.
 *
 * Rules: a hidden marker (not visible) is left out of the map and of searches; the marker filter
 * switches off categories and tags; a marker hidden or filtered out is excluded (not active).
 * A plan's tasks share its uuid; plan names are unique among plans (tasks may repeat them).
 */
object DataManager {
    /** How close (in degrees) two points must be to count as the same place. */
    private const val SAME_PLACE = 1.0E-4
    private const val SAME_POINT = 1.0E-6

    private var helper: StoreHelper? = null
    private var appContext: Context? = null
    private val markerFilter = MarkerFilter()
    private val markerBox = MarkerBox()

    @Volatile
    private var dirty = true

    private class StoreHelper(context: Context) : SQLiteOpenHelper(context, Schema.NAME, null, Schema.VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            Schema.CREATE.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            for (v in oldVersion until newVersion) {
                Schema.UPGRADES[v - 1].forEach { db.execSQL(it) }
            }
        }
    }

    /** Opens the store; called once when the app starts. */
    @Synchronized
    fun open(context: Context) {
        if (helper == null) {
            appContext = context.applicationContext
            helper = StoreHelper(context.applicationContext)
        }
    }

    @Synchronized
    fun close() {
        helper?.close()
        helper = null
    }

    private val db: SQLiteDatabase
        get() = (helper ?: throw IllegalStateException("DataManager.open was not called")).writableDatabase

    /** True after any change to the store since the last setDirty(false). */
    fun isDirty(): Boolean = dirty

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    // ---- markers ----

    fun markerBox(): MarkerBox = markerBox

    internal fun queryMarkers(selection: String?, arguments: Array<String>?): MutableList<Marker> {
        val result = ArrayList<Marker>()
        db.query("markers", null, selection, arguments, null, null, "id").use { c ->
            while (c.moveToNext()) {
                result.add(readMarker(c))
            }
        }
        return result
    }

    private fun inBounds(south: Double, west: Double, north: Double, east: Double, onlyVisible: Boolean): MutableList<Marker> {
        val visible = if (onlyVisible) " AND visible = 1" else ""
        return if (west <= east) {
            queryMarkers("latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?$visible",
                arrayOf(south.toString(), north.toString(), west.toString(), east.toString()))
        } else {
            // The box crosses the antimeridian.
            queryMarkers("latitude BETWEEN ? AND ? AND (longitude >= ? OR longitude <= ?)$visible",
                arrayOf(south.toString(), north.toString(), west.toString(), east.toString()))
        }
    }

    private fun inBounds(bounds: LatLngBounds2, onlyVisible: Boolean): MutableList<Marker> =
        inBounds(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, onlyVisible)

    /** Every stored marker in the bounds, hidden ones too. */
    fun getMarkersInBounds(bounds: LatLngBounds2): MutableList<Marker> = inBounds(bounds, false)

    /**
     * The markers to show in the bounds: hidden ones are left out, each gets its distance from
     * the centre of the bounds (millimetres), and the list is sorted by the comparator.
     */
    fun getMarkers(bounds: LatLngBounds2, comparator: Comparator<Marker>): MutableList<Marker> {
        val markers = inBounds(bounds, true)
        val center = GeoPoint((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
            midLongitude(bounds.southwest.longitude, bounds.northeast.longitude))
        for (m in markers) {
            m.distance = distanceMeters(center, m.location) * 1000
        }
        markers.sortWith(comparator)
        return markers
    }

    /** The stored markers in the box (hidden ones too), nearest to its centre first. */
    fun getMarkers(bounds: GeoBounds): MutableList<Marker> {
        val markers = inBounds(bounds.south, bounds.west, bounds.north, bounds.east, false)
        val center = GeoPoint((bounds.south + bounds.north) / 2, midLongitude(bounds.west, bounds.east))
        markers.sortBy { distanceMeters(center, it.location) }
        return markers
    }

    /** The markers in the bounds; hidden ones only with includeHidden. */
    fun findMarkersNear(bounds: LatLngBounds2, includeHidden: Boolean = true): MutableList<Marker> =
        inBounds(bounds, !includeHidden)

    /**
     * Markers shown whatever the bounds, by display mode: "always" gives the visible markers with a
     * shape (lines and areas reach into views their point is outside of); other modes none.
     */
    fun getModeMarkers(mode: String): List<Marker> =
        if (mode == "always") queryMarkers("shape IS NOT NULL AND visible = 1", null) else emptyList()

    fun hasMarkerAt(point: LatLng2): Boolean =
        inBounds(point.latitude - SAME_POINT, point.longitude - SAME_POINT, point.latitude + SAME_POINT, point.longitude + SAME_POINT, false).isNotEmpty()

    /** Inserts a new marker or updates a stored one. */
    fun save(marker: Marker) {
        val values = markerValues(marker)
        if (marker.id == 0L) {
            marker.id = db.insertOrThrow("markers", null, values)
        } else {
            db.update("markers", values, "id = ?", arrayOf(marker.id.toString()))
        }
        dirty = true
    }

    fun saveMarker(marker: Marker) = save(marker)

    /** Deletes a stored marker; one never saved is left alone. */
    fun deleteMarker(marker: Marker) {
        if (marker.id == 0L) return
        db.delete("markers", "id = ?", arrayOf(marker.id.toString()))
        dirty = true
    }

    fun addMarker(marker: Marker) = save(marker)

    fun getMarkerCount(): Int = count("markers", null, null)

    /** The distinct tags of the stored markers. */
    internal fun markerTags(): Set<String> {
        val tags = HashSet<String>()
        db.query("markers", arrayOf("tags"), "tags IS NOT NULL", null, null, null, null).use { c ->
            while (c.moveToNext()) {
                c.getString(0).split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { tags.add(it) }
            }
        }
        return tags
    }

    fun getMarkerFilter(): MarkerFilter = markerFilter

    fun isFilteredOut(marker: Marker, filter: MarkerFilter): Boolean = !filter.accepts(marker)

    fun isHidden(marker: Marker): Boolean = !marker.isVisible

    fun isExcluded(marker: Marker): Boolean = isHidden(marker) || isFilteredOut(marker, markerFilter)

    fun isActive(marker: Marker): Boolean = !isExcluded(marker)

    /** The keys of the hidden markers: the markers a search must not visit. */
    fun getVisitedSet(): MutableSet<String> {
        val keys = HashSet<String>()
        db.query("markers", arrayOf("marker_key"), "visible = 0", null, null, null, null).use { c ->
            while (c.moveToNext()) keys.add(c.getString(0))
        }
        return keys
    }

    /** True for a marker a search must skip: one hidden now or in the set. */
    fun isUnvisited(marker: Marker, hidden: Set<String>): Boolean = !marker.isVisible || marker.key in hidden

    // ---- plans and tasks ----

    /** Saves the plan, giving it an id first if it has none; a plan without a family starts one. */
    fun savePlan(plan: Plan) {
        if (plan.id == null) plan.assignNewId()
        if (plan.uuid == null) plan.uuid = plan.id
        val values = ContentValues()
        values.put("id", plan.id)
        values.put("uuid", plan.uuid)
        values.put("name", plan.name)
        values.put("type", plan.type)
        values.put("modified", plan.modified)
        values.put("enabled", plan.isEnabled)
        values.put("content", plan.content)
        values.put("options", plan.options)
        val position = if (plan.hasCameraLocation()) plan.cameraLocation() else plan.sceneLocation()
        values.put("latitude", position?.latitude)
        values.put("longitude", position?.longitude)
        values.put("camera_latitude", plan.cameraLocation()?.latitude)
        values.put("camera_longitude", plan.cameraLocation()?.longitude)
        values.put("scene_latitude", plan.sceneLocation()?.latitude)
        values.put("scene_longitude", plan.sceneLocation()?.longitude)
        db.insertWithOnConflict("plans", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        dirty = true
    }

    /** Deletes the plan; a plan (not a task) takes its tasks with it. */
    fun deletePlan(plan: Plan) {
        val id = plan.id ?: return
        if (plan.isTask) {
            db.delete("plans", "id = ?", arrayOf(id.toString()))
        } else {
            db.delete("plans", "id = ? OR uuid = ?", arrayOf(id.toString(), id.toString()))
        }
        dirty = true
    }

    private fun queryPlans(selection: String?, arguments: Array<String>?, order: String = "modified DESC"): MutableList<Plan> {
        val result = ArrayList<Plan>()
        db.query("plans", null, selection, arguments, null, null, order).use { c ->
            while (c.moveToNext()) {
                result.add(readPlan(c))
            }
        }
        return result
    }

    fun getPlan(id: Long): Plan? = queryPlans("id = ?", arrayOf(id.toString())).firstOrNull()

    /** Every plan and task, newest first. */
    fun loadPlans(): List<Plan> = queryPlans(null, null)

    /** The stored copies of the plan (none before its first save). */
    fun findPlans(plan: Plan): List<Plan> {
        val id = plan.id ?: return emptyList()
        return queryPlans("id = ?", arrayOf(id.toString()))
    }

    /** The tasks of the plan's family, oldest first. */
    fun getTasksFor(plan: Plan): List<Plan> {
        val uuid = plan.uuid ?: plan.id ?: return emptyList()
        return queryPlans("uuid = ? AND id <> uuid", arrayOf(uuid.toString()), "modified, id")
    }

    fun getParentPlan(task: Plan): Plan? = task.uuid?.let { getPlan(it) }

    /** True when a plan (not a task) already has the name. */
    fun planNameExists(name: String): Boolean = count("plans", "name = ? AND id = uuid", arrayOf(name)) > 0

    /** The plans and tasks whose camera (or, without one, scene) lies in the bounds. */
    fun getPlansInBounds(bounds: LatLngBounds2): List<Plan> {
        val sw = bounds.southwest
        val ne = bounds.northeast
        val lng = if (sw.longitude <= ne.longitude) "longitude BETWEEN ? AND ?" else "(longitude >= ? OR longitude <= ?)"
        return queryPlans("latitude BETWEEN ? AND ? AND $lng",
            arrayOf(sw.latitude.toString(), ne.latitude.toString(), sw.longitude.toString(), ne.longitude.toString()))
    }

    fun getPlacemarks(bounds: LatLngBounds2): List<Plan> = getPlansInBounds(bounds)

    /** The name of the newest plan or task with its camera or scene at the point. */
    fun findNameAt(point: GeoPoint): String? {
        val lat0 = (point.latitude - SAME_PLACE).toString()
        val lat1 = (point.latitude + SAME_PLACE).toString()
        val lng0 = (point.longitude - SAME_PLACE).toString()
        val lng1 = (point.longitude + SAME_PLACE).toString()
        return queryPlans("name IS NOT NULL AND ((camera_latitude BETWEEN ? AND ? AND camera_longitude BETWEEN ? AND ?)" +
                " OR (scene_latitude BETWEEN ? AND ? AND scene_longitude BETWEEN ? AND ?))",
            arrayOf(lat0, lat1, lng0, lng1, lat0, lat1, lng0, lng1)).firstOrNull()?.name
    }

    fun locationName(location: GeoPoint): String? = findNameAt(location)

    fun getPlanCount(): Int = count("plans", "id = uuid", null)

    fun getTaskCount(): Int = count("plans", "id <> uuid", null)

    // ---- caches and backup ----

    /** Stores the elevation caches, one slot each, replacing what was stored. */
    fun saveCaches(caches: List<LruCache<String, Double>>) {
        val database = db
        database.beginTransaction()
        try {
            database.delete("elevation_cache", null, null)
            caches.forEachIndexed { slot, cache ->
                for ((point, elevation) in cache.snapshot()) {
                    val values = ContentValues()
                    values.put("slot", slot)
                    values.put("point", point)
                    values.put("elevation", elevation)
                    database.insert("elevation_cache", null, values)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun restoreCaches(caches: List<LruCache<String, Double>>) {
        db.query("elevation_cache", arrayOf("slot", "point", "elevation"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                caches.getOrNull(c.getInt(0))?.put(c.getString(1), c.getDouble(2))
            }
        }
    }

    private fun cacheDir(name: String): File = File(appContext!!.cacheDir, name)

    private fun fileCount(dir: File): Int = dir.walkTopDown().count { it.isFile }

    /** The number of downloaded eclipse files kept. */
    fun getEclipseCacheSize(): Int = fileCount(cacheDir("eclipse"))

    fun clearEclipseCache() {
        cacheDir("eclipse").deleteRecursively()
    }

    /** The number of downloaded 3D model files kept. */
    fun getModelCacheSize(): Int = fileCount(cacheDir("models"))

    fun clearModelCache() {
        cacheDir("models").deleteRecursively()
    }

    private fun backupFile(activity: Activity): File =
        File(File(activity.getExternalFilesDir(null) ?: activity.filesDir, "PFT/backup"), Schema.NAME)

    /** Copies the store to the backup file and gives its path, or null when that failed. */
    fun getBackupPath(activity: Activity): String? {
        return try {
            val source = activity.getDatabasePath(Schema.NAME)
            db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            val target = backupFile(activity)
            target.parentFile?.mkdirs()
            source.copyTo(target, true)
            target.path
        } catch (e: Exception) {
            null
        }
    }

    /** Replaces the store with the backup file, when there is one. */
    @Synchronized
    fun restoreBackup(activity: Activity) {
        val backup = backupFile(activity)
        if (!backup.isFile) return
        close()
        val target = activity.getDatabasePath(Schema.NAME)
        File(target.path + "-wal").delete()
        File(target.path + "-shm").delete()
        backup.copyTo(target, true)
        open(activity)
        dirty = true
    }

    // ---- rows ----

    private fun count(table: String, selection: String?, arguments: Array<String>?): Int {
        db.query(table, arrayOf("COUNT(*)"), selection, arguments, null, null, null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /** The longitude halfway from west to east, also for a box crossing the antimeridian. */
    private fun midLongitude(west: Double, east: Double): Double {
        val mid = (west + (if (west <= east) east else east + 360)) / 2
        return if (mid > 180) mid - 360 else mid
    }

    private fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val result = FloatArray(1)
        android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        return result[0].toDouble()
    }

    private fun markerValues(m: Marker): ContentValues {
        val v = ContentValues()
        v.put("marker_key", m.key)
        v.put("object_id", m.objectId)
        v.put("latitude", m.latitude)
        v.put("longitude", m.longitude)
        v.put("name", m.name)
        v.put("description", m.description)
        v.put("icon", m.icon)
        v.put("show_name", m.showName)
        v.put("locked", m.isLocked)
        v.put("visible", m.isVisible)
        v.put("height", m.height)
        v.put("height_above_ground", m.heightAboveGround)
        v.put("use_absolute_elevation", m.useAbsoluteElevation)
        v.put("model_scale", m.modelScale)
        v.put("model_text", m.modelText)
        v.put("model_material", m.modelMaterial)
        v.put("model_texture", m.modelTexture)
        v.put("model_visible", m.isModelVisible)
        v.put("model_offset", m.modelOffset)
        v.put("model_width", m.modelWidth)
        v.put("model_height", m.modelHeight)
        v.put("shape", m.shape)
        v.put("first_rating", m.firstRating)
        v.put("second_rating", m.secondRating)
        v.put("third_rating", m.thirdRating)
        v.put("fourth_rating", m.fourthRating)
        v.put("fifth_rating", m.fifthRating)
        v.put("sixth_rating", m.sixthRating)
        v.put("revision", m.revision)
        v.put("nsfw", m.nsfw)
        v.put("copyrighted", m.copyrighted)
        v.put("comment_private", m.commentPrivate)
        v.put("tags", m.tags)
        v.put("public", m.isPublic)
        v.put("approved", m.isApproved)
        v.put("author", m.author)
        v.put("photos", m.photos)
        v.put("priority", m.priority)
        v.put("secondary_priority", m.secondaryPriority)
        v.put("diameter", m.diameter)
        return v
    }

    private fun readMarker(c: Cursor): Marker {
        fun s(column: String): String? = c.getString(c.getColumnIndexOrThrow(column))
        fun i(column: String): Int = c.getInt(c.getColumnIndexOrThrow(column))
        fun d(column: String): Double = c.getDouble(c.getColumnIndexOrThrow(column))
        fun b(column: String): Boolean = i(column) != 0
        val m = Marker()
        m.id = c.getLong(c.getColumnIndexOrThrow("id"))
        m.key = s("marker_key")
        m.objectId = s("object_id")
        m.setLocation(d("latitude"), d("longitude"))
        m.name = s("name")
        m.description = s("description")
        m.icon = i("icon")
        m.showName = b("show_name")
        m.isLocked = b("locked")
        m.isVisible = b("visible")
        m.height = d("height")
        m.heightAboveGround = d("height_above_ground")
        m.useAbsoluteElevation = b("use_absolute_elevation")
        m.modelScale = d("model_scale")
        m.modelText = s("model_text")
        m.modelMaterial = s("model_material")
        m.modelTexture = s("model_texture")
        m.isModelVisible = b("model_visible")
        m.modelOffset = d("model_offset")
        m.modelWidth = d("model_width")
        m.modelHeight = d("model_height")
        m.setShape(s("shape"))
        m.firstRating = i("first_rating")
        m.secondRating = i("second_rating")
        m.thirdRating = i("third_rating")
        m.fourthRating = i("fourth_rating")
        m.fifthRating = i("fifth_rating")
        m.sixthRating = i("sixth_rating")
        m.revision = i("revision")
        m.nsfw = b("nsfw")
        m.copyrighted = b("copyrighted")
        m.commentPrivate = b("comment_private")
        m.tags = s("tags")
        m.isPublic = b("public")
        m.isApproved = b("approved")
        m.author = s("author")
        m.photos = s("photos")
        m.priority = i("priority")
        m.secondaryPriority = i("secondary_priority")
        m.diameter = d("diameter")
        return m
    }

    private fun readPlan(c: Cursor): Plan {
        val p = Plan()
        p.id = c.getLong(c.getColumnIndexOrThrow("id"))
        p.uuid = c.getLong(c.getColumnIndexOrThrow("uuid"))
        p.name = c.getString(c.getColumnIndexOrThrow("name"))
        p.type = c.getInt(c.getColumnIndexOrThrow("type"))
        p.modified = c.getLong(c.getColumnIndexOrThrow("modified"))
        p.isEnabled = c.getInt(c.getColumnIndexOrThrow("enabled")) != 0
        p.content = c.getString(c.getColumnIndexOrThrow("content"))
        p.options = c.getString(c.getColumnIndexOrThrow("options"))
        return p
    }
}
