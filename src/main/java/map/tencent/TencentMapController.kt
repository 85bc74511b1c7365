/*
 * Adapts the Tencent map SDK to the app's BaseMapOverlay contract and also acts as the SDK's
 * LocationSource, relaying fixes from the app's own location provider. initialize creates the
 * MapView and TencentMap; many methods return early or do nothing while tencentMap is null, and
 * others use !! and so need initialize to have run first. Positions cross the boundary through
 * toNativeLatLng and toGeoPoint, which convert coordinates unless the selected base map reports
 * tile coordinates, so the base map applied in setInfoWindow decides how markers, lines and camera
 * targets are placed. Base maps switch between the SDK's built-in map types and tile overlays
 * (HTTP tiles cached in MBTiles, or offline files), and further tile layers at fixed z-indices
 * stack labels, custom layers, the night layer and heatmaps. A companion-held visible region is
 * cleared on every camera change and rebuilt on demand.
 */
package map.tencent

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.ephemeris.LayerSettings
import app.time.DateFormatter
import app.time.FileUtils
import app.time.Logger
import app.time.SdkInfo

import com.planitphoto.photo.StringUtils
import com.planitphoto.photo.entity.Marker as PlanItMarker
import com.tencent.map.sdk.comps.indoor.IIndoor
import com.tencent.map.sdk.comps.mylocation.IMyLocation
import com.tencent.map.sdk.utilities.heatmap.Gradient
import com.tencent.map.sdk.utilities.heatmap.HeatMapTileProvider
import com.tencent.map.sdk.utilities.visualization.datamodels.WeightedLatLng
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions
import com.tencent.tencentmap.mapsdk.maps.model.Arc
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.GroundOverlay
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MapPoi
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.Polygon
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.tencent.tencentmap.mapsdk.maps.model.TileOverlay
import com.tencent.tencentmap.mapsdk.maps.model.TileOverlayOptions
import com.tencent.tencentmap.mapsdk.maps.model.UrlTileProvider
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.MarkerHelper
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertools.common.R as CommonR
import app.location.BaseMapLayer
import app.location.BaseMapOverlay
import app.location.DefaultMapProvider
import app.location.LightPollution
import app.location.LocationProvider
import app.location.LocationTracker
import app.location.MapController
import app.location.MapType
import app.location.MbTilesSource
import app.location.OfflineMapProvider
import app.location.TileMapProvider

import crypto.UrlCrypto

import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.PoiItem

import geomath.AngleUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Timer
import java.util.TimerTask

import kml.KmlLoader

import kotlin.math.abs

import org.xmlpull.v1.XmlPullParserException

import text.StringFormatter

/**
 * Each instance wraps one map view; the activity goes to BaseMapOverlay and the selectable base
 * maps are listed at construction.
 */
open class TencentMapController(activity: Activity) : BaseMapOverlay(activity), LocationSource {
    /**
     * Result of createMarkerIcon: the icon descriptor plus its anchor point as fractions of the
     * icon size, which toMarkerOptions and removeMarker apply together.
     */
    class MarkerIcon {
        var icon: BitmapDescriptor? = null
        var anchorU = 0f
        var anchorV = 0f
    }

    private var mapView: MapView? = null
    /**
     * True from the end of one camera change until the next change begins; the listener in
     * setPadding uses it so onCameraMoveStarted fires once per movement instead of on every frame.
     */
    private var isCameraIdle = true
    /**
     * Base-map tile layer, either file-backed at z 1 or the MBTiles cache at z 2; hasTileOverlay
     * depends on it and clearOverlays removes it.
     */
    private var primaryTileOverlay: TileOverlay? = null
    /**
     * Database holding downloaded tiles; it is closed before being replaced or dropped so the file
     * is not left open.
     */
    private var mbTilesProvider: MBTilesTileProvider? = null
    /**
     * SDK callback handed over in activate; while it is non-null the SDK is waiting for fixes, and
     * onLocationChanged forwards only then.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Label tiles drawn above either base tile layer, at z 3.
     */
    private var secondaryTileOverlay: TileOverlay? = null
    /**
     * Custom layer at z 10, added by loadTileUrl and removed by removeCustomOverlay.
     */
    private var urlTileOverlay: TileOverlay? = null
    private var tencentMap: TencentMap? = null
    /**
     * Drawn tile layer at z 100 that pauseUpdates adds and onRefresh removes.
     */
    private var nightOverlay: TileOverlay? = null
    /**
     * Kept so releaseKmlLoader can release what the last load added to the map.
     */
    private var kmlLoader: KmlLoader? = null
    /**
     * Set by the SDK load callback or by the two-second fallback timer in initialize, whichever
     * comes first.
     */
    private var isSceneReady = false

    /**
     * Runs after BaseMapOverlay's constructor, so the provider list is in place before any base
     * map is selected.
     */
    init {
        initMapProviders()
    }

    /**
     * List order is Tencent normal, Tencent satellite, one TileMapProvider per configured map
     * type, then the offline MBTiles provider. The third argument of the two defaults is the id
     * setInfoWindow later passes to setMapType. The offline provider has offset coordinates
     * switched off here, so usesTileCoordinates returns false for it and its positions are
     * converted like the built-in maps.
     */
    override fun initMapProviders() {
        val list = ArrayList<BaseMapLayer>()
        val context: Context = MainActivity.getInstance()
        val mapProviderTencent = R.string.map_provider_tencent
        list.add(
            DefaultMapProvider(
                StringFormatter.format(context.getString(R.string.map_type_normal), context.getString(mapProviderTencent)),
                MapType.Normal,
                1000
            )
        )
        list.add(
            DefaultMapProvider(
                StringFormatter.format(context.getString(R.string.map_type_satellite), context.getString(mapProviderTencent)),
                MapType.Satellite,
                1011
            )
        )
        for (item in MapUtils.getMapTypes()) list.add(TileMapProvider(item))
        val offlineProvider = OfflineMapProvider(context.getString(R.string.map_offline_mbtiles), MapType.Satellite, 0, 21)
        offlineProvider.setOffsetCoordinates(false)
        list.add(offlineProvider)
        setMapProviders(list)
    }

    /**
     * Null in gives null out. With the built-in maps the point first goes through
     * GeoPoint.c84ToCj; with a tile base map that reports tile coordinates, lat and lng pass
     * through unchanged.
     */
    override fun toNativeLatLng(geoPoint: GeoPoint?): LatLng? {
        if (geoPoint == null) return null
        if (!usesTileCoordinates()) {
            val converted = GeoPoint.c84ToCj(geoPoint)
            return LatLng(converted.lat, converted.lng)
        }
        return LatLng(geoPoint.lat, geoPoint.lng)
    }

    /**
     * Inverse of toNativeLatLng under the same rule: cjToC84 converts back for the built-in maps,
     * and byCj wraps the values unchanged otherwise. The two must stay paired, or a point read
     * from the map and written back would drift.
     */
    protected open fun toGeoPoint(latLng: LatLng?): GeoPoint? {
        if (latLng == null) return null
        if (!usesTileCoordinates()) return GeoPoint.cjToC84(latLng.latitude, latLng.longitude)
        return GeoPoint.byCj(latLng.latitude, latLng.longitude)
    }

    override fun getAddress(context: Context): String {
        val baseMap = getBaseMap()
        return if (baseMap is TileMapProvider) baseMap.getCopyright()
        else context.getResources().getString(
            if (DateFormatter.isNearBaseDate()) R.string.tencent_map_approval_code_full
            else R.string.tencent_map_approval_code
        )
    }

