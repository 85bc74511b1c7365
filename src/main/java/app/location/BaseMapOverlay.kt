/*
 * Gives every map engine one base that answers the MapController calls. Most calls pass along a
 * chain of open methods under the engines' different names and end in an empty body or a null,
 * false, zero or NaN default, so a subclass takes over a step by overriding any link of its chain.
 * The class keeps the shared state itself: base maps, rotation and tilt readings, entity markers,
 * the touch listener, the location provider, the offline tile source and path, and the Baidu tile
 * layers and tile outlines it draws. Callers speak WGS-84 GeoPoints, and conversion happens only
 * through toLatLng and createLatLng.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import com.dorvodor.photographertools.common.R
import app.ephemeris.LandmarkSync
import com.planitphoto.photo.entity.Marker
import com.planitphoto.photo.entity.PrivateHotspot
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.ModelData
import ephemeris.geo.PoiItem
import ephemeris.geo.TileCoords
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.math.abs
import com.baidu.mapapi.map.HeatMap
import com.baidu.mapapi.map.Marker as BMarker
import com.baidu.mapapi.map.Polygon as BPolygon
import com.baidu.mapapi.map.Polyline as BPolyline
import com.baidu.mapapi.map.WeightedLatLng as BWeightedLatLng
import com.baidu.mapapi.model.LatLng as BLatLng
import com.google.android.gms.maps.model.LatLng as GLatLng
import com.google.android.gms.maps.model.Marker as GMarker
import com.google.android.gms.maps.model.Polygon as GPolygon
import com.google.android.gms.maps.model.TileOverlay as GTileOverlay
import com.google.maps.android.heatmaps.WeightedLatLng as GWeightedLatLng
import com.tencent.map.sdk.utilities.visualization.datamodels.WeightedLatLng as TWeightedLatLng
import com.tencent.tencentmap.mapsdk.maps.model.LatLng as TLatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TMarker
import com.tencent.tencentmap.mapsdk.maps.model.Polygon as TPolygon
import com.tencent.tencentmap.mapsdk.maps.model.Polyline as TPolyline
import com.tencent.tencentmap.mapsdk.maps.model.TileOverlay as TTileOverlay

/**
 * What the map engines share: the base-map list and the one shown, the camera's last rotation and
 * tilt, the entity markers on the map, the location feed, and the offline tile file. The engines
 * name the same steps differently (Google, Baidu and Tencent each kept their own words), so each
 * step is reachable here under every name an engine overrides or calls; the MapController names
 * lead through them to whichever one the engine overrides.
 */
abstract class BaseMapOverlay(private val hostActivity: Activity) : MapController, LocationListener {
    /**
     * Set by setMapProviders or rebuildOverlay as the list passed in.
     */
    private var providers: List<BaseMapLayer> = emptyList()
    /**
     * Changed only by setLayer, which setInfoWindow reaches; getAddress and hasTileOverlay test
     * its type.
     */
    private var currentBaseMap: BaseMapLayer? = null
    private var locationProvider: LocationProvider? = null
    /**
     * Written by setOfflineMap and setCurrentMapFile; setTitle compares against it, but
     * openTileFile never sets it.
     */
    private var offlineMapPath: String? = null
    /**
     * The source from the last openTileFile, closed with closeAll before the next file opens.
     */
    private var offlineTiles: MbTilesSource? = null
    /**
     * True until setMarkerDragEnabled(false); it is only stored and reported here.
     */
    private var markerDragEnabled = true
    /**
     * Run by dismissPopup and, through it, by onMapTouched, closeInfoWindow and deselectMarker.
     */
    private var touchListener: (() -> Unit)? = null
    /**
     * The layers addBaiduTileLayer added, kept so that setLayer and clearOverlays can remove each
     * of them.
     */
    private val baiduTileLayers = ArrayList<com.baidu.mapapi.map.TileOverlay>()

    /** The entity markers shown through addMarker and not yet taken off. */
    protected val markers = ArrayList<Marker>()

    /** The camera's rotation (bearing) as last reported by the engine. */
    @get:JvmName("storedRotation") @set:JvmName("storedRotation")
    var scale = 0f

    /** The camera's tilt as last reported by the engine. */
    @get:JvmName("storedTilt") @set:JvmName("storedTilt")
    var tilt = 0f

    /** The native marker of the current location (the airplane), and the route's native markers. */
    var airplaneView: Any? = null
    val finalNativeActualMarker: Any? get() = airplaneView
    val pendingOverlays: MutableList<Any> = ArrayList()

