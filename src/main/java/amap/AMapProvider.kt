/*
 * Adapts the AMap Android SDK to the app's map interface by building an AMap MapView inside the
 * activity's map container and keeping the view and its AMap in two nullable fields. Calls that
 * need the map check for it first, so they do nothing or return null or defaults before initialize
 * and after onDestroy. Points cross the boundary through toNativeLatLng and toGeoPoint, which
 * convert between the app's WGS-84 GeoPoint and GCJ-02 LatLng unless the selected base map is
 * treated as WGS-84. Base maps, custom tile caches, the dark-sky layer and the aurora layer are
 * tile overlays stacked at zIndex 1, 2, 10 and 100. Entity markers and native markers point to
 * each other, and the class also serves as AMap's LocationSource, passing the app's location fixes
 * to the listener AMap hands it.
 */
package amap

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.view.ViewGroup
import app.location.BaseMapLayer
import app.location.BaseMapOverlay
import app.location.DefaultMapProvider
import app.location.MapController
import app.location.MapType
import app.location.MbTilesSource
import app.location.OfflineMapProvider
import app.location.TileMapProvider
import app.ephemeris.LayerSettings
import app.location.LightPollution
import com.amap.api.maps.model.UrlTileProvider
import com.dorvodor.photographertools.common.MainActivity
import crypto.UrlCrypto
import java.net.MalformedURLException
import java.net.URL
import app.time.FileUtils
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.WeightedLatLng
import com.dorvodor.photographertools.common.R
import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.PoiItem
import kml.KmlLoader
import text.StringFormatter
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.math.abs
import com.planitphoto.photo.entity.Marker as EntityMarker

/**
 * The AMap (Gaode) engine, one of the edition's China maps: GCJ-02 coordinates like the Tencent
 * engine, with AMap's normal and satellite maps and offline .mbtiles files as base maps.
 */
class AMapProvider(activity: Activity) : BaseMapOverlay(activity), LocationSource {
    /**
     * The view that receives the activity's lifecycle calls; set together with aMap in initialize
     * and cleared in onDestroy.
     */
    private var mapView: MapView? = null
    /**
     * Null before initialize and after onDestroy; isEnabled reads this field, and every map call
     * below is guarded by it.
     */
    private var aMap: AMap? = null
    /**
     * The current base-map or custom-tile overlay; clearOverlays removes it, so choosing a new
     * base map replaces it instead of stacking another one.
     */
    private var fileTileOverlay: TileOverlay? = null
    /**
     * The dark-sky overlay added by loadTileUrl and taken down by removeCustomOverlay.
     */
    private var urlTileOverlay: TileOverlay? = null
    /**
     * The aurora layer added by pauseUpdates; onRefresh removes it and sets this back to null.
     */
    private var nightOverlay: TileOverlay? = null
    /**
     * Kept so that releaseKmlLoader can release the last loaded KML.
     */
    private var kmlLoader: KmlLoader? = null
    /**
     * The listener AMap passes to activate; it is null while location display is off, so
     * onLocationChanged then forwards nothing.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null

    init {
        // Runs at construction, so the base-map list exists before initialize has created any
        // view.
        initMapProviders()
    }

    /**
     * Three base maps in this order: AMap normal, AMap satellite, and an offline .mbtiles file
     * with a zoom range of 0 to 21. The first two names are the localized strings formatted with
     * PROVIDER.
     */
    override fun initMapProviders() {
        val list = ArrayList<BaseMapLayer>()
        val context = getActivity()
        list.add(DefaultMapProvider(StringFormatter.format(context.getString(R.string.map_type_normal), PROVIDER), MapType.Normal, AMap.MAP_TYPE_NORMAL))
        list.add(DefaultMapProvider(StringFormatter.format(context.getString(R.string.map_type_satellite), PROVIDER), MapType.Satellite, AMap.MAP_TYPE_SATELLITE))
        val offline = OfflineMapProvider(context.getString(R.string.map_offline_mbtiles), MapType.Satellite, 0, 21)
        // usesWgs84 reads this flag later to decide whether points on the offline map are
        // converted.
        offline.setOffsetCoordinates(false)
        list.add(offline)
        setMapProviders(list)
    }