    override fun getBearing(): Float = getZoomScale2()

    override fun getTilt(): Float {
        return if (isEnabled()) tencentMap!!.getCameraPosition().zoom else -1f
    }

    /**
     * Reads and writes the level held in MainActivity's settings rather than the camera's current
     * zoom.
     */
    override fun getZoomLevel(): Int = MainActivity.getSettings().getZoomLevel()

    override fun setZoomLevel(zoomLevel: Int) {
        MainActivity.getSettings().setZoomLevel(zoomLevel)
    }

    override fun getZoomRange(): Float = getScale()

    /**
     * Usable only once the map exists and reports a camera position; addCircleOverlay and getTilt
     * depend on this check.
     */
    override fun isEnabled(): Boolean {
        return tencentMap != null && tencentMap!!.getCameraPosition() != null
    }

    /**
     * True for a TileMapProvider that reports isOverlay or an OfflineMapProvider with offset
     * coordinates on; the built-in Tencent providers always give false, so their positions are
     * converted.
     */
    protected open fun usesTileCoordinates(): Boolean {
        val baseMap = getBaseMap()
        return when (baseMap) {
            is TileMapProvider -> baseMap.isOverlay()
            is OfflineMapProvider -> baseMap.isOffsetCoordinates()
            else -> false
        }
    }

    override fun getName(): Int = R.string.map_provider_tencent

    override fun getMapType(): Int = 20

    /**
     * True only when a base tile layer was actually added here and the base class also reports
     * one.
     */
    override fun hasTileOverlay(): Boolean = primaryTileOverlay != null && super.hasTileOverlay()
    override fun hasOverlays(): Boolean = true
    override fun isTiltSupported(): Boolean = true

    /**
     * TencentMap is used through its IMyLocation interface; registering this object as the source
     * makes the SDK take fixes from activate and onLocationChanged. Returns false when no map
     * exists yet.
     */
    override fun enableMyLocation(): Boolean {
        val location: IMyLocation? = tencentMap
        if (location != null) {
            location.setLocationSource(this)
            return true
        }
        return false
    }

    /**
     * Unregisters this object as the source; returns false when no map exists yet.
     */
    override fun disableMyLocation(): Boolean {
        val location: IMyLocation? = tencentMap
        if (location != null) {
            location.setLocationSource(null)
            return true
        }
        return false
    }

    override fun isUnusedFlag(): Boolean = true

    /**
     * Defaults of 20 and 1 stand in for the SDK limits until the map exists.
     */
    override fun getMaxZoomLevel(): Float = if (tencentMap != null) tencentMap!!.getMaxZoomLevel() else 20f
    override fun getMinZoomLevel(): Float = if (tencentMap != null) tencentMap!!.getMinZoomLevel() else 1f

    override fun getSnippet(context: Context): String {
        return context.getResources().getString(R.string.tencent_map_license_url)
    }

    override fun getLocationProvider(): LocationProvider? {
        return getLocationListener()
    }

    override fun setLocationProvider(provider: LocationProvider?) {
        super.setLocationProvider(provider)
    }