    fun getCurrentLocationMarker(): Any? = airplaneView
    /**
     * Returns pendingOverlays itself, so what a caller adds or removes through it changes that
     * list.
     */
    fun getRouteMarkers(): List<Any> = pendingOverlays

    override fun getActivity(): Activity = hostActivity

    // Set-up and lifecycle

    override fun initialize(activity: Activity, savedInstanceState: Bundle?, onLoaded: (() -> Unit)?,
                            onMarkerDragStart: ((Marker) -> Unit)?, onMarkerDragEnd: ((Marker) -> Unit)?) =
        onMapReady(activity, savedInstanceState, onLoaded, onMarkerDragStart, onMarkerDragEnd)

    /**
     * Empty here; initialize hands all its arguments to it, so an engine does its set-up by
     * overriding this.
     */
    open fun onMapReady(activity: Activity, bundle: Bundle?, onMapReady: (() -> Unit)?,
                        onMarkerDragStart: ((Marker) -> Unit)?, onMarkerDragEnd: ((Marker) -> Unit)?) {
    }

    override fun onStart() {}
    override fun onStop() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onSaveInstanceState(outState: Bundle?) {}
    override fun onLowMemory() {}
    override fun onDestroy() {}
    override fun onShow(activity: Activity) {}
    /**
     * False here, so setRoutes and removeAll return right after clearing what they drew before.
     */
    override fun isEnabled(): Boolean = false
    override fun isVisible(): Boolean = true
    override fun getName(): Int = 0

    /** The tile layer's copyright for a tile base map. */
    override fun getAddress(context: Context): String? = (currentBaseMap as? TileMapProvider)?.copyright

    /**
     * Snippet and label are both empty unless getLabel is overridden.
     */
    override fun getSnippet(context: Context): String = getLabel(context)
    open fun getLabel(context: Context): String = ""

    // Base maps

    protected open fun initMapTypes() {}
    protected open fun initMapProviders() {}
    protected open fun resetFlow() {}

    override fun getMapProviders(): List<BaseMapLayer> = providers

    override fun setMapProviders(providers: List<BaseMapLayer>) {
        this.providers = providers
    }

    fun rebuildOverlay(providers: List<BaseMapLayer>) = setMapProviders(providers)

    override fun getBaseMap(): BaseMapLayer? = currentBaseMap
    override fun setInfoWindow(baseMap: BaseMapLayer?) = setLayer(baseMap)

    /**
     * Every base-map change drops the Baidu tile layers of the previous map, so custom tiles must
     * be added again afterwards.
     */
    open fun setLayer(layer: BaseMapLayer?) {
        currentBaseMap = layer
        removeBaiduTileLayers()
    }

    override fun isTileOverlayShown(): Boolean = hasTileOverlay()
    /**
     * True for an online tile map or an offline map, false for any other layer or none.
     */
    open fun hasTileOverlay(): Boolean = currentBaseMap is TileMapProvider || currentBaseMap is OfflineMapProvider

    /** A custom online tile base map, cached on the device; label tiles go over it. */
    open fun addMbtilesOverlay(name: String?, url: String?, minZoom: Int, maxZoom: Int) =
        addMbTilesOverlay(name ?: "", url ?: "", maxZoom, minZoom)

    /**
     * Takes max before min; onRecalc keeps that order, and addBaiduTileLayer then receives min
     * before max.
     */
    open fun addMbTilesOverlay(fileName: String, tileUrl: String, maxLevel: Int, minLevel: Int) =
        onRecalc(fileName, tileUrl, maxLevel, minLevel)

    /**
     * A label layer covers the map's whole zoom range, 1 to 20 unless getMinZoomLevel or
     * getMaxZoomLevel is overridden.
     */
    open fun addLabelOverlay(url: String) = onTileDownloadStart(url)

    /** The Baidu map's custom tiles: Baidu's tile layers fetch the template's tiles themselves. */
    protected open fun onRecalc(name: String?, url: String?, maxZoom: Int, minZoom: Int) = addBaiduTileLayer(url, minZoom, maxZoom)

    protected open fun onTileDownloadStart(url: String?) = addBaiduTileLayer(url, getMinZoomLevel().toInt(), getMaxZoomLevel().toInt())

    private fun addBaiduTileLayer(url: String?, minZoom: Int, maxZoom: Int) {
        // Nothing is added when the host activity has no Baidu MapView under R.id.baiduMap, so on
        // other engines the Baidu layer list stays empty.
        val map = hostActivity.findViewById<com.baidu.mapapi.map.MapView?>(R.id.baiduMap)?.map ?: return
        // A null template adds no layer; after this check the provider below always has a non-null
        // URL.
        if (url == null) return
        // Baidu reads the display-level range and the URL template from this provider and fetches
        // the tiles itself.
        val provider = object : com.baidu.mapapi.map.UrlTileProvider() {
            override fun getMaxDisLevel(): Int = maxZoom
            override fun getMinDisLevel(): Int = minZoom
            override fun getTileUrl(): String = url
        }
        baiduTileLayers.add(map.addTileLayer(com.baidu.mapapi.map.TileOverlayOptions().tileProvider(provider)))
    }

