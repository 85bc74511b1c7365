/*
 * Adapts the Baidu map SDK to the app's generic map-overlay interface. It inflates a MapView into
 * the activity's map container, keeps that view and its BaiduMap, and turns the app's GeoPoints
 * and entity markers into Baidu markers, polylines, polygons, circles, heat maps, KML and tile
 * overlays. Coordinates cross the boundary through toNativeLatLng and toGeoPoint, which convert
 * only while the base layer is not a tile or offset offline source. An entity marker is linked to
 * its native Marker through the entity's tag, which restyling, dragging and click lookup depend
 * on. initialize must run first, because many methods dereference the map with !!.
 */
package map.baidu

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import app.ephemeris.LayerSettings
import app.location.BaseMapLayer
import app.location.BaseMapOverlay
import app.location.DefaultMapProvider
import app.location.MapController
import app.location.MapType
import app.location.MbTilesSource
import app.location.OfflineMapProvider
import app.location.TileMapProvider as TileMapSource
import app.time.DateFormatter
import app.time.Logger
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Circle
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.Gradient
import com.baidu.mapapi.map.HeatMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.Polygon
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.TileOverlay
import com.baidu.mapapi.map.TileOverlayOptions
import com.baidu.mapapi.map.TitleOptions
import com.baidu.mapapi.map.UrlTileProvider
import com.baidu.mapapi.map.WeightedLatLng
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.planitphoto.photo.entity.Marker as EntityMarker
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MarkerHelper
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.R
import crypto.UrlCrypto
import ephemeris.geo.GeoPoint
import ephemeris.geo.GeoPoint2
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.ModelData
import ephemeris.geo.PoiItem
import kml.KmlLoader
import text.StringFormatter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParserException

class BaiduMapProvider(activity: Activity) : BaseMapOverlay(
    activity
) {
    /**
     * Set only by initialize; most members either return early while this is null or throw through
     * !!.
     */
    private var baiduMap: BaiduMap? = null
    private var mapView: MapView? = null
    /**
     * Loader kept from the last successful or attempted KML read so that stopTileJob can release
     * it.
     */
    private var kmlOverlay: KmlLoader? = null
    /**
     * Tile layer added by setAttribution; onDetach removes it.
     */
    private var tileOverlay2: TileOverlay? = null

    init {
        // Builds the layer list before the SDK starts; resetFlow reads strings through
        // MainActivity.getInstance(), so that instance must already exist.
        resetFlow()
        SDKInitializer.initialize(activity.applicationContext)
        // Sets the SDK's coordinate type for the whole process right after initialization.
        SDKInitializer.setCoordType(CoordType.GCJ02)
    }

    /**
     * Icon plus anchor fractions produced by createStyle and applied both to new MarkerOptions and
     * to existing Markers.
     */
    class MarkerStyle {
        var icon: BitmapDescriptor? = null
        var anchorX = 0f
        var anchorY = 0f
    }

    override fun initialize(
        activity: Activity, savedInstanceState: Bundle?, onLoaded: (() -> Unit)?,
        onDragStart: ((EntityMarker) -> Unit)?,
        onDragEnd: ((EntityMarker) -> Unit)?
    ) {
        val mapContainer = activity.findViewById<ViewGroup>(R.id.map)
        // Clears any previous provider's view so that only the Baidu layout sits in the container.
        mapContainer.removeAllViews()

        LayoutInflater.from(activity).inflate(R.layout.baidu_map, mapContainer)
        val view = activity.findViewById<MapView>(R.id.baiduMap)
        val map = view.map
        map.setOnMapLoadedCallback(BaiduMap.OnMapLoadedCallback {
            if (onLoaded != null) onLoaded()
        })
        map.setOnMarkerDragListener(object : BaiduMap.OnMarkerDragListener {
            override fun onMarkerDrag(p0: Marker) {
            }

            override fun onMarkerDragStart(p0: Marker) {
                // Drag events report native Markers, so the matching entity is looked up first;
                // native markers with no entity behind them still resolve through the fallback in
                // findEntityMarker.
                val customMarker = findEntityMarker(p0)
                if (customMarker != null) onDragStart?.invoke(customMarker)
            }

            override fun onMarkerDragEnd(p0: Marker) {
                val customMarker = findEntityMarker(p0)
                if (customMarker != null) {
                    // Copies the dropped position into the entity before the callback, so
                    // onDragEnd sees the new coordinates.
                    syncMarkerPosition(customMarker, p0)
                    onDragEnd?.invoke(customMarker)
                }
            }
        })

        // Returning false leaves the my-location click unconsumed.
        map.setOnMyLocationClickListener { false }

        mapView = view
        baiduMap = map
        // Must follow the two assignments above, because setZoomControlsEnabled runs only when
        // baiduMap is set and dereferences mapView with !!.
        setZoomControlsEnabled(false)
    }

    override fun onDestroy() {
        // Exceptions thrown while destroying the view are swallowed so teardown always completes.
        try {
            mapView?.onDestroy()
        } catch (e: Exception) {
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        // Without a map the base class still receives the fix, but nothing is drawn.
        if (baiduMap != null) {
            Logger.debug(
                BaiduMapProvider::class.java.name,
                "onLocationChanged " + location.latitude + ", " + location.longitude
            )
            // The fix is converted before being handed to the SDK; accuracy and bearing are passed
            // through unchanged as accuracy and direction.
            val converted = convertLocation(location)
            val data = MyLocationData.Builder().accuracy(location.accuracy)
                .direction(location.bearing).latitude(converted.latitude)
                .longitude(converted.longitude).build()
            baiduMap!!.setMyLocationData(data)
            val builder = MyLocationConfiguration.Builder(
                MyLocationConfiguration.LocationMode.NORMAL, false
            )
            baiduMap!!.setMyLocationConfiguration(builder.build())
        }
    }

    override fun onLowMemory() {}
    override fun onPause() {
        super.onPause()
        // Lifecycle calls are forwarded to the view only once initialize has created the map.
        val baiduMap = baiduMap
        if (baiduMap != null) {
            mapView?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        val baiduMap = baiduMap
        if (baiduMap != null) {
            mapView?.onResume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        mapView?.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun setStatusListeners(
        onChange: (() -> Unit)?, onFinish: (() -> Unit)?,
        onStart: (() -> Unit)?, onCancel: (() -> Unit)?
    ) {
        // Throws if called before initialize. Only the two-argument start callback reports
        // onStart; the one-argument overload does nothing.
        baiduMap!!.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus) {
            }

            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
                onStart?.invoke()
            }

            override fun onMapStatusChangeFinish(status: MapStatus) {
                // A finished move invalidates the shared visible-region cache, so the next
                // getVisibleRegion recomputes it.
                cachedVisibleRegion = null
                onFinish?.invoke()
            }

            override fun onMapStatusChange(status: MapStatus) {
                // Keeps the map's rotation in scale and its negated overlook in tilt;
                // rotationValue and tiltValue return these values to animateCamera.
                scale = status.rotate
                tilt = -status.overlook
                onChange?.invoke()
                cachedVisibleRegion = null
            }
        })
    }

    override fun setOnMapLongClickListener2(callback: (GeoPoint?) -> Unit) {
        baiduMap!!.setOnMapLongClickListener(BaiduMap.OnMapLongClickListener { point ->
            callback(toGeoPoint(point))
        })
    }

    override fun setOnMarkerClickListener2(callback: (EntityMarker?) -> Unit) {
        baiduMap!!.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(p0: Marker): Boolean {
                // The airplane marker and pending overlay markers never reach the entity callback;
                // a pending overlay instead opens its entry in the overlay controller.
                if (p0 == airplaneView || pendingOverlays.contains(p0)) {
                    if (MainActivity.getInstance().getOverlayController() != null && pendingOverlays.contains(
                            p0
                        )
                    ) {
                        val navigator = MainActivity.getInstance()
                            .getOverlayController()!!
                        // Index is counted from the end of the list: with 3 pending overlays, the
                        // one at index 0 is shown as entry 2.
                        navigator.showMarker(pendingOverlays.size - pendingOverlays.indexOf(p0) - 1)
                    }
                } else {
                    // The POI handler gets the first chance; the entity callback runs only when it
                    // does not take the pick.
                    val mapPOI = handleMapPOIPick(p0, p0.position)
                    if (!mapPOI) callback(findEntityMarker(p0))
                }

                // Always consumes the click, so the SDK's default marker handling never runs.
                return true
            }
        })
    }

    /**
     * Offers exactly two built-in layers, normal and satellite, each labelled by formatting the
     * type name with the provider name and carrying the matching Baidu map-type constant.
     */
    protected override fun resetFlow() {
        val providers = ArrayList<BaseMapLayer>()
        val ctx: Context = MainActivity.getInstance()
        val normalLabel: String = StringFormatter.format(
            ctx.getString(R.string.map_type_normal), ctx.getString(R.string.map_provider_baidu)
        )
        providers.add(
            DefaultMapProvider(
                normalLabel, MapType.Normal, BaiduMap.MAP_TYPE_NORMAL
            )
        )
        val imageryLabel: String = StringFormatter.format(
            ctx.getString(R.string.map_type_satellite), ctx.getString(R.string.map_provider_baidu)
        )
        providers.add(
            DefaultMapProvider(
                imageryLabel, MapType.Satellite, BaiduMap.MAP_TYPE_SATELLITE
            )
        )
        mapProviders = providers
    }

    /**
     * Reads the stored preference, not the live map zoom; the live value is exposed by track.
     */
    override fun getZoomLevel(): Int {
        return MainActivity.getPreferences().getZoomLevel()
    }

    override fun setZoomLevel(zoom: Int) {
        MainActivity.getPreferences().setZoomLevel(zoom)
    }

    override fun setZoom(point: GeoPoint?, level: Float) {
        // No-op before initialize.
        baiduMap ?: return

        val update = MapStatusUpdateFactory
            .newLatLngZoom(toNativeLatLng(point), level)
        baiduMap!!.setMapStatus(update)
    }

    override fun updateAlignment(marker: Any?, position: Any?) {
        setMarkerPosition(marker as Marker?, position as LatLng?)
    }

    /**
     * Null marker is ignored; a null position is passed to the SDK as is.
     */
    protected fun setMarkerPosition(marker: Marker?, position: LatLng?) {
        marker?.setPosition(position)
    }

    protected fun applyMarkerIcon(marker: Marker?, iconRes: Int?, bitmap: Bitmap?) {
        if (marker != null) {
            // A bitmap takes precedence over a resource id; with both null the icon is left
            // unchanged.
            if (bitmap != null) marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
            else if (iconRes != null) marker.setIcon(BitmapDescriptorFactory.fromResource(iconRes))
        }
    }

    override fun updateMarker(marker: EntityMarker?) {
        // Only entities already tagged with a native Marker are restyled; others are ignored.
        if (marker != null && marker.tag is Marker) {
            val m = marker.tag as Marker
            m.setTitle(marker.title)
            val style = createStyle(marker)
            m.setIcon(style.icon)
            m.setAnchor(style.anchorX, style.anchorY)
            // Position goes through toNativeLatLng, so it follows the same conversion rule as
            // newly added markers.
            m.setPosition(toNativeLatLng(marker.latLng))
        }
    }

    override fun addEntityMarker(marker: EntityMarker): EntityMarker? {
        // Base-class bookkeeping happens even when there is no map, in which case null is
        // returned.
        super.addEntityMarker(marker)
        var result: EntityMarker? = marker
        if (baiduMap != null) {
            val overlay = baiduMap!!.addOverlay(createMarkerOptions(marker))
            // Tagging the entity with its native overlay is what lets updateMarker,
            // setMarkerVisible and findEntityMarker find it later.
            marker.withTag(overlay)
        } else result = null
        return result
    }

    fun createMarkerOptions(marker: EntityMarker): MarkerOptions {
        val style = createStyle(marker)
        return MarkerOptions().title(marker.title).icon(style.icon)
            .anchor(style.anchorX, style.anchorY)
            .position(toNativeLatLng(marker.latLng))
            .draggable(marker.isMovable() && !marker.isLocked() && isMarkerDragEnabled())
    }

    /**
     * Searches, in order, the saved marker map, the temporary markers and the selected marker,
     * matching by native id. The tag check stops entities tagged with other types from being cast.
     */
    private fun findEntityMarker(marker: Marker): EntityMarker? {
        for (entity in MainActivity.getMarkerMap().values) {
            val tag = entity.tag
            if ((tag == null || tag is Marker) && isSameMarker(entity.tag as Marker?, marker)) return entity
        }
        for (entity in MainActivity.getTemporaryMarkers()) {
            val tag = entity.tag
            if ((tag == null || tag is Marker) && isSameMarker(entity.tag as Marker?, marker)) return entity
        }
        if (MainActivity.getSelectedMarker() != null) {
            val tag = MainActivity.getSelectedMarker()!!.tag
            if ((tag == null || tag is Marker)
                && isSameMarker(marker, MainActivity.getSelectedMarker()!!.tag as Marker?)
            ) return MainActivity.getSelectedMarker()
        }

        // With no entity match, a detached entity is built from the native marker: the airplane
        // icon when its extra info snippet is "Airplane" (set by addMarker), otherwise the generic
        // marker icon with the title-option text.
        val extraInfo = marker.extraInfo
        val empty = ""
        // Assumes the native marker always has a position; a null conversion would throw here.
        val point = toGeoPoint(marker.position)!!
        return if (extraInfo != null && "Airplane" == marker.extraInfo.getString("Snippet")) {
            EntityMarker()
                .setLatLng(point.latitude, point.longitude)
                .setIconRes(R.drawable.view_airplane)
                .setTitle(marker.title)
                .setSnippet(if (marker.extraInfo != null) marker.extraInfo.getString("Snippet") else empty)
                .withTag(marker)
        } else {
            EntityMarker()
                .setLatLng(point.latitude, point.longitude)
                .setIconRes(R.drawable.view_marker)
                .setTitle(marker.titleOptions.text)
                .setSnippet(if (marker.extraInfo != null) marker.extraInfo.getString("Snippet") else empty)
                .withTag(marker)
        }
    }

    fun syncMarkerPosition(marker: EntityMarker?, actualMarker: Marker) {
        // Reads the native position back through toGeoPoint, so the entity stores app-side
        // coordinates.
        val point = toGeoPoint(actualMarker.position)
        marker!!.setLatLng(point!!.latitude, point.longitude)
    }

    override fun setMarkerVisible(marker: EntityMarker?, visible: Boolean) {
        if (marker != null && marker.tag is Marker) {
            val m = marker.tag as Marker
            // The native overlay is removed before the base class updates its own state.
            m.remove()
        }

        super.setMarkerVisible(marker, visible)
    }

    override fun createTextMarker(
        id: String?, position: Any?,
        bitmap: Bitmap?, iconRes: Int, zIndex: Int
    ): Any? {
        return addMarkerWithBitmap(id, position as LatLng?, bitmap, iconRes, zIndex)
    }

    /**
     * Text markers are centered on their position, cannot be dragged and take their icon from the
     * bitmap only.
     */
    protected fun addMarkerWithBitmap(
        id: String?, position: LatLng?,
        bitmap: Bitmap?, iconRes: Int, z: Int
    ): Marker? {
        val m = baiduMap!!.addOverlay(
            MarkerOptions().titleOptions(TitleOptions().text(id)).draggable(false)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .position(position).zIndex(z).anchor(0.5f, 0.5f)
        ) as Marker

        return m
    }

    override fun createMarker(id: String?, position: Any?, iconRes: Int, zIndex: Int): Any? {
        return addMarker(id, position as LatLng?, iconRes, zIndex)
    }

    protected fun addCircle(
        position: LatLng?, radius: Double,
        strokeColor: Int, fillColor: Int, strokeWidth: Float, zIndex: Int
    ): Circle? {
        // Returns null while the map is not enabled, so callers must handle a missing circle.
        val circle: Circle?

        if (isEnabled()) {
            val circleOptions = CircleOptions()
                .center(position)
                .radius(radius.toInt())
                .fillColor(fillColor)
                .stroke(Stroke(strokeWidth.toInt(), strokeColor))
                .zIndex(zIndex)

            circle = baiduMap!!.addOverlay(circleOptions) as Circle
        } else circle = null

        return circle
    }

    override fun drawCircle(
        position: Any?, radius: Double, strokeColor: Int,
        fillColor: Int, width: Float, z: Int
    ): Any? {
        return addCircle(position as LatLng?, radius, strokeColor, fillColor, width, z)
    }

    protected fun addMarker(
        title: String?, position: LatLng?,
        iconRes: Int, z: Int
    ): Marker? {
        // A null position yields no marker rather than an SDK call.
        if (position == null) return null

        val options = MarkerOptions().draggable(false)
            .icon(BitmapDescriptorFactory.fromResource(iconRes))
            .position(position).zIndex(z).anchor(0.5f, 0.5f)

        if (title != null) options.titleOptions(TitleOptions().text(title))

        // Marks airplane markers in their extra info so findEntityMarker can recognize them later.
        if (iconRes == R.drawable.view_airplane) {
            if (options.getExtraInfo() == null) options.extraInfo(Bundle())
            options.getExtraInfo().putString("Snippet", "Airplane")
        }

        val m = baiduMap!!.addOverlay(options) as Marker

        return m
    }

    override fun setRotateEnabled(b: Boolean) {
        baiduMap?.run {
            uiSettings.run { isRotateGesturesEnabled = b }
        }
    }

    override fun setOverlookingEnabled(b: Boolean) {
        baiduMap?.run {
            uiSettings.run { isOverlookingGesturesEnabled = b }
        }
    }

    override fun setZoomGesturesEnabled(b: Boolean) {
        baiduMap?.run {
            uiSettings.run { isZoomGesturesEnabled = b }
        }
    }

    /**
     * Passes false to the view's zoom-control switch whatever b is.
     */
    override fun setZoomControlsEnabled(b: Boolean) {
        baiduMap?.run {
            mapView!!.showZoomControls(false)
        }
    }

    override fun setScaleControlsEnabled(b: Boolean) {
        baiduMap?.run {
            mapView!!.showScaleControl(b)
        }
    }

    override fun isEnabled(): Boolean {
        // Enabled means the map exists and already reports a status; this gate protects track,
        // getCurrentLocation, getVisibleRegion and the camera moves.
        return baiduMap != null && baiduMap!!.getMapStatus() != null
    }

    /**
     * Both zoom bounds throw before initialize because of the !!.
     */
    override fun getMaxZoomLevel(): Float
        = baiduMap!!.maxZoomLevel

    override fun getMinZoomLevel(): Float
        = baiduMap!!.minZoomLevel

    override fun getName(): Int
        = R.string.map_provider_baidu

    /**
     * Native markers are equal when their SDK ids match; a null on either side never matches.
     */
    fun isSameMarker(marker: Marker?, marker2: Marker?): Boolean {
        return marker != null && marker2 != null
                && marker.id == marker2.id
    }

    override val isAnimating: Boolean
        get() = true

    override fun isReady(): Boolean {
        return true
    }

    /**
     * True only for a tile source flagged as overlay or an offline source flagged as having offset
     * coordinates; this decides whether coordinates are converted.
     */
    protected val isTileOrOfflineProvider: Boolean
        get() {
            if (baseMap is TileMapSource) return (baseMap as TileMapSource).isOverlay
            if (baseMap is OfflineMapProvider) return (baseMap as OfflineMapProvider).isOffsetCoordinates
            return false
        }

    protected override fun toNativeLatLng(p1: GeoPoint?): LatLng? {
        if (p1 == null) return null
        // For built-in Baidu layers the point goes through GeoPoint.toMapCoordinate; for the
        // sources above it is passed through unchanged.
        if (!isTileOrOfflineProvider) {
            val pt2 = GeoPoint.toMapCoordinate(p1)
            return LatLng(pt2.latitude, pt2.longitude)
        }

        return LatLng(p1.latitude, p1.longitude)
    }

    protected fun toGeoPoint(latLng: LatLng?): GeoPoint? {
        // Inverse of toNativeLatLng under the same rule: fromLatLng2 for built-in layers, plain
        // GeoPoint.of otherwise.
        return if (latLng == null) null
        else if (!isTileOrOfflineProvider) GeoPoint.fromLatLng2(latLng.latitude, latLng.longitude)
        else GeoPoint.of(latLng.latitude, latLng.longitude)
    }

    protected override fun createHotspotMarker(point: GeoPoint?, intensity: Int): WeightedLatLng? {
        if (point == null) return null

        // Heat-map points follow the same conversion rule as toNativeLatLng, with the intensity as
        // the weight.
        if (!isTileOrOfflineProvider) {
            val pt2 = GeoPoint.toMapCoordinate(point)
            return WeightedLatLng(LatLng(pt2.latitude, pt2.longitude), intensity.toDouble())
        }

        return WeightedLatLng(
            LatLng(point.latitude, point.longitude),
            intensity.toDouble()
        )
    }

    /**
     * Builds the native point with no conversion, unlike toNativeLatLng.
     */
    protected override fun createLatLngMarker(lat: Double, lng: Double): LatLng {
        return LatLng(lat, lng)
    }

    override fun zoomToBounds(p1: GeoPoint?, p2: GeoPoint?, padding: Int) {
        if (baiduMap == null) return
        try {
            // Fits both corners without animation; an IllegalStateException from the SDK is logged
            // as a stack dump and the camera stays put.
            val update = MapStatusUpdateFactory
                .newLatLngBounds(
                    LatLngBounds.Builder()
                        .include(toNativeLatLng(p1)).include(toNativeLatLng(p2))
                        .build()
                )
            baiduMap!!.setMapStatus(update)
        } catch (e: IllegalStateException) {
            Thread.dumpStack()
        }
    }

    override fun animateCamera(
        lat: Double, lng: Double, rotation: Float,
        zoom: Float, tilt: Float, cb: (() -> Unit)?
    ) {
        // A NaN latitude or longitude means "stay here": the camera target falls back to the
        // current map center.
        if (!isEnabled()) return
        val isInvalidCamera = lat.isNaN() || lng.isNaN()
        val position: LatLng?

        if (isInvalidCamera) position = toNativeLatLng(currentLocation)
        else position = createLatLng(lat, lng) as LatLng?

        var scale = rotation
        var zlv = zoom
        var og = tilt

        // A rotation or tilt of -1 keeps the current value recorded by the status listener.
        if (scale == -1.0f) scale = rotationValue
        // Zoom rule: values below -1 are absolute targets (-15 gives 15); -1, NaN, or anything not
        // above the current zoom keeps the current zoom (10 at zoom 12 stays 12); larger values
        // (16 at 12) are used as given.
        if (zlv < -1.0f) zlv = abs(zlv)
        else if (zlv == -1.0f || !(zlv > track)) zlv = track
        if (og == -1.0f) og = tiltValue

        // For an unchanged center the whole MapStatus is rebuilt around the current target, so
        // tilt and rotation apply as well as zoom.
        if (isInvalidCamera && zlv != -1.0f) {
            val builder = MapStatus.Builder()
            builder.target(baiduMap!!.mapStatus.target)
            builder.overlook(og)
            builder.rotate(scale)
            builder.zoom(zlv)

            baiduMap!!.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(builder.build())
            )
            cb?.invoke()
        } else {
            val update = MapStatusUpdateFactory.newLatLngZoom(position, zlv)
            val current = baiduMap!!.getMapStatus()
            // Matches when the target is the same by isSameLatLng and the zoom compares exactly
            // equal.
            val sameTarget = isSameCameraPosition(position, zlv, current)
            // Short moves and disabled animations use the SDK's default animation and run the
            // callback at once; otherwise the move runs over 500 ms.
            if (sameTarget || !MainActivity.isAnimationEnabled()) {
                baiduMap!!.animateMapStatus(update)
                cb?.invoke()
            } else baiduMap!!.animateMapStatus(update, 500)
        }
    }

    private fun isSameCameraPosition(
        position: LatLng?,
        zlv: Float,
        current: MapStatus
    ): Boolean {
        return isSameLatLng(position, current.target)
                && zlv.compareTo(current.zoom) == 0
    }

    override fun showTile(a: GeoPoint?, b: GeoPoint?, padding: Int) {
        if (baiduMap == null) return

        try {
            // Nothing happens unless both corners are given.
            if (a != null && b != null) {
                if (a != b) {
                    // Distinct corners are fitted with the same padding on all four sides.
                    val update: MapStatusUpdate = MapStatusUpdateFactory
                        .newLatLngBounds(
                            LatLngBounds.Builder().include(toNativeLatLng(a))
                                .include(toNativeLatLng(b)).build(),
                            padding, padding, padding, padding
                        )
                    baiduMap!!.animateMapStatus(update)
                } else {
                    // Equal corners center on that point at street-level zoom, jumping or easing
                    // depending on the animation setting; -1 keeps rotation and tilt.
                    if (!MainActivity.isAnimationEnabled()) {
                        jumpTo(
                            b.latitude, b.longitude, -1.0f,
                            getSpeed(MapController.ScaleLevel.Street), -1.0f
                        )
                    } else {
                        easeTo(
                            b.latitude, b.longitude, -1.0f,
                            getSpeed(MapController.ScaleLevel.Street), -1.0f
                        )
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Live zoom of the map, or 12 while the map is not enabled; the camera methods compare
     * requested zooms against it.
     */
    override val track: Float
        get() {
            if (isEnabled()) {
                return baiduMap!!.mapStatus.zoom
            }

            return 12.0f
        }

    override val tiltValue: Float
        get() = tilt

    override val rotationValue: Float
        get() = scale

    override fun toLatLng(p: Any?): GeoPoint? {
        return toGeoPoint(p as LatLng?)
    }

    override fun fromScreenLocation(p: Point?): GeoPoint? {
        // Returns null when the map, its projection or the input is missing, and also when the
        // projection throws.
        return if (baiduMap == null || baiduMap!!.getProjection() == null || p == null) null
        else try {
            toGeoPoint(baiduMap!!.getProjection()!!.fromScreenLocation(p))
        } catch (e: Exception) {
            null
        }
    }

    override fun toScreenLocation2(p1: GeoPoint?): Point? {
        return if (baiduMap == null || baiduMap!!.getProjection() == null || p1 == null) null
        else try {
            baiduMap!!.getProjection()!!.toScreenLocation(toNativeLatLng(p1))
        } catch (e: Exception) {
            null
        }
    }

    override fun getCurrentLocation(): GeoPoint?
        {
            // Map center converted to app coordinates, or null while not enabled.
            return if (isEnabled()) toGeoPoint(baiduMap!!.mapStatus.target) else null
        }

    override fun getVisibleRegion(): LatLngBounds2?
        {
            // The cache is a companion field shared by every instance and is cleared by the status
            // listener.
            if (!isEnabled()) return null

            // The region is computed from the map status on the UI thread only.
            if (cachedVisibleRegion == null) {
                // Off the main thread the computation is posted to the UI thread and the current
                // cached value is returned at once, which is null if nothing has been computed
                // yet.
                if (Looper.myLooper()
                    == Looper.getMainLooper()
                ) cachedVisibleRegion = computeVisibleRegion()
                else MainActivity.getInstance()
                    .runOnUiThread(Runnable { cachedVisibleRegion = computeVisibleRegion() })
            }

            return cachedVisibleRegion
        }

    /**
     * Converts the map bounds to LatLngBounds2.
     * When the longitude span exceeds 180 degrees,
     * the corner longitudes are swapped.
     */
    private fun computeVisibleRegion(): LatLngBounds2 {
        val searchBound = baiduMap!!.mapStatus.bound
        // Example: southwest longitude -170 and northeast longitude 170 give a span of 340, so the
        // first corner takes longitude 170 and the second -170.
        return if ((searchBound.northeast.longitude
                    - searchBound.southwest.longitude > 180.0)
        ) {
            LatLngBounds2(
                toGeoPoint(
                    LatLng(
                        searchBound.southwest.latitude,
                        searchBound.northeast.longitude
                    )
                )!!,
                toGeoPoint(
                    LatLng(
                        searchBound.northeast.latitude,
                        searchBound.southwest.longitude
                    )
                )!!
            )
        } else LatLngBounds2(
            toGeoPoint(searchBound.southwest)!!,
            toGeoPoint(searchBound.northeast)!!
        )
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        baiduMap ?: return
        // Enabling without fine-location permission returns early; a check result of 0 means
        // granted. Disabling needs no permission.
        if (enabled && activity.applicationContext
                .checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
            != 0
        ) return

        if (enabled) isReady()
        else isAnimating

        baiduMap!!.setMyLocationEnabled(enabled)

        // Tracking in the base class follows the map's my-location layer on and off.
        if (enabled) startTracking()
        else stopTracking()
    }

    override fun setCallbacks(callback: (GeoPoint?) -> Unit, poiCallback: (PoiItem) -> Unit) {
        baiduMap!!.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            // Any map touch is reported through onMapTouched before the point is converted and
            // passed on.
            override fun onMapClick(p0: LatLng) {
                onMapTouched()
                callback(toGeoPoint(p0))
            }

            override fun onMapPoiClick(p0: MapPoi) {
                onMapTouched()
                // POI taps become PoiItems with the SDK's uid, name and converted position; a null
                // conversion would throw.
                poiCallback(
                    PoiItem(
                        p0.uid, p0.name,
                        toGeoPoint(p0.position)!!
                    )
                )
            }
        })
    }

    override fun supportsRotation(): Boolean {
        return true
    }

    override fun supportsIndoor(): Boolean {
        return false
    }

    override fun latOf(p: Any?): Double {
        // Both accessors throw on a null point because of the !!.
        return getLatitude(p as LatLng?)
    }

    override fun lngOf(p: Any?): Double {
        return getLongitude(p as LatLng?)
    }

    protected fun getLatitude(latLng: LatLng?): Double {
        return latLng!!.latitude
    }

    protected fun getLongitude(latLng: LatLng?): Double {
        return latLng!!.longitude
    }

    override fun isLargeModel(model: ModelData): Boolean {
        // More than 10000 items counts as large; exactly 10000 does not.
        return model.items.size > 10000
    }

    override fun getAddress(context: Context): String? {
        return if (baseMap is TileMapSource) {
            val tileSource = baseMap as TileMapSource
            tileSource.getCopyright()
        } else {
            if (baiduMap != null) {
                (baiduMap!!.mapApprovalNumber
                        + (if (DateFormatter.isNearBaseDate()) ("\n" + context.getResources()
                    .getString(R.string.baidu_map_company)) else ""))
            } else {
                null
            }
        }
    }

    override fun getLabel(context: Context): String {
        return context.getResources().getString(R.string.baidu_map_license_url)
    }

    override fun setIndoorEnabled(enabled: Boolean) {
        baiduMap?.run {
            setIndoorEnable(enabled)
        }
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        baiduMap?.run { setBuildingsEnabled(enabled) }
    }

    override fun onDetach() {
        // Removes the tile layer added by setAttribution, if any.
        if (tileOverlay2 != null) tileOverlay2!!.removeTileOverlay()
    }

    override fun updateMarkerBitmap(marker: Any?, resId: Int?, bitmap: Bitmap?) {
        applyMarkerIcon(marker as Marker?, resId, bitmap)
    }

    override fun setMarkerRotation(marker: Any?, rotation: Float, flat: Boolean) {
        // Resolves to the protected Marker overload below, not to itself, because of the cast.
        setMarkerRotation(marker as Marker?, rotation, flat)
    }

    protected override fun stopTileJob() {
        // Releases the KML overlay and drops the reference, so repeated calls do nothing.
        if (kmlOverlay != null) {
            kmlOverlay!!.release()
            kmlOverlay = null
        }
    }

    protected override fun readTileStream(
        fis: ByteArrayInputStream?,
        name: String
    ): Boolean {
        var success = false

        try {
            // The loader draws directly onto the map and is stored for stopTileJob; success is
            // true only when loading raises no XML or I/O error.
            kmlOverlay = KmlLoader(baiduMap, fis, PlanItApp.resourceProvider)
            kmlOverlay!!.load()
            success = true
        } catch (e: XmlPullParserException) {
            Logger.error(
                BaiduMapProvider::class.java.name,
                Log.getStackTraceString(e)
            )
        } catch (e: IOException) {
            Logger.error(
                BaiduMapProvider::class.java.name,
                Log.getStackTraceString(e)
            )
        }

        return success
    }

    protected override fun openOfflineMap(dbFile: File?, ssl: Boolean): MbTilesSource? {
        return null
    }

    override fun setLayer(layer: BaseMapLayer?) {
        super.setLayer(layer)
        // Built-in layers switch the map type; tile sources reset the map to normal and then add
        // tiles on top.
        if (baseMap is DefaultMapProvider) {
            if (baiduMap != null) baiduMap!!.setMapType((baseMap as DefaultMapProvider).mapTypeId)
        } else if (baseMap is TileMapSource) {
            if (baiduMap != null) baiduMap!!.setMapType(BaiduMap.MAP_TYPE_NORMAL)
            val tileSource = baseMap as TileMapSource
            // Builds the tile URL from the source's template and hands it, with the zoom limits,
            // to onRecalc in the base class.
            val url = TileMapSource.buildTileUrl(tileSource.name2, tileSource.urlTemplate)
            onRecalc(tileSource.name, url, tileSource.maxZoom, tileSource.minZoom)
            // A source with attribution also starts the attribution download with a URL built from
            // the same template.
            if (tileSource.attribution != null) {
                onTileDownloadStart(
                    TileMapSource.buildTileUrl(tileSource.attribution, tileSource.urlTemplate)
                )
            }
        }
    }

    protected override fun setAttribution(url: String) {
        // Tile levels follow the map's own zoom limits, truncated to integers.
        val tileProvider = object : UrlTileProvider() {
            override fun getMaxDisLevel(): Int {
                return this@BaiduMapProvider.maxZoomLevel.toInt()
            }

            override fun getMinDisLevel(): Int {
                return this@BaiduMapProvider.minZoomLevel.toInt()
            }

            override fun getTileUrl(): String {
                val layerName: String? = LayerSettings.getLayerName()
                // Each request substitutes the current layer name for {layer}; a null layer name
                // throws here.
                val tileUrl = url.replace("{layer}", layerName!!)

                // Encoded layer names make the URL pass through UrlCrypto.decode, with the flag
                // set when the tile server index is 1.
                return if (UrlCrypto.isEncoded(LayerSettings.getLayerName())) {
                    UrlCrypto.decode(
                        tileUrl,
                        MainActivity.getTileServerIndex() == 1
                    )
                } else tileUrl
            }
        }
        tileOverlay2 = baiduMap!!.addTileLayer(TileOverlayOptions().tileProvider(tileProvider))
        // Keeps the added tiles beneath the map's POI labels.
        baiduMap!!.setOverlayUnderPoi(true)
    }

    override fun animateToZoom(a: GeoPoint?, zoom: Float) {
        if (baiduMap == null) return
        val update = MapStatusUpdateFactory
            .newLatLngZoom(toNativeLatLng(a), zoom)
        baiduMap!!.animateMapStatus(update)
    }

    /**
     * Same zoom rule and NaN fallback as animateCamera, but the move is applied at once and only
     * center and zoom change.
     */
    override fun jumpTo(lat: Double, lng: Double, rotation: Float, zoom: Float, tilt: Float) {
        val isInvalidCamera = lat.isNaN() || lng.isNaN()
        val position: LatLng?
        var zlv = zoom

        if (isInvalidCamera) position = toNativeLatLng(currentLocation)
        else position = createLatLng(lat, lng) as LatLng?

        if (zlv < -1.0f) zlv = abs(zlv)
        else if (zlv == -1.0f || !(zlv > track)) zlv = track

        val update = MapStatusUpdateFactory.newLatLngZoom(position, zlv)
        baiduMap!!.setMapStatus(update)
    }

    protected override fun createRingOverlay(
        posList: List<WeightedLatLng>?,
        gradientColors: IntArray?, startPoints: FloatArray?,
        radius: Int, opacity: Double
    ): HeatMap {
        val builder =
            HeatMap.Builder()
        val heatMapGradient = Gradient(gradientColors, startPoints)
        builder.weightedData(posList).gradient(heatMapGradient)
            .radius(radius).opacity(opacity + 0.2f)
        val heatMapTileProvider = builder.build()
        baiduMap!!.addHeatMap(heatMapTileProvider)
        // The HeatMap is returned so that releaseMarker can later remove it with removeHeatMap.
        return heatMapTileProvider
    }

    /** A line given in WGS-84 (the flight path, the transit lines), drawn as the Baidu map's own polyline. */
    override fun addPolyline(list: List<com.google.android.gms.maps.model.LatLng>, color: Int, lineWidth: Float, dashPattern: IntArray?, zIndex: Int): Polyline? =
        createStyledPolyline(list.mapTo(ArrayList()) { toNativeLatLng(GeoPoint(it.latitude, it.longitude))!! }, color, lineWidth, dashPattern, zIndex)

    protected override fun createStyledPolyline(
        posList: MutableList<LatLng>,
        strokeColor: Int, strokeWidth: Float,
        intervals: IntArray?, zIndex: Int
    ): Polyline? {
        val ret: Polyline?

        val N = posList.size
        // Pads the caller's list in place to at least three points: two points repeat the last
        // one, and a single point is tripled. An empty list yields null.
        if (N == 2) posList.add(posList[posList.size - 1])
        else if (posList.size == 1) {
            posList.add(posList[0])
            posList.add(posList[0])
        } else if (posList.size == 0) return null

        val ops = PolylineOptions().points(posList).width(strokeWidth.toInt())
            .color(strokeColor).zIndex(zIndex).dottedLine(intervals != null)

        ret = baiduMap!!.addOverlay(ops) as Polyline

        return ret
    }

    protected override fun createLoopOverlay(
        posList: MutableList<LatLng>,
        strokeColor: Int, fillColor: Int,
        strokeWidth: Float, zIndex: Int
    ): Polygon? {
        // Same in-place padding as createStyledPolyline, so a polygon always gets at least three
        // points.
        if (posList.size == 2) posList.add(posList[posList.size - 1])
        else if (posList.size == 1) {
            posList.add(posList[0])
            posList.add(posList[0])
        } else if (posList.size == 0) return null

        val ops = PolygonOptions().points(posList).stroke(
            Stroke(strokeWidth.toInt(), strokeColor)
        ).fillColor(fillColor).zIndex(zIndex)

        val ret = baiduMap!!.addOverlay(ops) as Polygon

        return ret
    }

    protected fun setMarkerRotation(marker: Marker?, rotate: Float, flat: Boolean) {
        if (marker != null) {
            // Passes the negated angle to the SDK: a rotation of 30 is set as -30.
            marker.setRotate(-rotate)
            marker.setFlat(flat)
        }
    }

    protected fun updatePolyline(polyline: Polyline?, points: MutableList<LatLng?>, width: Float) {
        if (polyline != null) {
            // Nullable entries are cast away; the list must not contain nulls when it reaches the
            // SDK.
            polyline.setPoints(points as MutableList<LatLng>)
            polyline.setWidth(width.toInt())
        }
    }

    /**
     * Entry point for untyped callers, exposed to the JVM as updateBaiduPolyline and delegating to
     * the typed overload.
     */
    @JvmName("updateBaiduPolyline") fun updatePolyline(polyline: Any?, points: MutableList<LatLng?>, width: Float) {
        updatePolyline(polyline as Polyline?, points, width)
    }

    override fun hasOverlays(): Boolean {
        return true
    }

    protected override fun releaseMarker(marker: Any?) {
        // Plain overlays and heat maps are removed through their separate SDK calls.
        if (marker is Overlay) {
            marker.remove()
        }
        if (marker is HeatMap) {
            marker.removeHeatMap()
        }
    }

    override fun releaseObject(obj: Any?) {
        removeMarker(obj as Marker?)
    }

    protected fun removeMarker(marker: Marker?) {
        marker?.remove()
    }

    companion object {
        /**
         * Shared by all instances: getVisibleRegion fills it and the status listener clears it on
         * every move.
         */
        private var cachedVisibleRegion: LatLngBounds2? = null

        fun createStyle(marker: EntityMarker): MarkerStyle {
            val style = MarkerStyle()

            // A positive resource id uses that drawable with MarkerHelper's anchors; a custom icon
            // uses a generated bitmap anchored at (0.5, 0.75).
            if (marker.getIconRes() > 0) {
                style.icon = BitmapDescriptorFactory
                    .fromResource(marker.getIconRes())
                style.anchorX = MarkerHelper.getAnchorX(marker.getIconRes())
                style.anchorY = MarkerHelper.getAnchorY(marker.getIconRes())
            } else if (marker.hasCustomIcon()) {
                style.icon = BitmapDescriptorFactory.fromBitmap(
                    MarkerHelper.createMarkerBitmap(
                        MainActivity.getInstance(),
                        marker, MainActivity.getInstance().hasDuplicateMarker(marker)
                    )
                )
                style.anchorX = 0.5f
                style.anchorY = 0.75f
            } else {
                // Otherwise a generated bitmap is anchored vertically at its center, with a
                // horizontal anchor of half its height divided by its width: a bitmap 40 wide and
                // 60 tall gives 60 / 2 / 40 = 0.75.
                val bitmap = MarkerHelper.createMarkerBitmap(
                    MainActivity.getInstance(),
                    marker, MainActivity.getInstance().hasDuplicateMarker(marker)
                )
                style.icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                style.anchorX =
                    bitmap.height.toFloat() / 2f / bitmap.width
                style.anchorY = 0.5f
            }

            return style
        }
    }
}