    /**
     * Stores the SDK listener, then subscribes this object to the base class's location provider
     * when there is one, so each new fix arrives in onLocationChanged.
     */
    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        this.locationListener = onLocationChangedListener
        if (getLocationListener() != null) {
            getLocationListener()!!.addLocationListener(this)
        }
    }

    /**
     * Unsubscribes and stops the provider before dropping the SDK listener; called from onPause as
     * well, so delivery restarts only through another activate.
     */
    override fun deactivate() {
        if (getLocationListener() != null) {
            Logger.d("Tencent3DMapController", "deactivate")
            getLocationListener()!!.removeLocationListener(this)
            getLocationListener()!!.stop()
        }
        this.locationListener = null
    }

    /**
     * The base class sees every fix; the SDK gets one only while activated, converted by
     * toMapLocation and with its bearing removed.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        if (this.locationListener == null) return
        Logger.d(
            TencentMapController::class.java.getName(),
            "onLocationChanged " + location.provider + " (" + location.latitude + ", " + location.longitude + ") accuracy: " + location.accuracy
        )
        val loc = toMapLocation(location)
        loc.removeBearing()
        this.locationListener!!.onLocationChanged(loc)
        // When SdkInfo reports platform 8 and isNearBaseDate holds, the first forwarded fix is
        // also the last, because deactivate unsubscribes and stops the provider.
        if (SdkInfo.getPlatform() == 8 && DateFormatter.isNearBaseDate()) deactivate()
    }

    /**
     * Each lifecycle call goes to the base class first and then to the MapView when one has been
     * created.
     */
    override fun onResume() {
        super.onResume()
        if (mapView != null) mapView!!.onResume()
    }

    /**
     * Pausing also ends location delivery through deactivate, but only when a MapView exists.
     */
    override fun onPause() {
        super.onPause()
        if (mapView != null) {
            mapView!!.onPause()
            deactivate()
        }
    }

    override fun onStart() {
        super.onStart()
        if (mapView != null) mapView!!.onStart()
    }

    override fun onStop() {
        super.onStop()
        if (mapView != null) mapView!!.onStop()
    }

    override fun onLowMemory() {
    }

    override fun onSaveInstanceState(bundle: Bundle?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mapView != null) mapView!!.onDestroy()
    }

    override fun onShow(activity: Activity) {
        super.onShow(activity)
        if (mapView != null) mapView!!.setVisibility(View.VISIBLE)
    }

    /**
     * Camera target converted back through toGeoPoint; null before the map or its camera position
     * exists.
     */
    override fun getCenter(): GeoPoint? {
        return if (tencentMap != null && tencentMap!!.getCameraPosition() != null) toGeoPoint(
            tencentMap!!.getCameraPosition().target
        )
        else null
    }

    /**
     * Both tap handlers close any open info window before invoking their callback. A POI's name
     * fills both text fields of PoiItem, and its position must convert to a non-null GeoPoint.
     */
    override fun setCallbacks(
        markerClickCallback: (GeoPoint?) -> Unit,
        poiClickCallback: (PoiItem) -> Unit
    ) {
        if (tencentMap != null) {
            tencentMap!!.setOnMapClickListener { latLng: LatLng ->
                closeInfoWindow()
                markerClickCallback.invoke(toGeoPoint(latLng))
            }
            tencentMap!!.setOnMapPoiClickListener { poi: MapPoi ->
                closeInfoWindow()
                poiClickCallback.invoke(PoiItem(poi.getName(), poi.getName(), toGeoPoint(poi.getPosition())!!))
            }
        }
    }

    /**
     * The location source is switched first, so the SDK already has this controller as its source
     * when the layer is turned on; the style is set on every call and the enabled flag is written
     * only when it differs from the current state.
     */
    override fun setMyLocationEnabled(enabled: Boolean) {
        if (tencentMap == null) return
        if (enabled) enableMyLocation()
        else disableMyLocation()
        tencentMap!!.setMyLocationStyle(MyLocationStyle().myLocationType(2))
        val location: IMyLocation = tencentMap!!
        if (enabled != location.isMyLocationEnabled())
            location.setMyLocationEnabled(enabled)
    }

    override fun setZoomControlsEnabled(enabled: Boolean) {
        if (tencentMap != null && tencentMap!!.getUiSettings() != null) {
            tencentMap!!.getUiSettings().setZoomControlsEnabled(false)
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        if (tencentMap != null && tencentMap!!.getUiSettings() != null) {
            tencentMap!!.getUiSettings().setZoomGesturesEnabled(enabled)
        }
    }

    override fun setCompassEnabled(enabled: Boolean) {
        if (tencentMap != null) tencentMap!!.setBuilding3dEffectEnable(enabled)
    }

    override fun setRotateEnabled(enabled: Boolean) {
        if (tencentMap != null && tencentMap!!.getUiSettings() != null) {
            tencentMap!!.getUiSettings().setRotateGesturesEnabled(enabled)
        }
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        if (tencentMap != null && tencentMap!!.getUiSettings() != null) {
            tencentMap!!.getUiSettings().setTiltGesturesEnabled(enabled)
        }
    }

    /**
     * TencentMap is reached through its IIndoor interface; nothing happens while it is null.
     */
    override fun setIndoorEnabled(enabled: Boolean) {
        val indoor: IIndoor? = tencentMap
        if (indoor != null) indoor.setIndoorEnabled(enabled)
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        if (tencentMap != null && tencentMap!!.getUiSettings() != null) {
            tencentMap!!.getUiSettings().setScaleViewEnabled(enabled)
        }
    }

    /**
     * Installs the camera change listener that drives all four move callbacks and invalidates the
     * cached visible region. Nothing is installed while the map is null.
     */
    override fun setPadding(
        onCameraMove: (() -> Unit)?,
        onCameraMoveFinished: (() -> Unit)?,
        onCameraMoveStarted: (() -> Unit)?,
        onCameraIdleListener: (() -> Unit)?
    ) {
        if (tencentMap != null) {
            tencentMap!!.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
                override fun onCameraChange(pos: CameraPosition?) {
                    if (pos != null) {
                        // The SDK bearing becomes the app's angle as 360 minus it, normalised: a
                        // camera bearing of 30 is stored as 330.
                        setScale(AngleUtils.normalizeDegrees(360.0 - pos.bearing).toFloat())
                        updateTilt(pos.tilt)
                    }
                    // The first change after idle calls onCameraMoveStarted and clears
                    // isCameraIdle; only onCameraChangeFinished sets it again, so later frames of
                    // the same move skip this.
                    if (isCameraIdle && onCameraMoveStarted != null) {
                        onCameraMoveStarted.invoke()
                        isCameraIdle = false
                    }
                    // Any camera change makes the cached region stale, so the next
                    // getVisibleRegion call rebuilds it from the projection.
                    cachedRegion = null
                    if (onCameraMove != null) {
                        onCameraMove.invoke()
                    }
                }

                override fun onCameraChangeFinished(pos: CameraPosition?) {
                    cachedRegion = null
                    if (onCameraMoveFinished != null) onCameraMoveFinished.invoke()
                    isCameraIdle = true
                }
            })
        }
    }

    /**
     * Always returns a file-backed source; it is attached to the map only for a base map, at z 1
     * below the cached tiles (z 2) and labels (z 3). Requires the map to exist when isBaseMap is
     * true.
     */
    override fun createTileProvider(tiles: File, isBaseMap: Boolean): MbTilesSource {
        val tileProvider = FileTileProvider(tiles)
        if (isBaseMap) primaryTileOverlay = tencentMap!!.addTileOverlay(
            defaultTileOptions()
                .tileProvider(tileProvider)
                .zIndex(1)
        )
        return tileProvider
    }

    /**
     * Label tiles are fetched over HTTP and drawn at z 3, above either base tile layer.
     */
    override fun addLabelOverlay(tileUrl: String) {
        if (tencentMap != null) secondaryTileOverlay = tencentMap!!.addTileOverlay(
            defaultTileOptions()
                .tileProvider(
                    HttpTileProvider(tileUrl)
                ).zIndex(3)
        )
    }

    /**
     * Removes both base-map tile layers and closes the MBTiles cache; the custom layer, night
     * layer and heatmaps are left in place.
     */
    override fun clearOverlays() {
        super.clearOverlays()
        if (primaryTileOverlay != null) {
            primaryTileOverlay!!.remove()
            primaryTileOverlay = null
        }
        if (secondaryTileOverlay != null) {
            secondaryTileOverlay!!.remove()
            secondaryTileOverlay = null
        }
        if (mbTilesProvider != null) {
            mbTilesProvider!!.closeDatabase()
            mbTilesProvider = null
        }
    }

    /**
     * Starts from a clean slate, then builds a download-through cache: tiles come from tileUrl and
     * are stored in an MBTiles file under the storage directory's PFT/mbtiles folder. For example,
     * fileName Topo with a cached-suffix string S gives .../PFT/mbtiles/TopoS.mbtiles. Returns
     * after clearing when the map is null.
     */
    override fun addMbTilesOverlay(fileName: String, tileUrl: String, maxLevel: Int, minLevel: Int) {
        clearOverlays()
        if (tencentMap == null) return

        val provider = HttpTileProvider(tileUrl)
        val cacheFileName = FileUtils.getStorageDirectory(getActivity()).absolutePath +
                File.separator + "PFT/mbtiles" + File.separator + fileName + MainActivity.getInstance()
            .getString(R.string.text_cached) + ".mbtiles"

        val dbFile = File(cacheFileName)
        val dbDir = dbFile.getParentFile()
        // Creates the missing folder chain so the database file can be created on first use.
        if (dbDir != null && !dbDir.exists()) {
            dbDir.mkdirs()
        }
        // The file for the unknown custom map type is deleted on each selection, so that name
        // always starts with an empty cache rather than tiles fetched from an earlier custom URL.
        if (fileName == StringFormatter.format(
                PlanItApp.getAppContext().getString(R.string.map_type_unknown),
                PlanItApp.getAppContext().getString(R.string.map_provider_custom)
            )
        ) dbFile.delete()

        // Closes any previous database before the reference is replaced; clearOverlays above has
        // normally dropped it already.
        if (mbTilesProvider != null) mbTilesProvider!!.closeDatabase()
        mbTilesProvider = MBTilesTileProvider(
            provider,
            cacheFileName
        )
        // ZoomFallbackTileProvider wraps the cache with the source's maximum and minimum levels;
        // the layer sits at z 2, above a file-backed base layer.
        primaryTileOverlay = tencentMap!!.addTileOverlay(
            defaultTileOptions()
                .tileProvider(
                    ZoomFallbackTileProvider(mbTilesProvider!!, maxLevel, minLevel)
                ).zIndex(2)
        )
    }


    /**
     * Two sources for the custom layer, both wrapped in WrapTileProvider at 256 px and drawn at z
     * 10: a layer name starting with LPA, in any case, reads local tile images from the dark-sky
     * directory, and any other name builds tile URLs from the template in url.
     */
    override fun loadTileUrl(url: String) {
        val layer = LayerSettings.getLayerName()
        if (layer != null && layer.startsWith("LPA", true)) {
            val files = LightPollution.listTileFiles(
                LightPollution.getDarkSkyDirectory(MainActivity.getInstance()) + LayerSettings.getLayerName()
            )
            // With no local files nothing is added and urlTileOverlay keeps its previous value.
            if (files.isNotEmpty()) {
                val provider = ImageListTileProvider(256, files)
                urlTileOverlay = tencentMap!!.addTileOverlay(
                    defaultTileOptions()
                        .tileProvider(
                            WrapTileProvider(256, 256, provider)
                        )
                        .zIndex(10)
                )
            }
        } else {
            val tileProvider = object : UrlTileProvider(256, 256) {
                // Fills the template for each tile. For x=3, y=5, zoom=4 and layer L, the template
                // .../{layer}/{z}/{x}/{y}.png becomes .../L/4/3/5.png. The layer name is read on
                // every request, so it must be set while the layer is shown.
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    var urlFormat = url
                    urlFormat = urlFormat.replace("{x}", "" + x, false)
                    urlFormat = urlFormat.replace("{y}", "" + y, false)
                    urlFormat = urlFormat.replace("{z}", "" + zoom, false)
                    val key = LayerSettings.getLayerName()
                    urlFormat = urlFormat.replace("{layer}", key!!, false)
                    // For encoded layer names the fully filled URL goes through UrlCrypto.decode,
                    // with a flag taken from whether the dark-sky mode is 1.
                    if (UrlCrypto.isEncoded(LayerSettings.getLayerName())) urlFormat =
                        UrlCrypto.decode(urlFormat, MainActivity.getDarkSkyMode() == 1)
                    var tileUrl: URL? = null
                    // A string that does not parse as a URL gives null for that tile instead of an
                    // exception.
                    try {
                        tileUrl = URL(urlFormat)
                    } catch (e: MalformedURLException) {
                    }
                    return tileUrl
                }
            }


            // The SDK disk cache is kept per layer name under the app's files directory, so tiles
            // of different layers are stored apart.
            val cacheDir = getActivity().getFilesDir()
                .getAbsolutePath() + "/PFT/darksky-tencent-map/" + LayerSettings.getLayerName()
            urlTileOverlay = tencentMap!!.addTileOverlay(
                defaultTileOptions()
                    .tileProvider(
                        WrapTileProvider(256, 256, tileProvider)
                    ).diskCacheDir(cacheDir).zIndex(10)
            )
        }
    }

    override fun removeCustomOverlay() {
        if (urlTileOverlay != null) urlTileOverlay!!.remove()
    }

    /**
     * Read by the fallback timer in initialize on the UI thread.
     */
    fun isSceneReady(): Boolean {
        return isSceneReady
    }

    fun setSceneReady(sceneReady: Boolean) {
        isSceneReady = sceneReady
    }

    /**
     * Must run before the map-dependent methods: it replaces the contents of the map container
     * with the Tencent layout, takes the SDK map from the MapView and only then stores mapView and
     * tencentMap. The map reports readiness through onLoaded from the SDK load callback, or from
     * the timer when the callback has not yet marked the scene ready.
     */
    override fun initialize(
        activity: Activity,
        savedInstanceState: Bundle?,
        onLoaded: (() -> Unit)?,
        onMarkerDragStart: ((PlanItMarker) -> Unit)?,
        onMarkerDragEnd: ((PlanItMarker) -> Unit)?
    ) {
        val layout = activity.findViewById<ViewGroup>(R.id.map)
        layout.removeAllViews()
        LayoutInflater.from(activity).inflate(R.layout.tencent_map, layout)
        val view = activity.findViewById<MapView>(R.id.tencent_map)
        val tencentMapOptions = TencentMapOptions()
        tencentMapOptions.setForceHttps(false)
        val map = view.getMap(tencentMapOptions)
        // Reset so a re-initialised map waits for its own load event before counting as ready.
        isSceneReady = false
        val loadTimer = Timer()
        // Cancelling the timer here stops the two-second fallback once the SDK itself reports the
        // map loaded.
        map.addOnMapLoadedCallback {
            loadTimer.cancel()
            isSceneReady = true
            if (onLoaded != null) onLoaded.invoke()
        }
        // Starts on the same id the normal provider carries in initMapProviders.
        map.setMapType(1000)
        map.getUiSettings().setLogoPosition(7)
        map.setOnMarkerDragListener(object : TencentMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {
            }

            // Drag events are mapped back to app markers through toPlanItMarker; a native marker
            // that cannot be matched still yields a new app marker, so the callbacks always
            // receive one.
            override fun onMarkerDragStart(marker: Marker) {
                val poi = this@TencentMapController.toPlanItMarker(marker)
                if (poi != null && onMarkerDragStart != null) onMarkerDragStart.invoke(poi)
            }

            override fun onMarkerDragEnd(marker: Marker) {
                val poi = this@TencentMapController.toPlanItMarker(marker)
                // The native position is copied into the app marker before onMarkerDragEnd runs,
                // so the callback sees where the drag ended.
                if (poi != null) {
                    syncMarkerPosition(poi, marker)
                    if (onMarkerDragEnd != null) onMarkerDragEnd.invoke(poi)
                }
            }
        })
        mapView = view
        tencentMap = map

        // Caps zoom at 22, the same ceiling defaultTileOptions gives every tile layer.
        map.setMaxZoomLevel(22)
        // Treat the map as loaded if the SDK has not reported it within two seconds.
        loadTimer.schedule(object : TimerTask() {
            override fun run() {
                loadTimer.cancel()
                // The timer runs off the UI thread, so the check and the load callback are posted
                // to the UI thread.
                MainActivity.getInstance().runOnUiThread {
                    if (!isSceneReady()) {
                        setSceneReady(true)
                        if (onLoaded != null) onLoaded.invoke()
                    }
                }
            }
        }, 2000)
    }

    /**
     * Returns null until the map and its projection exist. On the main thread a stale region is
     * rebuilt at once; from another thread the rebuild is posted to the UI thread and the current
     * value, null on first use, is returned immediately, so the caller sees the new region only on
     * a later call.
     */
    override fun getVisibleRegion(): LatLngBounds2? {
        if (tencentMap == null) return null
        if (tencentMap!!.getProjection() == null) return null

        if (cachedRegion == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) cachedRegion = buildVisibleRegion()
            else MainActivity.getInstance().runOnUiThread {
                cachedRegion = buildVisibleRegion()
            }
        }
        return cachedRegion
    }

    /**
     * All four corners are included because a rotated or tilted view makes the visible area a
     * general quadrilateral, and its bounding box needs every corner.
     */
    private fun buildVisibleRegion(): LatLngBounds2 {
        val visibleRegion = tencentMap!!.getProjection()
            .getVisibleRegion()
        val boundsBuilder = LatLngBounds2.Builder()
        boundsBuilder.include(toGeoPoint(visibleRegion.farLeft)!!)
        boundsBuilder.include(toGeoPoint(visibleRegion.nearLeft)!!)
        boundsBuilder.include(toGeoPoint(visibleRegion.farRight)!!)
        boundsBuilder.include(toGeoPoint(visibleRegion.nearRight)!!)
        return boundsBuilder.build()
    }

    /**
     * Position must already be an SDK LatLng, as produced by createLatLngMarker.
     */
    override fun createMarkerOverlay(title: String, position: Any?, icon: Int, zIndex: Int): Any? {
        return addMarkerOverlay(title, position as LatLng, icon, zIndex)
    }

    /**
     * Icon from a resource, centred on the position and not draggable. The airplane drawable also
     * gets the snippet Airplane, which toPlanItMarker uses to rebuild an airplane marker when a
     * tap finds no registered match.
     */
    protected open fun addMarkerOverlay(title: String, position: LatLng, icon: Int, zIndex: Int): Marker {
        val option = MarkerOptions(position)
            .title(title)
            .draggable(false)
            .icon(BitmapDescriptorFactory.fromResource(icon))
            .zIndex(zIndex.toFloat())
            .anchor(0.5f, 0.5f)
        if (icon == R.drawable.view_airplane) option.snippet("Airplane")
        return tencentMap!!.addMarker(option)
    }

    override fun createBitmapMarkerAny(
        title: String,
        position: Any?,
        bmp: Bitmap?,
        anchorU: Int,
        anchorV: Int
    ): Any? {
        return addBitmapMarker(title, position as LatLng, bmp, anchorU, anchorV)
    }

    override fun setMarkerIcon(marker: Any?, icon: Int?, bitmap: Bitmap?) {
        applyMarkerIcon(marker as Marker?, icon, bitmap)
    }

    /**
     * A bitmap takes precedence over a resource id; with neither the icon stays as it is. The
     * marker must not be null when either is given.
     */
    protected open fun applyMarkerIcon(marker: Marker?, icon: Int?, bitmap: Bitmap?) {
        if (bitmap != null) {
            marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        } else if (icon != null) {
            marker!!.setIcon(BitmapDescriptorFactory.fromResource(icon))
        }
    }

    /**
     * Registers with the base class first, then adds the native marker at z 100 and stores the
     * native handle on the app marker, which removeMarker and deleteMarker later use. With no map
     * it returns null, after the base-class registration has already happened.
     */
    override fun addMarker(marker: PlanItMarker): PlanItMarker? {
        super.addMarker(marker)
        if (this.tencentMap != null) {
            val markerOptions = toMarkerOptions(marker)
            markerOptions.zIndex(100f)
            val native = this.tencentMap!!.addMarker(markerOptions)
            if (native != null) marker.setNativeMarker(native)
        } else return null
        return marker
    }

    /**
     * Draggable only when the marker allows it, is not locked and marker dragging is enabled for
     * the map; the marker's location must convert to a non-null LatLng.
     */
    private fun toMarkerOptions(marker: PlanItMarker): MarkerOptions {
        val icon = createMarkerIcon(marker)
        val position = toNativeLatLng(marker.getLocation())
        return MarkerOptions(position!!)
            .title(marker.getName())
            .icon(icon.icon)
            .anchor(icon.anchorU, icon.anchorV)
            .draggable(marker.isDraggable() && !marker.isLocked() && isMarkerDragEnabled())
    }

    /**
     * Searches the marker map, then the marker list, then the current marker, comparing native ids
     * through isSameMarker; the first match wins. Without a match a new app marker is built from
     * the native one: the Airplane snippet selects the airplane icon, anything else the default
     * marker icon.
     */
    private fun toPlanItMarker(marker: Marker): PlanItMarker? {
        for (planItMarker in MainActivity.getMarkerMap().values) {
            val native = planItMarker.getNativeMarker()
            // Entries whose handle is some other type are skipped; those with no handle never
            // match, because isSameMarker needs both sides non-null.
            if ((native == null || native is Marker) && isSameMarker(planItMarker.getNativeMarker() as Marker?, marker)) {
                return planItMarker
            }
        }
        for (planItMarker in MainActivity.getMarkerList()) {
            val native = planItMarker.getNativeMarker()
            if ((native == null || native is Marker) && isSameMarker(planItMarker.getNativeMarker() as Marker?, marker)) {
                return planItMarker
            }
        }
        val currentMarker = MainActivity.getCurrentMarker()
        if (currentMarker != null) {
            val native = currentMarker.getNativeMarker()
            if ((native == null || native is Marker) && isSameMarker(marker, currentMarker.getNativeMarker() as Marker?)) {
                return MainActivity.getCurrentMarker()
            }
        }
        val location = toGeoPoint(marker.getPosition())!!
        return if ("Airplane" == marker.getSnippet())
            PlanItMarker()
                .setLocation(location.lat, location.lng)
                .setIconResource(CommonR.drawable.view_airplane)
                .setName(marker.getTitle())
                .setDescription(marker.getSnippet())
                .setNativeMarker(marker)
        else
            PlanItMarker()
                .setLocation(location.lat, location.lng)
                .setIconResource(R.drawable.view_marker)
                .setName(marker.getTitle())
                .setDescription(marker.getSnippet())
                .setNativeMarker(marker)
    }

    /**
     * Compares SDK ids rather than references, so two handles for the same native marker count as
     * equal.
     */
    open fun isSameMarker(marker: Marker?, other: Marker?): Boolean {
        return marker != null && other != null && marker.getId() == other.getId()
    }

    /**
     * Brings the native marker in line with the app marker: name, icon, anchor and converted
     * location; title, anchor and position are written only when they differ, while the icon is
     * set on every call.
     */
    override fun removeMarker(marker: PlanItMarker?) {
        if (marker != null && marker.getNativeMarker() is Marker) {
            val native = marker.getNativeMarker() as Marker
            if (native.getTitle() == null || native.getTitle() != marker.getName()) native.setTitle(marker.getName())
            val icon = createMarkerIcon(marker)
            native.setIcon(icon.icon)
            if (native.getAnchorU() != icon.anchorU || native.getAnchorV() != icon.anchorV) native.setAnchor(icon.anchorU, icon.anchorV)
            val position = toNativeLatLng(marker.getLocation())
            if (native.getPosition() != position) native.setPosition(position)
        }
    }

    /**
     * The native marker leaves the map before the base class drops the app marker.
     */
    override fun deleteMarker(marker: PlanItMarker?, update: Boolean) {
        if (marker != null && marker.getNativeMarker() is Marker) {
            (marker.getNativeMarker() as Marker).remove()
        }
        super.deleteMarker(marker, update)
    }

    override fun removeMarkerAny(marker: Any?) {
        removeMarker4(marker as Marker)
    }

    override fun setMarkerRotationAny(marker: Any?, rotation: Float, immediate: Boolean) {
        setMarkerRotation(marker as Marker?, rotation, immediate)
    }

    override fun updateAlignment(marker: Any?, position: Any?) {
        setMarkerPosition(marker as Marker?, position as LatLng?)
    }

    protected open fun removeMarker4(marker: Marker) {
        marker.remove()
    }

    /**
     * A null polyline is ignored; points must already be in the map's frame.
     */
    protected open fun updatePolyline(polyline: Polyline?, points: List<LatLng>, width: Float) {
        if (polyline != null) {
            polyline.setPoints(points)
            polyline.setWidth(width)
        }
    }

    override fun updatePolylineAny(polyline: Any?, points: List<LatLng>, width: Float) {
        updatePolyline(polyline as Polyline?, points, width)
    }

    protected open fun setMarkerPosition(marker: Marker?, position: LatLng?) {
        marker!!.setPosition(position)
    }

    protected open fun setMarkerRotation(marker: Marker?, rotation: Float, ease: Boolean) {
        marker!!.setRotation(rotation)
    }

    /**
     * Accepts any handle returned by the create methods; a type not listed here is ignored, and
     * only polylines are logged.
     */
    override fun removeOverlay(overlay: Any?) {
        if (overlay is Polygon) overlay.remove()
        if (overlay is Polyline) {
            Logger.d("TencentMap", "removePolyline $overlay")
            overlay.remove()
        }
        if (overlay is Circle) overlay.remove()
        if (overlay is Arc) overlay.remove()
        if (overlay is GroundOverlay) overlay.remove()

        if (overlay is TileOverlay) overlay.remove()
    }

    protected open fun latitudeOf(position: LatLng): Double {
        return position.latitude
    }

    override fun latitudeOfAny(position: Any?): Double {
        return latitudeOf(position as LatLng)
    }

    /**
     * No coordinate conversion: the values are taken as already in the map's frame.
     */
    override fun createLatLngMarker(latitude: Double, longitude: Double): LatLng {
        return LatLng(latitude, longitude)
    }

    protected open fun longitudeOf(position: LatLng): Double {
        return position.longitude
    }

    override fun longitudeOfAny(position: Any?): Double {
        return longitudeOf(position as LatLng)
    }

    override fun toGeo(position: Any?): GeoPoint? {
        return toGeoPoint(position as LatLng?)
    }

    protected open fun addBitmapMarker(
        name: String,
        position: LatLng,
        bmp: Bitmap?,
        anchorU: Int,
        anchorV: Int
    ): Marker {
        return tencentMap!!.addMarker(
            MarkerOptions(position)
                .title(name)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .zIndex(anchorV.toFloat())
                .anchor(0.5f, 0.5f)
        )
    }

    /**
     * Same conversion rule as toNativeLatLng, paired with the weight as a double for the heatmap
     * builder.
     */
    override fun createHotspotMarker(position: GeoPoint?, weight: Int): WeightedLatLng? {
        if (position == null) return null
        if (!usesTileCoordinates()) {
            val converted = GeoPoint.c84ToCj(position)
            return WeightedLatLng(LatLng(converted.lat, converted.lng), weight.toDouble())
        }
        return WeightedLatLng(LatLng(position.lat, position.lng), weight.toDouble())
    }

    /**
     * Fits the camera to both points with intention as the padding. If the SDK throws
     * IllegalStateException, the same bounds are retried with 400 as the padding.
     */
    override fun drawLine(startPosition: GeoPoint?, endPosition: GeoPoint?, intention: Int) {
        if (tencentMap != null) try {
            tencentMap!!.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds(
                        toNativeLatLng(startPosition),
                        toNativeLatLng(endPosition)
                    ),
                    intention
                )
            )
        } catch (e: IllegalStateException) {
            tencentMap!!.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds(
                        toNativeLatLng(startPosition),
                        toNativeLatLng(endPosition)
                    ),
                    400
                )
            )
        }
    }

    /**
     * Two distinct points centre the camera on their midpoint at the zoom MapUtils computes for
     * the view size, passed negated so jumpTo takes it as an absolute zoom: 12 is sent as -12 and
     * applied as 12, even when that zooms out. A computed zoom of 1 or less is sent as -1 or above
     * and jumpTo keeps the current zoom. Equal points centre on that point at the street-level
     * value; any exception is swallowed.
     */
    override fun drawArc(startPosition: GeoPoint?, endPosition: GeoPoint?, intention: Int) {
        if (tencentMap == null || startPosition == null || endPosition == null) return
        try {
            if (startPosition != endPosition) {
                val zoom =
                    MapUtils.getZoomForBounds(
                        LatLngBounds2(startPosition, endPosition),
                        mapView!!.getWidth(), mapView!!.getHeight()
                    )
                val center = createLatLng(
                    (startPosition.lat + endPosition.lat) / 2,
                    (startPosition.lng + endPosition.lng) / 2
                ) as LatLng
                if (!MainActivity.isAnimationEnabled()) jumpTo(
                    center.latitude,
                    center.longitude,
                    -1f, -zoom, -1f
                )
                else flyTo(center.latitude, center.longitude, -1f, -zoom, -1f)
            } else if (!MainActivity.isAnimationEnabled()) jumpTo(
                endPosition.lat,
                endPosition.lng,
                -1f, getSpeed(MapController.ScaleLevel.Street), -1f
            )
            else flyTo(
                endPosition.lat,
                endPosition.lng,
                -1f, getSpeed(MapController.ScaleLevel.Street), -1f
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Applies the base map chosen in the base class. The built-in provider clears tile layers and
     * restores the SDK base map, POIs and the 3D building setting. A tile provider adds the cached
     * tile layer and an optional label layer, then hides the SDK's own map, POIs and buildings.
     * The offline provider opens its file, taking MainActivity's offline file when it has none and
     * that file exists, and hides the SDK map too.
     */
    override fun setInfoWindow(mapInfo: BaseMapLayer?) {
        super.setInfoWindow(mapInfo)
        if (getBaseMap() is DefaultMapProvider) {
            clearOverlays()
            if (tencentMap != null) {
                tencentMap!!.setMapType((getBaseMap() as DefaultMapProvider).getMapTypeId())
                tencentMap!!.setBaseMapEnabled(true)
                tencentMap!!.setPoisEnabled(true)
                tencentMap!!.setBuilding3dEffectEnable(MainActivity.getSettings().isBuildings3dEnabled())
                clearTileCaches()
            }
        } else if (getBaseMap() is TileMapProvider) {
            val map = getBaseMap() as TileMapProvider
            addMbTilesOverlay(
                map.name,
                TileMapProvider.buildTileUrl(
                    map.getName2(),
                    map.getUrlTemplate()
                ),
                map.getMaxZoom(), map.getMinZoom()
            )
            // The attribution value, when present, is built into a second tile URL for the label
            // layer.
            if (map.getAttribution() != null) addLabelOverlay(
                TileMapProvider.buildTileUrl(
                    map.getAttribution(),
                    map.getUrlTemplate()
                )
            )
            clearTileCaches()

            if (tencentMap != null) {
                tencentMap!!.setMapType(0)
                tencentMap!!.setPoisEnabled(false)
                tencentMap!!.setBaseMapEnabled(false)
                tencentMap!!.setBuilding3dEffectEnable(false)
            }
        } else if (getBaseMap() is OfflineMapProvider) {
            val offlineMap = getBaseMap() as OfflineMapProvider
            var file = offlineMap.getFilePath()
            if (file == null && MainActivity.getOfflineMapFile() != null &&
                File(MainActivity.getOfflineMapFile()!!).exists()
            ) {
                file = MainActivity.getOfflineMapFile()
                offlineMap.setFilePath(file)
            }
            if (file != null) {
                openTileFile(file)
                setCurrentMapFile(file)
            }

            if (tencentMap != null) {
                tencentMap!!.setMapType(0)
                tencentMap!!.setBaseMapEnabled(false)
                tencentMap!!.setPoisEnabled(false)
                tencentMap!!.setBuilding3dEffectEnable(false)
            }
        }
    }

    override fun createCircle(position: Any?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, level: Int): Any? {
        return addCircleOverlay(position as LatLng?, radius, color, fillColor, strokeWidth, level)
    }

    /**
     * Returns null until the map reports a camera position; the level becomes the circle's
     * z-index.
     */
    protected open fun addCircleOverlay(
        center: LatLng?,
        radius: Double,
        color: Int,
        fillColor: Int,
        strokeWidth: Float,
        level: Int
    ): Circle? {
        if (!isEnabled()) return null
        val options = CircleOptions().center(center).radius(radius).fillColor(fillColor).strokeColor(color)
            .strokeWidth(strokeWidth).zIndex(level)
        return tencentMap!!.addCircle(options)
    }

    /**
     * Reads the native position back through toGeoPoint, so the app marker stores the converted
     * coordinates rather than the map's frame.
     */
    fun syncMarkerPosition(marker: PlanItMarker?, actualMarker: Marker) {
        val position = toGeoPoint(actualMarker.getPosition())
        marker!!.setLocation(position!!.lat, position.lng)
    }

    /**
     * Removes the night layer; pauseUpdates calls this first, so at most one such layer exists.
     */
    override fun onRefresh() {
        if (nightOverlay != null) {
            nightOverlay!!.remove()
            nightOverlay = null
        }
    }

    /**
     * Adds a fresh DrawnTileProvider layer at z 100 on each call, after onRefresh has removed the
     * previous one. Requires the map to exist.
     */
    override fun pauseUpdates() {
        onRefresh()
        nightOverlay = tencentMap!!.addTileOverlay(
            defaultTileOptions()
                .tileProvider(
                    DrawnTileProvider()
                ).zIndex(100)
        )
    }

    /**
     * Installs the marker click listener. Taps on finalNativeActualMarker or on a pending overlay
     * marker never reach listener; for a pending one the overlay controller shows it by its index
     * counted from the end. Other taps go to handleOverlayTap first and reach listener only when
     * it returns false. Returning true reports every tap as handled to the SDK.
     */
    override fun setOnCameraChangeListener(listener: (PlanItMarker?) -> Unit) {
        if (tencentMap != null) tencentMap!!.setOnMarkerClickListener { native: Marker ->
            val latLng = native.getPosition()
            if (finalNativeActualMarker === native || pendingOverlays.contains(native)) {
                if (MainActivity.getInstance().getOverlayController() != null && pendingOverlays.contains(
                        native
                    )
                ) {
                    // Index from the end: with 5 pending overlays, a tap on the one at index 1
                    // shows marker 5 - 1 - 1 = 3.
                    MainActivity.getInstance().getOverlayController()!!
                        .showMarker(
                            pendingOverlays.size -
                                    pendingOverlays.indexOf(native) - 1
                        )
                }
            } else if (!handleOverlayTap(native, latLng)) listener.invoke(
                toPlanItMarker(
                    native
                ))
            true
        }
    }

    /**
     * Null when the map, projection or point is missing, or when the projection throws.
     */
    override fun fromScreenLocation(point: Point?): GeoPoint? {
        if (tencentMap == null || tencentMap!!.getProjection() == null || point == null) return null
        val pos: LatLng?
        try {
            pos = tencentMap!!.getProjection().fromScreenLocation(point)
        } catch (ex: Exception) {
            return null
        }
        return toGeoPoint(pos)
    }

    /**
     * The position is converted into the map's frame before projection; the screen point needs no
     * conversion back.
     */
    override fun toScreenLocation2(position: GeoPoint?): Point? {
        if (tencentMap == null || tencentMap!!.getProjection() == null || position == null) return null
        val pt: Point?
        try {
            pt = tencentMap!!.getProjection()
                .toScreenLocation(toNativeLatLng(position))
        } catch (ex: Exception) {
            return null
        }
        return pt
    }

    /** A line given in WGS-84 (the flight path, the transit lines), drawn as the Tencent map's own polyline. */
    override fun addPolyline(list: List<com.google.android.gms.maps.model.LatLng>, color: Int, lineWidth: Float, dashPattern: IntArray?, zIndex: Int): Polyline =
        addPolylineOverlay(list.map { toNativeLatLng(GeoPoint(it.latitude, it.longitude))!! }, color, lineWidth, dashPattern, zIndex)

    /**
     * Points must already be in the map's frame; the flag becomes the z-index. Road snapping off
     * and abovePillar on are set for every line, and a non-empty dash pattern is copied into a
     * list for the SDK, while null or empty leaves the pattern unset.
     */
    override fun addPolylineOverlay(
        position: List<LatLng>,
        color: Int,
        width: Float,
        pattern: IntArray?,
        intentionFlag: Int
    ): Polyline {
        val options = PolylineOptions()
            .addAll(position)
            .width(width).color(color).zIndex(intentionFlag)
        options.road(false).abovePillar(true)
        if (pattern != null && pattern.size != 0) {
            val patternList: MutableList<Int> = ArrayList<Int>(pattern.size)
            for (dash in pattern) patternList.add(dash)

            options.pattern(patternList)
        }

        val po = tencentMap!!.addPolyline(options)
        Logger.d("TencentMap", "addPolyline " + po)
        return po
    }

    /**
     * Points must already be in the map's frame; the flag becomes the z-index.
     */
    override fun addPolygonOverlay(position: List<LatLng>, color: Int, fillColor: Int, width: Float, intentionFlag: Int): Polygon {
        val options = PolygonOptions()
            .addAll(position)
            .strokeWidth(width).strokeColor(color).fillColor(fillColor).zIndex(intentionFlag)
        return tencentMap!!.addPolygon(options)
    }

    /**
     * Instant camera move. -1 for bearing or tilt keeps the current value, and a NaN latitude or
     * longitude keeps the current target. A zoom below -1 is an absolute value; otherwise the
     * camera only zooms in, since -1 or any level not above the current zoom keeps it. At zoom 14:
     * 16 gives 16, 10 keeps 14, -10 gives 10.
     */
    override fun jumpTo(latitude: Double, longitude: Double, bearing: Float, zoomLevel: Float, tilt: Float) {
        if (tencentMap == null) return
        var zoom = zoomLevel
        var tiltAngle = tilt
        if (zoomLevel < -1) zoom = abs(zoomLevel)
        else if (zoomLevel == -1f || !(zoomLevel > tencentMap!!.getCameraPosition().zoom)) {
            zoom = tencentMap!!.getCameraPosition().zoom
        }

        // The app's bearing becomes the SDK's as 360 minus it, the inverse of setPadding: 90
        // becomes 270.
        val rotation: Float = if (bearing == -1f) tencentMap!!.getCameraPosition().bearing
        else AngleUtils.normalizeDegrees(360.0 - bearing).toFloat()
        if (tilt == -1f) tiltAngle = tencentMap!!.getCameraPosition().tilt
        // Tilt is applied as its absolute value, so a negative tilt other than -1 acts like its
        // positive counterpart.
        val cameraPos = CameraPosition.Builder()
        val center = if (latitude.isNaN() || longitude.isNaN()) tencentMap!!.getCameraPosition().target
        else createLatLng(latitude, longitude) as LatLng?
        val tempPos = cameraPos
            .target(center)
            .bearing(rotation)
            .zoom(zoom) // This controls the zoom level of the camera
            .tilt(abs(tiltAngle)) // This controls the tilt angle of the camera
            .build()
        tencentMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(tempPos))
    }

    /**
     * Same sentinels as jumpTo but it copes with a missing camera: bearing and tilt fall back to
     * 0, the zoom comparison uses 15, a kept zoom becomes the street-level value, and a NaN target
     * falls back to the tracked location. Tilt is clamped to 0..90.
     */
    override fun easeTo(
        latitude: Double,
        longitude: Double,
        bearing: Float,
        zoomLevel: Float,
        tilt: Float,
        onFinished: (() -> Unit)?
    ) {
        if (tencentMap == null) return
        val cameraPos = tencentMap!!.getCameraPosition()

        // A NaN latitude or longitude keeps the current target, falling back to the tracked location when there
        // is no camera.
        val center = if (latitude.isNaN() || longitude.isNaN()) if (cameraPos != null) cameraPos.target
            ?: toNativeLatLng(
                LocationTracker.currentLocation
            )
        else toNativeLatLng(LocationTracker.currentLocation)
        else createLatLng(latitude, longitude) as LatLng?
        val rotation = if (bearing == -1f) if (cameraPos != null) cameraPos.bearing else 0F
        else AngleUtils.normalizeDegrees(360.0 - bearing).toFloat()
        // With no camera, zoomLevel 12 is not above 15, so the street-level value is used; 17 is
        // kept; -8 gives 8.
        val finalZoom =
            if (zoomLevel < -1) abs(zoomLevel)
            else if (zoomLevel == -1f || !(zoomLevel > (if (cameraPos != null) cameraPos.zoom else 15f))) {
                if (cameraPos != null) cameraPos.zoom else getSpeed(
                    MapController.ScaleLevel.Street
                )
            }
            else zoomLevel
        val finalTilt = if (tilt == -1f) if (cameraPos != null) cameraPos.tilt else 0F
        else tilt

        val tempPos = CameraPosition.Builder()
            .target(center)
            .bearing(rotation)
            .zoom(finalZoom) // This controls the zoom level of the camera
            .tilt(StringUtils.clamp(finalTilt, 0f, 90f)) // This controls the tilt angle of the camera
            .build()
        // Animates over 500 ms only when the new position differs from the current camera and
        // animation is enabled; otherwise it moves at once. onFinished runs after a finished
        // animation or after the instant move, not when the animation is cancelled.
        if (!isSameCamera(tempPos, cameraPos) && MainActivity.isAnimationEnabled()) tencentMap!!.animateCamera(
            CameraUpdateFactory.newCameraPosition(tempPos), 500,
            object : TencentMap.CancelableCallback {
                override fun onFinish() {
                    if (onFinished != null) onFinished.invoke()
                }

                override fun onCancel() {
                }
            })
        else {
            tencentMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(tempPos))
            if (onFinished != null) onFinished.invoke()
        }
    }

    /**
     * Keeps tilt and bearing from the current camera, or 0 without one, and moves without
     * animation.
     */
    override fun setZoom(center: GeoPoint?, zoomLevel: Float) {
        if (tencentMap == null) return
        val cameraPos = tencentMap!!.getCameraPosition()
        val tempPos = CameraPosition.Builder()
            .target(toNativeLatLng(center))
            .zoom(zoomLevel) // This controls the zoom level of the camera
            .tilt(if (cameraPos != null) cameraPos.tilt else 0f) // This controls the tilt angle of the camera
            .bearing(if (cameraPos != null) cameraPos.bearing else 0f)
            .build()
        tencentMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(tempPos))
    }

    /**
     * Animates over 200 ms to the new center and zoom while keeping tilt and bearing; needs a
     * current camera position.
     */
    override fun setRotation(center: GeoPoint?, zoomLevel: Float) {
        if (tencentMap == null) return
        val tempPos = CameraPosition.Builder()
            .target(toNativeLatLng(center))
            .zoom(zoomLevel) // This controls the zoom level of the camera
            .tilt(tencentMap!!.getCameraPosition().tilt) // This controls the tilt angle of the camera
            .bearing(tencentMap!!.getCameraPosition().bearing)
            .build()
        tencentMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(tempPos), 200, null)
    }

    /**
     * The loader is stored before load, so releaseKmlLoader can release it whether or not loading
     * succeeded. Parse and read failures are logged and reported as false.
     */
    override fun loadKmlStream(stream: ByteArrayInputStream?, name: String): Boolean {
        try {
            kmlLoader = KmlLoader(tencentMap, stream, PlanItApp.getAppContext())
            kmlLoader!!.load()
            return true
        } catch (e: XmlPullParserException) {
            Logger.e(TencentMapController::class.java.getName(), Log.getStackTraceString(e))
        } catch (e: IOException) {
            Logger.e(TencentMapController::class.java.getName(), Log.getStackTraceString(e))
        }
        return false
    }

    override fun releaseKmlLoader() {
        if (kmlLoader != null) {
            kmlLoader!!.release()
            kmlLoader = null
        }
    }

    /**
     * The gradient pairs each color with a start point; the layer sits at z 600, above every other
     * tile layer added here.
     */
    override fun createHeatmapOverlay(
        data: List<WeightedLatLng?>,
        gradientColor: IntArray,
        gradientStartPoints: FloatArray,
        radius: Int,
        opacity: Double
    ): TileOverlay {
        val builder: HeatMapTileProvider.Builder = HeatMapTileProvider.Builder()
        val gradient = Gradient(gradientColor, gradientStartPoints)
        builder.weightedData(data).gradient(gradient).radius(radius).opacity(opacity)
        val tileProvider = builder.build(tencentMap)
        val options = defaultTileOptions()
        options.tileProvider(tileProvider).zIndex(600)
        return tencentMap!!.addTileOverlay(options)
    }

    /**
     * Long-press positions go through toGeoPoint, like taps; nothing is installed while the map is
     * null.
     */
    override fun setOnMapLongPressListener(callback: (GeoPoint?) -> Unit) {
        if (tencentMap == null) return
        tencentMap!!.setOnMapLongClickListener { latLng: LatLng? -> callback.invoke(toGeoPoint(latLng)) }
    }

    /**
     * Every tile layer in this class is visible and requests data from level 0 to 22, matching the
     * maximum zoom set in initialize.
     */
    private fun defaultTileOptions(): TileOverlayOptions {
        return TileOverlayOptions().visibleLevelRange(0, 22).dataLevelRange(0, 22)
    }

    /**
     * A missing position on either side counts as different, so easeTo animates. Targets are
     * compared with nearby; zoom, tilt and bearing compare bit patterns, so any difference at all
     * counts as a change.
     */
    private fun isSameCamera(pos1: CameraPosition?, pos2: CameraPosition?): Boolean {
        if (pos1 == null || pos2 == null) return false
        if (pos1 === pos2) return true

        if (!nearby(pos1.target, pos2.target)) return false

        return (pos1.zoom.toBits() == pos2.zoom.toBits()) &&
                (pos1.tilt.toBits() == pos2.tilt.toBits()) &&
                (pos1.bearing.toBits() == pos2.bearing.toBits())
    }

    companion object {
        /**
         * Shared by all instances through the companion; the camera listener sets it to null and
         * getVisibleRegion fills it again.
         */
        private var cachedRegion: LatLngBounds2? = null

        /**
         * Three cases: a positive icon resource uses that drawable with anchors from MarkerHelper;
         * a labelled marker gets a drawn bitmap anchored at 0.5, 0.75; otherwise a drawn bitmap
         * whose horizontal anchor is half its height over its width, so a bitmap 40 px high and 80
         * px wide gives 40 / 2 / 80 = 0.25.
         */
        fun createMarkerIcon(marker: PlanItMarker): MarkerIcon {
            val markerIcon = MarkerIcon()
            if (marker.getIconResource() > 0) {
                markerIcon.icon = BitmapDescriptorFactory.fromResource(marker.getIconResource())
                markerIcon.anchorU = MarkerHelper.getAnchorX(marker.getIconResource())
                markerIcon.anchorV = MarkerHelper.getAnchorY(marker.getIconResource())
            } else if (marker.hasLabel()) {
                val activity = MainActivity.getInstance()
                markerIcon.icon = BitmapDescriptorFactory.fromBitmap(
                    MarkerHelper.createMarkerBitmap(activity, marker, activity.getMarkerStyle(marker))
                )
                markerIcon.anchorU = 0.5f
                markerIcon.anchorV = 0.75f
            } else {
                val activity = MainActivity.getInstance()
                val bitmap = MarkerHelper.createMarkerBitmap(activity, marker, activity.getMarkerStyle(marker))
                markerIcon.icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                markerIcon.anchorU = bitmap.getHeight() / 2.0f / bitmap.getWidth()
                markerIcon.anchorV = 0.5f
            }
            return markerIcon
        }
    }
}