    private fun removeBaiduTileLayers() {
        // Removes each layer, then empties the list so that a second call does nothing.
        baiduTileLayers.forEach { it.removeTileOverlay() }
        baiduTileLayers.clear()
    }

    /** Takes the base map's tile layers off. */
    open fun clearOverlays() = removeBaiduTileLayers()

    /** The engines keep no tile cache of their own beyond the .mbtiles file, so nothing to drop. */
    open fun resetTileCaches() {}
    fun clearTileCaches() = resetTileCaches()

    /** Shows an offline .mbtiles file as the base map and returns its tile source. */
    fun openTileFile(path: String): MbTilesSource? {
        // The held source is closed before it is replaced, so the next file's source is the only
        // one this class keeps.
        offlineTiles?.closeAll()
        // In the base this is null, because openOfflineMap returns null; the true argument reaches
        // createTileProvider as isBaseMap.
        offlineTiles = createFileTileLayer(File(path), true)
        return offlineTiles
    }

    open fun createFileTileLayer(tileFile: File, bOffline: Boolean): MbTilesSource? = createTileProvider(tileFile, bOffline)
    open fun createTileProvider(tiles: File, isBaseMap: Boolean): MbTilesSource? = openOfflineMap(tiles, isBaseMap)
    protected open fun openOfflineMap(dbFile: File?, ssl: Boolean): MbTilesSource? = null

    /**
     * Only stores the path; showing the file is openTileFile's work.
     */
    fun setOfflineMap(path: String?) {
        offlineMapPath = path
    }

    fun setCurrentMapFile(path: String?) = setOfflineMap(path)
    fun getOfflineMap(): String? = offlineMapPath

    // Listeners

    override fun setPadding(onMove: (() -> Unit)?, onIdle: (() -> Unit)?, onMoveStarted: (() -> Unit)?, onCancel: (() -> Unit)?) =
        setStatusListeners(onMove, onIdle, onMoveStarted, onCancel)

    /**
     * End of the setPadding chain; the callbacks arrive in setPadding's order: move, idle, move
     * started, cancel.
     */
    open fun setStatusListeners(onChange: (() -> Unit)?, onFinish: (() -> Unit)?, onStart: (() -> Unit)?, onCancel: (() -> Unit)?) {}

    override fun setCallbacks(callback: (GeoPoint?) -> Unit, poiCallback: (PoiItem) -> Unit) {}

    /**
     * A long-press callback passes through setOnMapClickListener to setOnMapLongClickListener2, so
     * an engine that overrides either one receives it.
     */
    override fun setOnMapLongPressListener(callback: (GeoPoint?) -> Unit) = setOnMapClickListener(callback)
    open fun setOnMapClickListener(callback: (GeoPoint?) -> Unit) = setOnMapLongClickListener2(callback)
    open fun setOnMapLongClickListener2(callback: (GeoPoint?) -> Unit) {}

    /**
     * The camera-change listener likewise ends in setOnMarkerClickListener2.
     */
    override fun setOnCameraChangeListener(listener: (Marker?) -> Unit) = setCameraChangeListener(listener)
    open fun setCameraChangeListener(callback: (Marker?) -> Unit) = setOnMarkerClickListener2(callback)
    open fun setOnMarkerClickListener2(callback: (Marker?) -> Unit) {}

    override fun setOnMapTouched(onTouched: (() -> Unit)?) {
        touchListener = onTouched
    }

    fun dismissPopup() {
        // Does nothing before setOnMapTouched gives a listener, or after it is given null.
        touchListener?.invoke()
    }

    fun onMapTouched() = dismissPopup()
    fun closeInfoWindow() = dismissPopup()

    override fun deselectMarker() {
        // The app-wide selected marker is cleared before the touch listener runs, so the selection
        // is already gone when it is called.
        com.dorvodor.photographertools.common.MainActivity.currentMarker = null
        closeInfoWindow()
    }

    /** A tap on an overlay's own marker; true when it was handled so. None are handled here. */
    open fun onMarkerTapped(marker: GMarker, position: GLatLng): Boolean = false
    /**
     * The Baidu and Tencent counterparts of onMarkerTapped, also returning false here.
     */
    open fun handleMapPOIPick(marker: BMarker, position: BLatLng): Boolean = false
    open fun handleOverlayTap(marker: TMarker, position: TLatLng): Boolean = false

