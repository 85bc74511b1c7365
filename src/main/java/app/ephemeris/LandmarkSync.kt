package app.ephemeris

import app.admin.LandmarkCache
import app.admin.MarkerQuerySource
import app.admin.PrivateHotspotQuerySource
import app.location.LocationMarker
import clustering.Cluster
import clustering.algorithm.ClusterManager
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.planitphoto.photo.entity.PrivateHotspot
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2

/**
 * The server data near the view, cached per 1° tile: the community landmarks (LandmarkCache), the
 * community markers (MarkerQuerySource) and the other users' private hotspots
 * (PrivateHotspotQuerySource), with the hotspot page's filters.
 */
object LandmarkSync {
    val landmarks = LandmarkCache()
    val markers = MarkerQuerySource()
    val hotspots = PrivateHotspotQuerySource()

    /** The hotspot page's choices: an index of hotspot_types and of hotspot_subjects. */
    var filterMode = 0
    var timeFilter = 0

    /** Only the hotspots whose camera, or whose scene, stands in the region, when one is set. */
    var cameraFilterRegion: LatLngBounds2? = null
    var sceneFilterRegion: LatLngBounds2? = null

    private var cameraEnabled = true
    private var sceneEnabled = true

    /** The visible hotspots' cameras and scenes, clustered at the map's zoom (getVisibleHotspots). */
    var cameraClusters: MutableList<Cluster>? = null
    var sceneClusters: MutableList<Cluster>? = null

    fun isCameraEnabled(): Boolean = cameraEnabled

    fun setCameraEnabled(enabled: Boolean) {
        cameraEnabled = enabled
    }

    fun isSceneEnabled(): Boolean = sceneEnabled

    fun setSceneEnabled(enabled: Boolean) {
        sceneEnabled = enabled
    }

    /** Loads the hotspots of the bounds' tiles; refresh drops the cached tiles first. */
    fun fetchHotspots(bounds: LatLngBounds2, refresh: Boolean) {
        if (refresh) hotspots.evictRegion(bounds)
        hotspots.requestRegion(bounds) {}
    }

    /** Loads the landmarks of the bounds' tiles; refresh drops the cached tiles first. */
    fun fetchLandmarks(bounds: LatLngBounds2, refresh: Boolean) {
        if (refresh) landmarks.evictRegion(bounds)
        landmarks.requestRegion(bounds) {}
    }

    /** Forgets everything loaded, such as after the user changed (a login or a logout). */
    fun clear() {
        landmarks.clear()
        markers.clear()
        hotspots.clear()
    }

    private fun visibleRegion(): LatLngBounds2? = MainActivity.map?.visibleRegion

    /** Whether some tile of the view has no hotspots loaded yet. */
    fun isSearching(): Boolean = visibleRegion()?.let { hotspots.hasMissingPoints(it) } ?: false

    /** Whether hotspots of the view are being loaded now. */
    fun hasHotspotsInView(): Boolean = visibleRegion()?.let { hotspots.hasPendingPoints(it) } ?: false

    /** Loads the view's missing hotspot tiles; callback gets each tile's hotspots. */
    fun fetchVisibleHotspots(callback: (List<*>?) -> Unit) {
        val region = visibleRegion() ?: return
        hotspots.requestRegion(region) { callback(it) }
    }

    /**
     * The loaded hotspots in view that pass the target regions; their cameras (camera on) and
     * scenes (scene on) are clustered into cameraClusters and sceneClusters.
     */
    fun getVisibleHotspots(): List<PrivateHotspot> {
        val map = MainActivity.map
        val region = map?.visibleRegion
        val found = ArrayList<PrivateHotspot>()
        if (region != null) {
            for (tile in MapUtils.getTileIndices(region, false)) {
                val items = hotspots.getResults(tile)
                if (items == null || items === hotspots.getPendingMarker()) continue
                for (item in items) {
                    val h = item as PrivateHotspot
                    val camera = GeoPoint.create(h.cameraLatitude, h.cameraLongitude)
                    val scene = GeoPoint.create(h.sceneLatitude, h.sceneLongitude)
                    if (!region.contains(camera) && !region.contains(scene)) continue
                    if (cameraFilterRegion?.contains(camera) == false) continue
                    if (sceneFilterRegion?.contains(scene) == false) continue
                    found.add(h)
                }
            }
        }
        val zoom = (map?.getZoom() ?: 0f).toDouble()
        cameraClusters = cluster(if (cameraEnabled) found.map { it.cameraLatitude to it.cameraLongitude } else emptyList(), zoom)
        sceneClusters = cluster(if (sceneEnabled) found.filter { it.sceneLatitude != 0.0 }.map { it.sceneLatitude to it.sceneLongitude } else emptyList(), zoom)
        return found
    }

    private fun cluster(points: List<Pair<Double, Double>>, zoom: Double): MutableList<Cluster> {
        val manager = ClusterManager()
        manager.addItems(points.map { LocationMarker(null, null, GeoPoint.create(it.first, it.second)) })
        return manager.getClusters(zoom).toMutableList()
    }
}