    override fun initialize(activity: Activity, savedInstanceState: Bundle?, onLoaded: (() -> Unit)?,
                            onMarkerDragStart: ((EntityMarker) -> Unit)?, onMarkerDragEnd: ((EntityMarker) -> Unit)?) {
        // Whatever the R.id.map container already holds is removed, so calling this again leaves
        // only one full-size MapView.
        val container = activity.findViewById<ViewGroup>(R.id.map)
        container.removeAllViews()
        val view = MapView(activity)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The saved state goes to the MapView's onCreate here; the other lifecycle calls are
        // forwarded by the overrides below.
        view.onCreate(savedInstanceState)
        val map = view.map
        // onLoaded runs when the SDK reports that the map has loaded, which is later than the
        // return of this method.
        map.setOnMapLoadedListener { onLoaded?.invoke() }
        map.setMapType(AMap.MAP_TYPE_NORMAL)
        map.uiSettings.setZoomControlsEnabled(false)
        map.setOnMarkerDragListener(object : AMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                toEntityMarker(marker)?.let { onMarkerDragStart?.invoke(it) }
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                // The dragged position is written to the entity before the callback sees it.
                val entity = toEntityMarker(marker) ?: return
                // The native position is converted back to WGS-84 (unless the base map is WGS-84)
                // before it is stored on the entity.
                val position = toGeoPoint(marker.position)!!
                entity.setLocation(position.latitude, position.longitude)
                onMarkerDragEnd?.invoke(entity)
            }
        })
        // The fields are set last, so isEnabled stays false until the whole setup has run.
        mapView = view
        aMap = map
    }

    override fun isEnabled(): Boolean = aMap != null

    override fun onResume() {
        // super runs first, then the MapView resumes.
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        mapView?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        mapView?.onLowMemory()
    }

    override fun onDestroy() {
        // After this call isEnabled is false, and every map call is skipped until initialize runs
        // again.
        mapView?.onDestroy()
        aMap = null
        mapView = null
    }

    // Base maps

    override fun setInfoWindow(baseMap: BaseMapLayer?) {
        // super runs before the map check, so it is reached even when there is no map. Each branch
        // first clears the previous tile overlay. Native types switch the AMap map type, an
        // offline file is opened and shown only when it has a path, and custom tiles get a cached
        // overlay. The branches are tried in order, so a layer that matches an earlier type never
        // reaches a later branch.
        super.setInfoWindow(baseMap)
        val map = aMap ?: return
        when (val layer = getBaseMap()) {
            is DefaultMapProvider -> {
                clearOverlays()
                map.setMapType(layer.mapTypeId)
            }
            is OfflineMapProvider -> {
                clearOverlays()
                val path = layer.filePath
                if (path != null) {
                    openTileFile(path)
                    setOfflineMap(path)
                }
            }
            is TileMapProvider -> {
                clearOverlays()
                addMbTilesOverlay(layer.name, TileMapProvider.buildTileUrl(layer.getName2(), layer.getUrlTemplate()), layer.getMaxZoom(), layer.getMinZoom())
            }
        }
    }

    /** Custom online tiles, kept in <storage>/PFT/mbtiles/<fileName>_cached.mbtiles, over-zoomed past maxLevel. */
    override fun addMbTilesOverlay(fileName: String, tileUrl: String, maxLevel: Int, minLevel: Int) {
        val map = aMap ?: return
        // For fileName "Topo" the cache is <storage>/PFT/mbtiles/Topo followed by the text_cached
        // string and ".mbtiles"; mkdirs creates the folder so the cache file can be written.
        val cache = File(FileUtils.getStorageDirectory(getActivity()), "PFT/mbtiles/" + fileName + getActivity().getString(R.string.text_cached) + ".mbtiles")
        cache.parentFile?.mkdirs()
        // Three providers are chained: NetworkTileProvider fetches from tileUrl,
        // MBTilesCacheProvider keeps the tiles in the cache file, and OverzoomTileProvider is
        // outermost and holds the zoom range. zIndex 2 lays this above a file base map (1) and
        // below the dark-sky layer (10).
        val tiles = OverzoomTileProvider(MBTilesCacheProvider(NetworkTileProvider(tileUrl), cache.path), maxLevel, minLevel)
        fileTileOverlay = map.addTileOverlay(TileOverlayOptions().tileProvider(tiles).zIndex(2f))
    }

    override fun createTileProvider(tiles: File, isBaseMap: Boolean): MbTilesSource {
        // The provider is always returned, but only a base-map file is shown here at zIndex 1;
        // other callers get the provider alone.
        val provider = FileTileProvider(tiles)
        if (isBaseMap) fileTileOverlay = aMap?.addTileOverlay(TileOverlayOptions().tileProvider(provider).zIndex(1f))
        return provider
    }

    override fun clearOverlays() {
        super.clearOverlays()
        // Setting the field to null after removal makes a second call harmless.
        fileTileOverlay?.remove()
        fileTileOverlay = null
    }

    /** The dark-sky layer, as Tencent: local "LPA" images (ImageTileProvider) or the URL template's tiles, wrapped round the world, z 10. */
    override fun loadTileUrl(url: String) {
        // The source is chosen by layer name. A name starting with "LPA", ignoring case, uses
        // local image files from the dark-sky directory, and an empty file list adds nothing. Any
        // other name fetches URL tiles. Both sources are wrapped in a WrapTileProvider of
        // 256-pixel tiles.
        val map = aMap ?: return
        val layer = LayerSettings.getLayerName()
        if (layer != null && layer.startsWith("LPA", true)) {
            val files = LightPollution.listTileFiles(LightPollution.getDarkSkyDirectory(MainActivity.getInstance()) + layer)
            if (files.isNotEmpty()) {
                urlTileOverlay = map.addTileOverlay(TileOverlayOptions().tileProvider(WrapTileProvider(256, 256, ImageTileProvider(256, files))).zIndex(10f))
            }
        } else {
            val tileProvider = object : UrlTileProvider(256, 256) {
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    // With url ".../{layer}/{z}/{x}/{y}.png" and x=3, y=5, zoom=4 the result is
                    // ".../<layer>/4/3/5.png". The layer name is read on each tile request, not
                    // when the overlay is created.
                    var urlFormat = url.replace("{x}", "" + x).replace("{y}", "" + y).replace("{z}", "" + zoom)
                        .replace("{layer}", LayerSettings.getLayerName()!!)
                    // For an encoded layer name the whole substituted URL is decoded; the second
                    // argument is true only when dark-sky mode is 1.
                    if (UrlCrypto.isEncoded(LayerSettings.getLayerName())) urlFormat =
                        UrlCrypto.decode(urlFormat, MainActivity.getDarkSkyMode() == 1)
                    // A URL that does not parse yields null for that tile instead of an exception.
                    return try { URL(urlFormat) } catch (e: MalformedURLException) { null }
                }
            }
            // The disk cache is kept per layer name under the app's files directory, so switching
            // layers does not mix cached tiles.
            val cacheDir = getActivity().filesDir.absolutePath + "/PFT/darksky-amap/" + LayerSettings.getLayerName()
            urlTileOverlay = map.addTileOverlay(TileOverlayOptions().tileProvider(WrapTileProvider(256, 256, tileProvider))
                .diskCacheDir(cacheDir).zIndex(10f))
        }
    }

    override fun removeCustomOverlay() {
        urlTileOverlay?.remove()
    }

    /** The aurora forecast layer (CanvasTileProvider), z 100; any earlier one is removed first. */
    override fun pauseUpdates() {
        onRefresh()
        // zIndex 100 puts this above every other tile overlay this class adds (1, 2 and 10).
        nightOverlay = aMap?.addTileOverlay(TileOverlayOptions().tileProvider(CanvasTileProvider()).zIndex(100f))
    }

    override fun onRefresh() {
        nightOverlay?.remove()
        nightOverlay = null
    }

    /** WGS-84 base maps (custom tiles marked so, offline files without offset) take points as they are. */
    private fun usesWgs84(): Boolean = when (val layer = getBaseMap()) {
        is TileMapProvider -> layer.isOverlay
        is OfflineMapProvider -> layer.isOffsetCoordinates
        else -> false
    }

    // Points

    override fun toNativeLatLng(point: GeoPoint?): LatLng? {
        point ?: return null
        // Both AMap map types take the GCJ-02 path. toGeoPoint applies the same usesWgs84 test in
        // reverse, so a point converted out and back lands where it started.
        if (usesWgs84()) return LatLng(point.latitude, point.longitude)
        val gcj = GeoPoint.c84ToCj(point)
        return LatLng(gcj.latitude, gcj.longitude)
    }

    private fun toGeoPoint(latLng: LatLng?): GeoPoint? {
        latLng ?: return null
        return if (usesWgs84()) GeoPoint.create(latLng.latitude, latLng.longitude) else GeoPoint.cjToC84(latLng.latitude, latLng.longitude)
    }

    /**
     * The position arguments here are AMap LatLng values already in map coordinates; a value of
     * another type fails the cast. createLatLngMarker wraps the numbers without converting them.
     */
    override fun toGeo(position: Any?): GeoPoint? = toGeoPoint(position as LatLng?)
    override fun createLatLngMarker(lat: Double, lng: Double): LatLng = LatLng(lat, lng)
    override fun latitudeOfAny(position: Any?): Double = (position as LatLng).latitude
    override fun longitudeOfAny(position: Any?): Double = (position as LatLng).longitude
    /**
     * A null point gives null, and the intensity becomes the point's weight.
     */
    override fun createHotspotMarker(point: GeoPoint?, intensity: Int): WeightedLatLng? =
        toNativeLatLng(point)?.let { WeightedLatLng(it, intensity.toDouble()) }

    // Camera

    override fun getTilt(): Float = aMap?.cameraPosition?.zoom ?: -1f
    /**
     * 1 and 20 are the defaults when there is no map.
     */
    override fun getMinZoomLevel(): Float = aMap?.minZoomLevel ?: 1f
    override fun getMaxZoomLevel(): Float = aMap?.maxZoomLevel ?: 20f
    /**
     * The camera target is converted back to app coordinates.
     */
    override fun getCenter(): GeoPoint? = aMap?.let { toGeoPoint(it.cameraPosition.target) }

    override fun getVisibleRegion(): LatLngBounds2? {
        val region = aMap?.projection?.visibleRegion ?: return null
        // When the map is tilted the four corners can form a trapezoid, so each corner is
        // converted and the bounds are built to enclose all four.
        return LatLngBounds2.Builder().include(toGeoPoint(region.farLeft)!!).include(toGeoPoint(region.nearLeft)!!)
            .include(toGeoPoint(region.farRight)!!).include(toGeoPoint(region.nearRight)!!).build()
    }

    override fun fromScreenLocation(point: Point?): GeoPoint? =
        if (aMap == null || point == null) null else toGeoPoint(aMap!!.projection.fromScreenLocation(point))

    override fun toScreenLocation(point: GeoPoint?): Point? =
        if (aMap == null || point == null) null else aMap!!.projection.toScreenLocation(toNativeLatLng(point))

    override fun setPadding(onMove: (() -> Unit)?, onIdle: (() -> Unit)?, onMoveStarted: (() -> Unit)?, onCancel: (() -> Unit)?) {
        // idle is local to this call, so each listener keeps its own flag. The first change after
        // a finish fires onMoveStarted once, onMove fires on every change, and
        // onCameraChangeFinish sets the flag back. setScale and updateTilt get the bearing and
        // tilt on every change.
        var idle = true
        aMap?.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition) {
                setScale(position.bearing)
                updateTilt(position.tilt)
                if (idle) {
                    idle = false
                    onMoveStarted?.invoke()
                }
                onMove?.invoke()
            }

            override fun onCameraChangeFinish(position: CameraPosition) {
                idle = true
                onIdle?.invoke()
            }
        })
    }

    /** The position the sentinels describe: -1 keeps bearing, zoom or tilt; see MapController.jumpTo. */
    private fun cameraFor(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float): CameraPosition {
        // Works from the current camera, zoom 12 in these examples. Zoom -1 keeps 12, zoom 10 also
        // keeps 12 because it is not above the current zoom, zoom 15 gives 15, and zoom -8 gives
        // 8, which is the only way to zoom out. Tilt -30 becomes 30 and tilt 120 is capped to 90.
        // A NaN latitude or longitude keeps the current target. The coordinates go into LatLng
        // without conversion.
        val current = aMap!!.cameraPosition
        val target = if (latitude.isNaN() || longitude.isNaN()) current.target else LatLng(latitude, longitude)
        val newZoom = if (zoom < -1) abs(zoom) else if (zoom == -1f || zoom <= current.zoom) current.zoom else zoom
        return CameraPosition.Builder().target(target)
            .bearing(if (bearing == -1f) current.bearing else bearing)
            .zoom(newZoom)
            .tilt(if (tilt == -1f) current.tilt else abs(tilt).coerceAtMost(90f))
            .build()
    }

    override fun jumpTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float) {
        // The safe call skips cameraFor when there is no map, so its aMap!! is reached only when a
        // map exists.
        aMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraFor(latitude, longitude, bearing, zoom, tilt)))
    }

    override fun easeTo(latitude: Double, longitude: Double, bearing: Float, zoom: Float, tilt: Float, onFinished: (() -> Unit)?) {
        val map = aMap ?: return
        // A 500 ms animation; onFinished runs only when it completes, not when it is cancelled.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraFor(latitude, longitude, bearing, zoom, tilt)), 500,
            object : AMap.CancelableCallback {
                override fun onFinish() {
                    onFinished?.invoke()
                }

                override fun onCancel() {
                }
            })
    }

    override fun setZoom(point: GeoPoint?, zoom: Float) {
        val map = aMap ?: return
        val current = map.cameraPosition
        // Moves at once to the converted point at the given zoom and keeps the current tilt and
        // bearing.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder().target(toNativeLatLng(point)).zoom(zoom).tilt(current.tilt).bearing(current.bearing).build()))
    }

    override fun setRotation(point: GeoPoint?, zoom: Float) {
        val map = aMap ?: return
        val current = map.cameraPosition
        // The same target as setZoom, but animated over 200 ms and with no callback.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder().target(toNativeLatLng(point)).zoom(zoom).tilt(current.tilt).bearing(current.bearing).build()), 200, null)
    }

    override fun zoomToBounds(p1: GeoPoint?, p2: GeoPoint?, padding: Int) {
        val map = aMap ?: return
        val a = toNativeLatLng(p1) ?: return
        val b = toNativeLatLng(p2) ?: return
        // Taking min and max accepts any two opposite corners. For example a=(31.3, 121.2) and
        // b=(31.1, 121.6) give southwest (31.1, 121.2) and northeast (31.3, 121.6).
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(
            LatLng(minOf(a.latitude, b.latitude), minOf(a.longitude, b.longitude)),
            LatLng(maxOf(a.latitude, b.latitude), maxOf(a.longitude, b.longitude))), padding))
    }

    /** Equal points centre at street zoom, as zero-size bounds have no zoom. */
    override fun drawArc(first: GeoPoint?, second: GeoPoint?, padding: Int) {
        if (aMap == null || first == null || second == null) return
        // Equality is GeoPoint's own. For equal points the street zoom goes through cameraFor, so
        // if the map is already zoomed in further, that zoom is kept; -1 keeps bearing and tilt.
        if (first != second) zoomToBounds(first, second, padding)
        else easeTo(second.latitude, second.longitude, -1f, getSpeed(MapController.ScaleLevel.Street), -1f)
    }

    // Listeners

    override fun setCallbacks(callback: (GeoPoint?) -> Unit, poiCallback: (PoiItem) -> Unit) {
        val map = aMap ?: return
        // Both map taps and POI taps dismiss the popup before the callback gets the converted
        // point.
        map.setOnMapClickListener { latLng ->
            dismissPopup()
            callback(toGeoPoint(latLng))
        }
        map.setOnPOIClickListener { poi ->
            dismissPopup()
            poiCallback(PoiItem(poi.poiId, poi.name, toGeoPoint(poi.coordinate)!!))
        }
    }

    override fun setOnMapLongPressListener(callback: (GeoPoint?) -> Unit) {
        // The long-pressed point is converted to app coordinates.
        aMap?.setOnMapLongClickListener { callback(toGeoPoint(it)) }
    }

    /** Taps on the current-location marker and on route markers are consumed without a callback. */
    override fun setOnCameraChangeListener(listener: (EntityMarker?) -> Unit) {
        aMap?.setOnMarkerClickListener { marker ->
            if (marker !== airplaneView && !pendingOverlays.contains(marker)) listener(toEntityMarker(marker))
            // Returning true consumes every marker tap, so AMap's own tap handling does not run.
            true
        }
    }

    // Entity markers

    /** The entity a native marker stands for, or a new one for a marker this engine drew itself. */
    private fun toEntityMarker(marker: Marker): EntityMarker? {
        (marker.`object` as? EntityMarker)?.let { return it }
        // Lookup order: the entity attached to the native marker, then the base class's markers
        // matched by identity, and only then a new entity built from the marker's fields. The
        // "Airplane" snippet set by createMarkerOverlay picks the airplane icon.
        markers.firstOrNull { it.getNativeMarker() === marker }?.let { return it }
        val icon = if ("Airplane" == marker.snippet) R.drawable.view_airplane else R.drawable.view_marker
        val location = toGeoPoint(marker.position)!!
        return EntityMarker().setLocation(location.latitude, location.longitude).setIconResource(icon)
            .setName(marker.title).setDescription(marker.snippet).setNativeMarker(marker)
    }

    /**
     * An icon resource of 0 or less means none was set, and the pin is used.
     */
    private fun iconOf(marker: EntityMarker): Int = if (marker.getIconResource() > 0) marker.getIconResource() else R.drawable.view_marker

    /** The pin's tip is near its bottom; other icons are anchored at their centre. */
    private fun anchorV(icon: Int): Float = if (icon == R.drawable.view_marker) 0.95f else 0.5f

    override fun addMarker(marker: EntityMarker): EntityMarker? {
        // super runs before the map check, so the entity is registered even when there is no map,
        // and then null is returned. The marker can be dragged only if it is draggable, not
        // locked, and marker dragging is enabled. The links set below let toEntityMarker and
        // removeMarker find each side.
        super.addMarker(marker)
        val map = aMap ?: return null
        val icon = iconOf(marker)
        val native = map.addMarker(MarkerOptions().position(toNativeLatLng(marker.getLocation())!!).title(marker.getName())
            .icon(BitmapDescriptorFactory.fromResource(icon)).anchor(0.5f, anchorV(icon)).zIndex(100f)
            .draggable(marker.isDraggable() && !marker.isLocked() && isMarkerDragEnabled()))
        native.`object` = marker
        marker.setNativeMarker(native)
        return marker
    }

    /** Redraws the native marker from the entity. */
    override fun removeMarker(marker: EntityMarker?) {
        // An entity without a native AMap Marker is skipped. Title, icon, anchor and converted
        // position are updated in place.
        val native = marker?.getNativeMarker() as? Marker ?: return
        val icon = iconOf(marker)
        native.setTitle(marker.getName())
        native.setIcon(BitmapDescriptorFactory.fromResource(icon))
        native.setAnchor(0.5f, anchorV(icon))
        native.setPosition(toNativeLatLng(marker.getLocation())!!)
    }

    override fun deleteMarker(marker: EntityMarker?, update: Boolean) {
        (marker?.getNativeMarker() as? Marker)?.remove()
        // The native marker is removed before the base class handles the entity.
        super.deleteMarker(marker, update)
    }

    // Native markers and shapes

    override fun createMarkerOverlay(title: String, position: Any?, icon: Int, zIndex: Int): Any? {
        // The position is already a native LatLng and the icon is anchored at its centre. The
        // "Airplane" snippet is read back by toEntityMarker.
        val options = MarkerOptions().position(position as LatLng).title(title).draggable(false)
            .icon(BitmapDescriptorFactory.fromResource(icon)).zIndex(zIndex.toFloat()).anchor(0.5f, 0.5f)
        if (icon == R.drawable.view_airplane) options.snippet("Airplane")
        return aMap?.addMarker(options)
    }

    override fun createBitmapMarkerAny(title: String, position: Any?, bmp: Bitmap?, anchorU: Int, anchorV: Int): Any? =
        aMap?.addMarker(MarkerOptions().position(position as LatLng).title(title).draggable(false)
            .icon(BitmapDescriptorFactory.fromBitmap(bmp)).zIndex(anchorV.toFloat()).anchor(0.5f, 0.5f))

    override fun updateMarkerBitmap(marker: Any?, resId: Int?, bitmap: Bitmap?) {
        val m = marker as Marker
        // A bitmap takes precedence over resId; when both are null the icon stays as it is.
        if (bitmap != null) m.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        else if (resId != null) m.setIcon(BitmapDescriptorFactory.fromResource(resId))
    }

    override fun setMarkerRotationAny(marker: Any?, rotation: Float, immediate: Boolean) {
        (marker as Marker).setRotateAngle(rotation)
    }

    override fun updateAlignment(marker: Any?, position: Any?) {
        (marker as Marker).setPosition(position as LatLng)
    }

    override fun removeMarkerAny(marker: Any?) {
        (marker as Marker).remove()
    }

    override fun releaseMarker(marker: Any?) {
        // Shapes and tile overlays are removed by type; a value of any other type is left as is.
        when (marker) {
            is Polyline -> marker.remove()
            is Polygon -> marker.remove()
            is Circle -> marker.remove()
            is TileOverlay -> marker.remove()
        }
    }

    /**
     * The position is a native LatLng, and AMap takes the radius in metres.
     */
    override fun createCircle(position: Any?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, level: Int): Any? =
        if (!isEnabled()) null
        else aMap!!.addCircle(CircleOptions().center(position as LatLng?).radius(radius).fillColor(fillColor)
            .strokeColor(color).strokeWidth(strokeWidth).zIndex(level.toFloat()))

    /** A line given in WGS-84 (the flight path, the transit lines), drawn as the AMap map's own polyline. */
    override fun addPolyline(list: List<com.google.android.gms.maps.model.LatLng>, color: Int, lineWidth: Float, dashPattern: IntArray?, zIndex: Int): Polyline? =
        aMap?.addPolyline(PolylineOptions().addAll(list.map { toNativeLatLng(GeoPoint(it.latitude, it.longitude))!! })
            .color(color).width(lineWidth).zIndex(zIndex.toFloat()))

    // Overlays

    override fun loadKmlStream(stream: ByteArrayInputStream?, name: String): Boolean {
        return try {
            // The field is set before load, so a load that throws still leaves the loader for
            // releaseKmlLoader; any exception becomes false.
            kmlLoader = KmlLoader(aMap, stream, getActivity())
            kmlLoader!!.load()
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun releaseKmlLoader() {
        kmlLoader?.release()
        kmlLoader = null
    }

    // Location

    override fun setMyLocationEnabled(enabled: Boolean) {
        val map = aMap ?: return
        // The source is set before my-location is switched on, so that AMap calls activate on this
        // object; disabling passes null.
        map.setLocationSource(if (enabled) this else null)
        map.isMyLocationEnabled = enabled
    }

    /** The map hands its listener over here; fixes then reach it from the app's location feed. */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationListener = listener
        startLocationUpdates()
    }

    override fun deactivate() {
        // Updates stop before the listener is dropped.
        stopLocationUpdates()
        locationListener = null
    }

    override fun onLocationChanged(location: Location) {
        // super runs first, then the location converted by toMapLocation goes to AMap, but only
        // while activated.
        super.onLocationChanged(location)
        locationListener?.onLocationChanged(toMapLocation(location))
    }

    override fun setIndoorEnabled(enabled: Boolean) {
        aMap?.showIndoorMap(enabled)
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        aMap?.showBuildings(enabled)
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        aMap?.setTrafficEnabled(enabled)
    }

    override fun setRotateEnabled(enabled: Boolean) {
        aMap?.uiSettings?.setRotateGesturesEnabled(enabled)
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        aMap?.uiSettings?.setZoomGesturesEnabled(enabled)
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        aMap?.uiSettings?.setScaleControlsEnabled(enabled)
    }

    override fun setZoomControlsEnabled(enabled: Boolean) {
        aMap?.uiSettings?.setZoomControlsEnabled(false)
    }

    companion object {
        /** The edition's own name for this engine (its map-provider setting value). */
        const val PROVIDER = "AMap"
    }
}