    override fun isMarkerDragEnabled(): Boolean = markerDragEnabled

    override fun setMarkerDragEnabled(enabled: Boolean) {
        markerDragEnabled = enabled
    }

    // Camera

    override fun getMinZoomLevel(): Float = 1f
    override fun getMaxZoomLevel(): Float = 20f
    /**
     * The zoom comes from getTilt and in turn from track, so it stays -1 unless an engine
     * overrides either one.
     */
    override fun getZoom(): Float = getTilt()

    /** The camera's zoom (-1 before the map exists). */
    open fun getTilt(): Float = track
    open val track: Float get() = -1f

    /**
     * By default the bearing is read from tiltValue, which returns the stored tilt field;
     * getZoomRange reads rotationValue, which returns scale.
     */
    override fun getBearing(): Float = tiltValue
    open val tiltValue: Float get() = tilt
    override fun getZoomRange(): Float = rotationValue
    open val rotationValue: Float get() = scale

    /**
     * scale is written by setScale and setZoomLevelFromCamera, and read back here, by getScale and
     * by getZoomRange.
     */
    fun getSavedZoomLevel(): Float = scale
    fun getScale(): Float = scale

    fun setZoomLevelFromCamera(rotation: Float) {
        scale = rotation
    }

    fun setScale(rotation: Float) = setZoomLevelFromCamera(rotation)

    /**
     * tilt is written by updateTilt and setCameraAngleFromCamera, and read by these two getters
     * and by getBearing.
     */
    fun getSavedCameraAngle(): Float = tilt
    fun getZoomScale2(): Float = tilt

    fun setCameraAngleFromCamera(cameraTilt: Float) {
        tilt = cameraTilt
    }

    fun updateTilt(cameraTilt: Float) = setCameraAngleFromCamera(cameraTilt)

    override fun getCenter(): GeoPoint? = getCurrentLocation()
    override fun getCurrentLocation(): GeoPoint? = null
    override fun getVisibleRegion(): LatLngBounds2? = null
    override fun toScreenLocation2(point: GeoPoint?): Point? = toScreenLocation(point)
    open fun toScreenLocation(point: GeoPoint?): Point? = null
    override fun fromScreenLocation(point: Point?): GeoPoint? = null

    /**
     * Each scale maps to a zoom inside the 1 to 20 range above, e.g. City gives 10 and Building
     * 19.
     */
    override fun getSpeed(level: MapController.ScaleLevel): Float = when (level) {
        MapController.ScaleLevel.World -> 2f
        MapController.ScaleLevel.Landmass -> 5f
        MapController.ScaleLevel.City -> 10f
        MapController.ScaleLevel.Urban -> 13f
        MapController.ScaleLevel.Street -> 15f
        MapController.ScaleLevel.Block -> 17f
        MapController.ScaleLevel.Building -> 19f
    }

    override fun jumpTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float) {}
    /**
     * Calls animateCamera with no callback, which comes back to the six-argument easeTo.
     */
    override fun easeTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float) =
        animateCamera(latitude, longitude, bearing, zoom, tilt, null)

    fun flyTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float) = easeTo(latitude, longitude, bearing, zoom, tilt)

    override fun animateCamera(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float, onDone: (() -> Unit)?) =
        easeTo(latitude, longitude, bearing, zoom, tilt, onDone)

    /**
     * Without an override the move is instant: jumpTo runs, then onFinished, if given, is called
     * straight away on the same thread.
     */
    open fun easeTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float, onFinished: (() -> Unit)?) {
        jumpTo(latitude, longitude, bearing, zoom, tilt)
        onFinished?.invoke()
    }

    override fun setZoom(point: GeoPoint?, zoom: Float) {}
    /**
     * setRotation and setCenterAt both end in setZoom; setCenterAt turns its Int zoom into a
     * Float, e.g. 12 into 12.0.
     */
    override fun setRotation(point: GeoPoint?, zoom: Float) = animateToZoom(point, zoom)
    open fun animateToZoom(point: GeoPoint?, zoom: Float) = setZoom(point, zoom)
    override fun setCenterAt(point: GeoPoint?, zoom: Int) = setZoom(point, zoom.toFloat())

    /** Sets the camera again where it is, as the flight page does after it redrew its overlays: target and zoom stay. */
    override fun zoomIn() {
        // getCenter comes from getCurrentLocation, which is null in the base, so nothing moves
        // unless an engine gives a location.
        if (getCenter() == null) return
        jumpTo(Double.NaN, Double.NaN, -1f, getZoom(), -1f)
    }

    /**
     * fitBounds ends in drawLine and drawArc in showTile, both empty until an engine overrides
     * them.
     */
    override fun fitBounds(first: GeoPoint?, second: GeoPoint?, padding: Int) = zoomToBounds(first, second, padding)
    open fun zoomToBounds(p1: GeoPoint?, p2: GeoPoint?, padding: Int) = drawLine(p1, p2, padding)
    open fun drawLine(startPosition: GeoPoint?, endPosition: GeoPoint?, padding: Int) {}
    override fun drawArc(first: GeoPoint?, second: GeoPoint?, padding: Int) = showTile(first, second, padding)
    open fun showTile(a: GeoPoint?, b: GeoPoint?, padding: Int) {}

    /** Positions closer than about ten centimetres count as the same. */
    fun nearby(a: GLatLng?, b: GLatLng?): Boolean = a != null && b != null && near(a.latitude, a.longitude, b.latitude, b.longitude)
    fun nearby(a: TLatLng?, b: TLatLng?): Boolean = a != null && b != null && near(a.latitude, a.longitude, b.latitude, b.longitude)
    fun isSameLatLng(a: BLatLng?, b: BLatLng?): Boolean = a != null && b != null && near(a.latitude, a.longitude, b.latitude, b.longitude)

    /**
     * Each coordinate must differ by less than 1e-6 degrees, about 0.11 m of latitude. So
     * 50.0000005 and 50.0 count as near, while 50.000002 and 50.0 do not.
     */
    private fun near(lat1: Double, lng1: Double, lat2: Double, lng2: Double) = abs(lat1 - lat2) < 1e-6 && abs(lng1 - lng2) < 1e-6

    // Points: WGS-84 GeoPoints outside, the engine's own LatLng (GCJ-02 for the China maps) inside

    open fun toLatLng(point: GeoPoint?): Any? = toNativeLatLng(point)
    /**
     * A null point gives null; otherwise its latitude and longitude go to createLatLng, whose
     * chain returns null here.
     */
    protected open fun toNativeLatLng(point: GeoPoint?): Any? = point?.let { createLatLng(it.latitude, it.longitude) }
    /**
     * Reaches toGeo through the Any? overload of toLatLng, and stays null unless toGeo is
     * overridden.
     */
    open fun toGeoPoint(obj: Any?): GeoPoint? = toLatLng(obj)
    open fun toLatLng(obj: Any?): GeoPoint? = toGeo(obj)
    open fun toGeo(position: Any?): GeoPoint? = null
    open fun createLatLng(lat: Double, lng: Double): Any? = createLatLngMarker(lat, lng)
    protected open fun createLatLngMarker(lat: Double, lng: Double): Any? = null
    /**
     * Throws NullPointerException whenever createLatLng gives null, as it does unless an engine
     * overrides that chain.
     */
    fun newLatLng(lat: Double, lng: Double): Any = createLatLng(lat, lng)!!
    open fun latitudeOf(obj: Any?): Double = latOf(obj)
    open fun latOf(p: Any?): Double = latitudeOfAny(p)
    /**
     * NaN marks a position the base cannot read; toEntityLocation copies these values straight
     * into the fix.
     */
    open fun latitudeOfAny(position: Any?): Double = Double.NaN
    open fun longitudeOf(obj: Any?): Double = lngOf(obj)
    open fun lngOf(p: Any?): Double = longitudeOfAny(p)
    open fun longitudeOfAny(position: Any?): Double = Double.NaN
    open fun toWeightedLatLng(point: GeoPoint?, intensity: Int): Any? = createHotspotMarker(point, intensity)
    protected open fun createHotspotMarker(point: GeoPoint?, intensity: Int): Any? = null

    /** The hotspots' heat map (setRoutes), the engine's own overlay. */
    private var hotspotHeatmap: Any? = null

    /** The cameras (camera on) and scenes (scene on, when set) of the hotspot page, one weight each. */
    override fun setRoutes(hotspots: List<*>) {
        // The previous heat map is removed first, so an empty list or a disabled engine leaves
        // none shown.
        hotspotHeatmap?.let { removeOverlay(it) }
        hotspotHeatmap = null
        if (!isEnabled()) return
        val points = ArrayList<Any>()
        for (h in hotspots.filterIsInstance<PrivateHotspot>()) {
            // Each point has weight 1. A camera point is added whenever cameras are on; a scene
            // point only when scenes are on and the scene latitude is not exactly 0.0.
            if (LandmarkSync.isCameraEnabled()) toWeightedLatLng(GeoPoint.create(h.cameraLatitude, h.cameraLongitude), 1)?.let { points.add(it) }
            if (LandmarkSync.isSceneEnabled() && h.sceneLatitude != 0.0) toWeightedLatLng(GeoPoint.create(h.sceneLatitude, h.sceneLongitude), 1)?.let { points.add(it) }
        }
        // The gradient runs from green at 0.2 to red at 1.0 of the peak intensity; every engine
        // gets radius 25 and opacity 0.7.
        val colors = intArrayOf(Color.rgb(102, 225, 0), Color.rgb(255, 0, 0))
        val startPoints = floatArrayOf(0.2f, 1f)
        // Each engine draws its own kind of weighted points (AMap has no heat map here).
        @Suppress("UNCHECKED_CAST")
        hotspotHeatmap = when (points.firstOrNull()) {
            is GWeightedLatLng -> addHeatmap(points as List<GWeightedLatLng>, colors, startPoints, 25, 0.7)
            is BWeightedLatLng -> createRingOverlay(points as List<BWeightedLatLng>, colors, startPoints, 25, 0.7)
            is TWeightedLatLng -> createHeatmapOverlay(points as List<TWeightedLatLng>, colors, startPoints, 25, 0.7)
            else -> null
        }
    }

    // Entity markers

    override fun addMarker(marker: Marker): Marker? = addEntityMarker(marker)

    open fun addEntityMarker(marker: Marker): Marker? {
        // Duplicates are decided by identity, not equals: the same object added twice is kept
        // once, while an equal copy is added again.
        if (markers.none { it === marker }) markers.add(marker)
        return marker
    }

    override fun updateMarker(marker: Marker?) = removeMarker(marker)

    /** Redraws the entity's native marker (the name the Google and Tencent engines use for it). */
    open fun removeMarker(marker: Marker?) {}

    override fun setMarkerVisible(marker: Marker?, visible: Boolean) = deleteMarker(marker, visible)

    open fun deleteMarker(marker: Marker?, update: Boolean) {
        // Removes every entry that is this very object.
        markers.removeAll { it === marker }
    }

    // Native markers and shapes, each given and returned as the engine's own object

    open fun addStyledMarker(name: String?, latLng: Any?, markerId: Int, zIndex: Int): Any? = createMarker(name, latLng, markerId, zIndex)
    /**
     * A null id becomes an empty title before createMarkerOverlay.
     */
    open fun createMarker(id: String?, position: Any?, iconRes: Int, zIndex: Int): Any? = createMarkerOverlay(id ?: "", position, iconRes, zIndex)
    open fun createMarkerOverlay(title: String, position: Any?, icon: Int, zIndex: Int): Any? = null
    open fun addBitmapMarker(name: String?, latLng: Any?, bitmap: Bitmap?, markerId: Int, zIndex: Int): Any? =
        createTextMarker(name, latLng, bitmap, markerId, zIndex)
    open fun createTextMarker(id: String?, position: Any?, bitmap: Bitmap?, iconRes: Int, zIndex: Int): Any? =
        createBitmapMarkerAny(id ?: "", position, bitmap, iconRes, zIndex)
    open fun createBitmapMarkerAny(title: String, position: Any?, bmp: Bitmap?, anchorU: Int, anchorV: Int): Any? = null
    open fun setMarkerIcon(overlay: Any?, markerId: Int?, iconBitmap: Bitmap?) = updateMarkerBitmap(overlay, markerId, iconBitmap)
    open fun updateMarkerBitmap(marker: Any?, resId: Int?, bitmap: Bitmap?) {}
    open fun setMarkerStyle(overlay: Any?, rotation: Float, flat: Boolean) = setMarkerRotation(overlay, rotation, flat)
    open fun setMarkerRotation(marker: Any?, rotation: Float, flat: Boolean) = setMarkerRotationAny(marker, rotation, flat)
    open fun setMarkerRotationAny(marker: Any?, rotation: Float, immediate: Boolean) {}
    open fun setMarkerPosition(overlay: Any?, latLng: Any?) = updateAlignment(overlay, latLng)
    open fun updateAlignment(marker: Any?, position: Any?) {}
    open fun removeMarkerObject(overlay: Any?) = releaseObject(overlay)
    open fun releaseObject(obj: Any?) = removeMarkerAny(obj)
    open fun removeMarkerAny(marker: Any?) {}
    /**
     * Ends in releaseMarker, which does nothing here; MapController.removeOverlays in
     * TransitOverlays relies on this call for its polylines.
     */
    open fun removeOverlay(overlay: Any?) = releaseMarker(overlay)
    protected open fun releaseMarker(marker: Any?) {}
    open fun addCircle(latLng: Any?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): Any? =
        drawCircle(latLng, radius, color, fillColor, strokeWidth, zIndex)
    open fun drawCircle(position: Any?, radius: Double, strokeColor: Int, fillColor: Int, width: Float, z: Int): Any? =
        createCircle(position, radius, strokeColor, fillColor, width, z)
    open fun createCircle(position: Any?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, level: Int): Any? = null

    /**
     * Null here, so TransitOverlays' line helper keeps nothing to remove later.
     */
    open fun addPolyline(list: List<GLatLng>, color: Int, lineWidth: Float, dashPattern: IntArray?, zIndex: Int): Any? = null
    open fun updatePolyline(overlay: Any?, points: List<GLatLng>, pathColor: Float) {}
    open fun addPolygon(list: List<GLatLng>, color: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): GPolygon? = null
    open fun addHeatmap(latLngs: List<GWeightedLatLng>, colors: IntArray, startPoints: FloatArray, radius: Int, opacity: Double): GTileOverlay? = null
    protected open fun createStyledPolyline(posList: MutableList<BLatLng>, strokeColor: Int, strokeWidth: Float, intervals: IntArray?, zIndex: Int): BPolyline? = null
    protected open fun createLoopOverlay(posList: MutableList<BLatLng>, strokeColor: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): BPolygon? = null
    protected open fun createRingOverlay(posList: List<BWeightedLatLng>?, gradientColors: IntArray?, startPoints: FloatArray?, radius: Int, opacity: Double): HeatMap? = null
    open fun addPolylineOverlay(position: List<TLatLng>, color: Int, width: Float, pattern: IntArray?, intentionFlag: Int): TPolyline? = null
    open fun updatePolylineAny(polyline: Any?, points: List<TLatLng>, width: Float) {}
    open fun addPolygonOverlay(position: List<TLatLng>, color: Int, fillColor: Int, width: Float, intentionFlag: Int): TPolygon? = null
    open fun createHeatmapOverlay(data: List<TWeightedLatLng?>, gradientColor: IntArray, gradientStartPoints: FloatArray, radius: Int, opacity: Double): TTileOverlay? = null

    // Overlays

    /** The outlines of the offline-map tiles queued for download, each as its remover. */
    private val tileOutlines = ArrayList<() -> Unit>()

    override fun removeAll(tiles: List<*>) {
        // Old outlines go first, and a disabled engine draws no new ones.
        hideAll()
        if (!isEnabled()) return
        for (tile in tiles) {
            // Entries that are not TileId are skipped.
            if (tile !is TileId) continue
            // The tile's corner points come from its column, row and level, and each is converted
            // to the engine's own LatLng.
            val corners = TileCoords.tileBounds(tile.column, tile.row, tile.level).getCorners().map { toLatLng(it) }
            // The stroke is fully opaque, while the fill's alpha is 0x22 of 0xFF, so the map shows
            // through.
            val stroke = 0xFFFF6F00.toInt()
            val fill = 0x22FF6F00
            // A polygon is drawn only when every corner converted to the Tencent or the Google
            // type; any other result, such as another engine or a failed conversion, gives the
            // tile no outline.
            val remover: (() -> Unit)? = when {
                corners.all { it is TLatLng } -> addPolygonOverlay(corners.map { it as TLatLng }, stroke, fill, 3f, 0)?.let { p -> { p.remove() } }
                corners.all { it is GLatLng } -> addPolygon(corners.map { it as GLatLng }, stroke, fill, 3f, 0)?.let { p -> { p.remove() } }
                else -> null
            }
            // Each remover holds its own polygon, so hideAll can take it off without knowing the
            // engine.
            remover?.let { tileOutlines.add(it) }
        }
    }

    override fun hideAll() {
        // Runs each remover once, then clears the list, so a second call does nothing.
        tileOutlines.forEach { it() }
        tileOutlines.clear()
    }

    /** When the offline map shown lies at path, its base map is set again so its tiles are read anew. */
    override fun setTitle(path: String?) {
        val shown = offlineMapPath ?: return
        // Matches the same path, or one lying inside the other; the separator keeps /maps from
        // matching /maps2. For the shown /maps/a.mbtiles, a path of /maps matches.
        if (path != null && (shown == path || shown.startsWith(path + File.separator) || path.startsWith(shown + File.separator))) {
            // setInfoWindow leads to setLayer with the same base map, which also drops the Baidu
            // tile layers.
            setInfoWindow(getBaseMap())
        }
    }

    override fun getUiSettings(): Any? = null

    override fun setUrlOverlay(url: String) = loadTileUrl(url)
    open fun loadTileUrl(url: String) = setAttribution(url)
    protected open fun setAttribution(url: String) {}
    /**
     * Ends in removeCustomOverlay, which is empty here; onRefresh, which TransitOverlays' onAttach
     * calls, is empty here too.
     */
    override fun onDetach() = releaseTileCaches()
    open fun releaseTileCaches() = removeCustomOverlay()
    open fun removeCustomOverlay() {}
    override fun pauseUpdates() {}
    override fun onRefresh() {}
    /**
     * The KML chain ends in loadKmlStream, which returns false unless overridden.
     */
    override fun loadKmlLayer(stream: ByteArrayInputStream?, name: String): Boolean = readTileStream(stream, name)
    protected open fun readTileStream(fis: ByteArrayInputStream?, name: String): Boolean = loadKmlStream(fis, name)
    open fun loadKmlStream(stream: ByteArrayInputStream?, name: String): Boolean = false
    override fun clearKmlLayer() = stopTileJob()
    protected open fun stopTileJob() = releaseKmlLoader()
    open fun releaseKmlLoader() {}

    // Map settings

    override fun setMyLocationEnabled(enabled: Boolean) {}
    override fun setTrafficEnabled(enabled: Boolean) {}
    override fun setIndoorEnabled(enabled: Boolean) {}
    override fun setBuildingsEnabled(enabled: Boolean) {}
    /**
     * The compass setting is passed on to setOverlookingEnabled.
     */
    override fun setCompassEnabled(enabled: Boolean) = setOverlookingEnabled(enabled)
    open fun setOverlookingEnabled(b: Boolean) {}
    override fun setRotateEnabled(enabled: Boolean) {}
    override fun setZoomGesturesEnabled(enabled: Boolean) {}
    override fun setZoomControlsEnabled(enabled: Boolean) {}
    override fun setScaleControlsEnabled(enabled: Boolean) {}
    override fun getZoomLevel(): Int = 0
    /**
     * MapController's setZoomLevel is handed to setMapType.
     */
    override fun setZoomLevel(zoomLevel: Int) = setMapType(zoomLevel)
    open fun setMapType(mapType: Int) {}
    open fun getMapType(): Int = 0
    open fun isTrafficEnabled(): Boolean = false
    open fun isIndoorEnabled(): Boolean = false
    open fun supportsIndoor(): Boolean = false
    open fun supportsRotation(): Boolean = false
    open fun isTiltSupported(): Boolean = false
    open fun hasOverlays(): Boolean = false
    open fun isUnusedFlag(): Boolean = false
    open fun isReady(): Boolean = false
    open val isAnimating: Boolean get() = false
    open fun isLargeModel(model: ModelData): Boolean = false
    open fun enableMyLocation(): Boolean = isReady()
    open fun disableMyLocation(): Boolean = isAnimating

    // Location

    override fun getLocationProvider(): LocationProvider? = locationProvider

    override fun setLocationProvider(provider: LocationProvider?) {
        locationProvider = provider
    }

    fun getLocationListener(): LocationProvider? = locationProvider

    fun startLocationUpdates() {
        // Registers this overlay itself as the LocationListener; with no provider set nothing
        // happens, and onLocationChanged stays empty until an engine overrides it.
        locationProvider?.addLocationListener(this)
    }

    fun startTracking() = startLocationUpdates()

    fun stopLocationUpdates() {
        // Removes the listener that startLocationUpdates registered; with no provider it has no
        // effect.
        locationProvider?.removeLocationListener(this)
    }

    fun stopTracking() = stopLocationUpdates()

    override fun onLocationChanged(location: Location) {}

    /** A copy of the fix at the position the engine's map draws it (GCJ-02 on the China maps). */
    fun toEntityLocation(location: Location): Location {
        // Uses the GeoPoint overload of toLatLng, so the engine's createLatLng chain decides the
        // native position.
        val native = toLatLng(GeoPoint.create(location.latitude, location.longitude))
        // Location(location) copies the fix, so the caller's fix keeps its coordinates, and a null
        // native point leaves the copy's coordinates unchanged. An engine that overrides only
        // createLatLng gets NaN coordinates, because latitudeOf and longitudeOf stay NaN.
        return Location(location).apply {
            if (native != null) {
                latitude = latitudeOf(native)
                longitude = longitudeOf(native)
            }
        }
    }

    fun convertLocation(location: Location): Location = toEntityLocation(location)
    fun toMapLocation(location: Location): Location = toEntityLocation(location)
}
