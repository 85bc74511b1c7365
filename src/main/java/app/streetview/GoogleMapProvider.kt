/*
 * Connects the Google Maps Android SDK to the app's map abstraction, hosting a map fragment and
 * storing the GoogleMap that getMapAsync delivers. Most calls check that stored map and do nothing
 * or return a default until it arrives. setInfoWindow switches the base map to one of three
 * sources: an SDK map type, a URL tile layer cached in an mbtiles file, or an offline tile file.
 * Points pass between app GeoPoints and SDK LatLngs through toLatLng and toCoordinate, which
 * convert or not depending on the current base map. Camera listeners save camera values on the
 * provider and clear a visible-region cache that the companion object holds.
 */
package app.streetview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.UrlTileProvider
import com.google.maps.android.data.kml.KmlLayer
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.google.maps.android.heatmaps.WeightedLatLng
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.DrawableRes
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.MapUtils
import com.dorvodor.photographertools.common.MarkerHelper
import com.dorvodor.photographertools.common.PlanItApp
import com.dorvodor.photographertools.common.RawResourceIds
import com.dorvodor.photographertools.common.StringRes

import ephemeris.geo.GeoPoint
import ephemeris.geo.LatLngBounds2
import ephemeris.geo.PoiItem

import app.ephemeris.AppPreferences
import app.ephemeris.LayerSettings

import app.location.BaseMapLayer
import app.location.BaseMapOverlay
import app.location.CoordinateSystem
import app.location.DefaultMapProvider
import app.location.LightPollution
import app.location.MapController
import app.location.MapType
import app.location.MbTilesSource
import app.location.OfflineMapProvider
import app.location.TileMapProvider
import app.time.FileUtils
import app.time.Logger

import cache.DiskCache

import crypto.UrlCrypto

import text.StringFormatter

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import org.xmlpull.v1.XmlPullParserException

/**
 * Google Maps implementation of [BaseMapOverlay] that also serves as the map's [LocationSource].
 */
class GoogleMapProvider(activity: Activity) : BaseMapOverlay(activity),
    LocationSource {
    /**
     * Stays null until handleMapReady stores the map from getMapAsync, and onDestroy sets it back
     * to null; isEnabled reports exactly whether it is set.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Found in onMapReady; lifecycle and low-memory calls are forwarded to it only while it is
     * set.
     */
    private var mapFragment: MapFragment? = null
    /**
     * The base tile overlay, set by addMbtilesOverlay or createFileTileLayer and removed by
     * clearOverlays; isTileOverlayShown also requires it.
     */
    private var tileOverlay3: TileOverlay? = null
    /**
     * Label tiles from addLabelOverlay, drawn at z-index 1 so they sit above the base tiles at -1.
     */
    private var labelOverlay: TileOverlay? = null
    /**
     * The overlay added by setUrlOverlay at z-index 10; releaseTileCaches removes it.
     */
    private var providerOverlay: TileOverlay? = null

    /**
     * The last layer loaded by loadKmlLayer; clearKmlLayer takes it off the map and sets this to
     * null.
     */
    private var kmlLayer: KmlLayer? = null

    /**
     * Listener the SDK hands to activate; onLocationChanged pushes each converted fix to it so the
     * SDK's location dot follows the app's locations.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null

    /**
     * Tile cache of the current URL base layer; clearOverlays closes it and sets it to null.
     */
    private var cacheTileProvider: MbTilesCachingProvider? = null

    /**
     * Disk cache opened by setUrlOverlay, flushed and closed by releaseTileCaches.
     */
    private var tileCache: DiskCache? = null

    /**
     * Overlay added by pauseUpdates and removed by onRefresh.
     */
    private var heatmapOverlay: TileOverlay? = null

    /**
     * Builds the list of base maps at construction, before any map exists; it reads
     * MainActivity.getInstance(), so that activity must already be set.
     */
    init {
        initMapTypes()
    }

    /**
 * Copies the position of a dragged Google [Marker] back to its entity marker.
 */
fun syncMarkerPosition(marker: com.planitphoto.photo.entity.Marker?, actualMarker: Marker) {
        // toCoordinate undoes the same conversion toLatLng applied, so the entity gets app
        // coordinates back; a null entity throws here.
        val cp = toCoordinate(actualMarker.position)
        marker!!.setLocation(cp!!.latitude, cp.longitude)
    }

/**
 * Includes all four corners because with tilt or bearing the visible area is a general
 * quadrilateral, and the far corners can lie outside the near ones; it needs the map set and reads
 * the projection.
 */
private fun computeVisibleRegion(): LatLngBounds2 {
        val region = googleMap!!.projection.visibleRegion
        val builder = LatLngBounds2.Builder()
        builder.include(toCoordinate(region.farLeft)!!)
        builder.include(toCoordinate(region.nearLeft)!!)
        builder.include(toCoordinate(region.farRight)!!)
        builder.include(toCoordinate(region.nearRight)!!)
        return builder.build()
    }

/**
 * Looks for the entity that owns this SDK marker, matching by SDK id through isSameMarker, first
 * in the marker map, then in the marker list, then in the selected marker. When none matches, it
 * builds a new entity from the SDK marker's position, title and snippet and links it to that
 * marker; the new entity is not added to any list.
 */
private fun toEntityMarker(marker: Marker): com.planitphoto.photo.entity.Marker? {
        for (entity in MainActivity.getMarkerMap().values) {
            if (isSameMarker(entity.getMapObject() as Marker?, marker)) {
                return entity
            }
        }
        for (entity in MainActivity.getMarkerList()) {
            if (isSameMarker(entity.getMapObject() as Marker?, marker)) {
                return entity
            }
        }
        if (MainActivity.getSelectedMarker() != null) {
            val selected = MainActivity.getSelectedMarker()!!
            if (isSameMarker(marker, selected.getMapObject() as Marker?)) {
                return MainActivity.getSelectedMarker()
            }
        }
        // The snippet "Airplane" is the tag createMarker puts on markers drawn with the airplane
        // drawable, so an entity rebuilt here keeps the airplane icon.
        val position = toCoordinate(marker.position)!!
        return if ("Airplane" == marker.snippet)
            com.planitphoto.photo.entity.Marker().setLocation(position.latitude, position.longitude)
                .setIconResource(DrawableRes.view_airplane).setTitle(marker.title).setSnippet(marker.snippet).setMapObject(marker)
        else
            com.planitphoto.photo.entity.Marker().setLocation(position.latitude, position.longitude)
                .setIconResource(DrawableRes.view_marker).setTitle(marker.title).setSnippet(marker.snippet).setMapObject(marker)
    }

/**
 * Takes the icon and anchor from createMarkerStyle. The marker is draggable only when the entity
 * is editable, not locked and marker drag is enabled; drags are then reported by the listener set
 * in handleMapReady.
 */
private fun buildMarkerOptions(marker: com.planitphoto.photo.entity.Marker): MarkerOptions {
        val style = createMarkerStyle(marker)
        val options = MarkerOptions().title(marker.getTitle()).icon(style.icon).anchor(style.anchorU, style.anchorV)
        return options.position(toLatLng(marker.getLocation())!!)
            .draggable(marker.isEditable() && !marker.isLocked() && isMarkerDragEnabled())
    }

/**
 * A null point gives null. When needsCoordinateConversion() is false the point goes through
 * GeoPoint.toMapCoordinate; otherwise its latitude and longitude are copied unchanged.
 * toCoordinate applies GeoPoint.fromMapCoordinate under the same test, so the two must change
 * together.
 */
override fun toLatLng(point: GeoPoint?): LatLng? =
        point?.let { if (!needsCoordinateConversion()) GeoPoint.toMapCoordinate(it).let { c -> LatLng(c.latitude, c.longitude) } else LatLng(it.latitude, it.longitude) }

/**
 * Same coordinate rule as toLatLng; the integer intensity becomes the point's double weight, for
 * example 3 becomes 3.0.
 */
override fun toWeightedLatLng(point: GeoPoint?, intensity: Int): WeightedLatLng? =
        point?.let { if (!needsCoordinateConversion()) GeoPoint.toMapCoordinate(it).let { c -> WeightedLatLng(LatLng(c.latitude, c.longitude), intensity.toDouble()) } else WeightedLatLng(LatLng(it.latitude, it.longitude), intensity.toDouble()) }

/**
 * Open hook so a subclass can read coordinates differently; a null argument throws.
 */
protected open fun getLatitude(lng: LatLng?): Double = lng!!.latitude

protected open fun getLongitude(lng: LatLng?): Double = lng!!.longitude

/**
 * Callers pass the untyped objects this provider created; anything that is not a LatLng fails the
 * cast.
 */
override fun latitudeOf(obj: Any?): Double = getLatitude(obj as LatLng?)

override fun longitudeOf(obj: Any?): Double = getLongitude(obj as LatLng?)

override fun createLatLng(lat: Double, lng: Double): LatLng = LatLng(lat, lng)

/**
 * Empties the container, then reuses the fragment already registered under
 * MapFragment2.mapLayoutIdAlt if it has a view, or else adds a new MapFragment2 and inflates its
 * map into the container. The map then arrives asynchronously; onClick and onPoiClick become the
 * drag-start and drag-end callbacks in handleMapReady.
 */
override fun onMapReady(
        activity: Activity,
        bundle: Bundle?,
        onMapReady: (() -> Unit)?,
        onClick: ((com.planitphoto.photo.entity.Marker) -> Unit)?,
        onPoiClick: ((com.planitphoto.photo.entity.Marker) -> Unit)?
    ) {
        val layoutId = IdRes.map
        val view = activity.findViewById<ViewGroup>(layoutId)
        view.removeAllViews()
        if (view.childCount == 0) {
            val fm = activity.fragmentManager
            // Looking the fragment up first means a fragment that survived earlier calls keeps its
            // map instead of a second one being created.
            val existingFragment = fm.findFragmentById(MapFragment2.mapLayoutIdAlt) as MapFragment?
            if (existingFragment != null && existingFragment.view != null) {
                view.addView(existingFragment.view)
            } else {
                val newFragment = MapFragment2()
                fm.beginTransaction().add(layoutId, newFragment).commit()
                val inflater = LayoutInflater.from(activity)
                newFragment.inflateMap(inflater, view)
            }
        }

        val fragment = activity.fragmentManager.findFragmentById(MapFragment2.mapLayoutIdAlt) as MapFragment?
        mapFragment = fragment
        // Until this callback runs, googleMap is null, so most calls made earlier do nothing or
        // return defaults.
        fragment?.getMapAsync { map -> handleMapReady(this, onMapReady, onClick, onPoiClick, map) }
    }

/**
 * Chooses how to draw the selected base map. Each branch first calls clearOverlays so the previous
 * base tiles, labels and tile cache are released before new ones are added. SDK map types use the
 * built-in imagery, tile providers draw over an empty map, and offline files draw over a normal
 * map with the no-label style.
 */
override fun setInfoWindow(bm: BaseMapLayer?) {
        super.setInfoWindow(bm)
        // The base class call still happens when the map is not ready or no base map is chosen;
        // only the map changes are skipped.
        if (!isEnabled() || getBaseMap() == null) return

        if (getBaseMap() is DefaultMapProvider) {
            clearOverlays()

            googleMap!!.setMapType((getBaseMap() as DefaultMapProvider).getMapTypeId())

            // A null style removes any style an offline base map set earlier.
            googleMap!!.setMapStyle(null)

            resetTileCaches()
        }
        else if (getBaseMap() is TileMapProvider) {
            clearOverlays()

            // MAP_TYPE_NONE stops the SDK from drawing its own imagery beneath the tile overlay.
            googleMap!!.setMapType(GoogleMap.MAP_TYPE_NONE)

            googleMap!!.setMapStyle(null)

            val sourceLayer = getBaseMap() as TileMapProvider

            // The label layer is only added when the layer has an attribution value, and it is
            // built with the same URL template.
            val tileUrl = TileMapProvider.buildTileUrl(sourceLayer.getName2(), sourceLayer.getUrlTemplate())

            addMbtilesOverlay(sourceLayer.name, tileUrl, sourceLayer.getMinZoom(), sourceLayer.getMaxZoom())

            if (sourceLayer.getAttribution() != null) {
                val labelUrl = TileMapProvider.buildTileUrl(sourceLayer.getAttribution(), sourceLayer.getUrlTemplate())

                addLabelOverlay(labelUrl)
            }

            resetTileCaches()
        }
        else if (getBaseMap() is OfflineMapProvider) {
            clearOverlays()

            googleMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            // Offline tiles sit on a normal map drawn with the style in
            // RawResourceIds.style_no_label, and zoom limits from an earlier base map are cleared.
            googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), RawResourceIds.style_no_label))
            googleMap!!.resetMinMaxZoomPreference()

            val offlineMapProvider = getBaseMap() as OfflineMapProvider

            var filePath = offlineMapProvider.getFilePath()
            // With no path on the provider, the file MainActivity remembers is used if it still
            // exists, and it is stored back on the provider so later calls find it directly.
            if (filePath == null && MainActivity.getOfflineMapFile() != null && File(MainActivity.getOfflineMapFile()!!).exists()) {
                filePath = MainActivity.getOfflineMapFile()

                offlineMapProvider.setFilePath(filePath!!)
            }

            if (filePath != null) {
                // The tile file is opened before setOfflineMap is told about it.
                openTileFile(filePath)

                setOfflineMap(filePath)
            }
        }
    }

/**
 * Replaces the base tile overlay with one that fetches through UserAgentTileProvider and caches
 * tiles in an mbtiles file. The file sits in an "mbtiles" folder under the storage directory and
 * is named from the layer name plus the text_cached string. The overlay has z-index -1 so every
 * other overlay draws above it.
 */
override fun addMbtilesOverlay(name: String?, url: String?, minZoom: Int, maxZoom: Int) {
        clearOverlays()

        val userAgentTileProvider = UserAgentTileProvider(url)

        val filePath = FileUtils.getStorageDirectory(getActivity()).absolutePath + File.separator + "PFT/mbtiles" + File.separator +
                name + PlanItApp.getInstance().getString(StringRes.text_cached) + ".mbtiles"
        val mbtilesFile = File(filePath)
        val parentFile = mbtilesFile.getParentFile()
        // Creates the folder chain on first use so the cache provider can create its file.
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        // For the custom provider name, the cache file is deleted, so that layer starts each time
        // with an empty cache.
        if (name == StringFormatter.format(PlanItApp.getInstance().getString(StringRes.map_type_unknown), PlanItApp.getInstance().getString(StringRes.map_provider_custom))) {
            mbtilesFile.delete()
        }

        if (cacheTileProvider != null) {
            cacheTileProvider!!.close()
        }
        cacheTileProvider = MbTilesCachingProvider(userAgentTileProvider, filePath)
        tileOverlay3 = googleMap!!.addTileOverlay(TileOverlayOptions().tileProvider(ScaledTileProvider(cacheTileProvider!!, maxZoom, minZoom)).zIndex(-1f))
    }

/**
 * Label tiles are fetched without a disk cache; before the map is ready this does nothing.
 */
override fun addLabelOverlay(url: String) {
        if (googleMap != null) {
            val userAgentTileProvider = UserAgentTileProvider(url)
            labelOverlay = googleMap!!.addTileOverlay(TileOverlayOptions().tileProvider(userAgentTileProvider).zIndex(1f))
        }
    }

override fun setTrafficEnabled(enabled: Boolean) {
        // Does nothing before the map is ready, as do the other settings methods that read
        // googleMap with an elvis return.
        val map = googleMap ?: return
        map.uiSettings?.setZoomGesturesEnabled(enabled)
    }

override fun setIndoorEnabled(enabled: Boolean) {
        val map = googleMap ?: return
        map.setIndoorEnabled(enabled)
        googleMap?.uiSettings?.setIndoorLevelPickerEnabled(enabled)
    }

override fun setBuildingsEnabled(enabled: Boolean) {
        val map = googleMap ?: return
        map.uiSettings?.setTiltGesturesEnabled(enabled)
    }

/**
 * clear() removes every marker, shape and overlay the SDK holds; setting the map to null makes
 * isEnabled false, so later calls do nothing or return defaults.
 */
override fun onDestroy() {
        if (googleMap != null) {
            googleMap!!.clear()

            googleMap = null
            mapFragment = null
        }
    }

override fun getMinZoomLevel(): Float {
        // Falls back to 1 when there is no map; getMaxZoomLevel falls back to 20.
        return googleMap?.minZoomLevel ?: 1f
    }

override fun isIndoorEnabled(): Boolean {
        return true
    }

override fun isTrafficEnabled(): Boolean {
        return true
    }

override fun getMaxZoomLevel(): Float {
        return googleMap?.maxZoomLevel ?: 20f
    }

override fun setCompassEnabled(enabled: Boolean) {
        val map = googleMap ?: return
        map.setBuildingsEnabled(enabled)
    }

override fun getName(): Int {
        return StringRes.map_provider_google
    }

/**
 * The cache lives in the companion, so all instances share it, and camera listeners clear it. Off
 * the UI thread the computation is posted and the current cached value is returned at once, which
 * is null until the posted work has run.
 */
override fun getVisibleRegion(): LatLngBounds2? {
        if (googleMap == null) return null
        if (cachedVisibleRegion == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                cachedVisibleRegion = computeVisibleRegion()
            } else {
                // The projection may only be read on the UI thread
                MainActivity.getInstance().runOnUiThread { updateVisibleRegionCache(this) }
            }
        }
        return cachedVisibleRegion
    }

/**
 * Makes this object the SDK's location source; the SDK then calls activate with its listener.
 * Returns false when the map is not ready.
 */
override fun enableMyLocation(): Boolean {
        if (googleMap != null) {
            googleMap!!.setLocationSource(this)
            return true
        }
        return false
    }

override fun disableMyLocation(): Boolean {
        if (googleMap != null) {
            googleMap!!.setLocationSource(null)
            return true
        }
        return false
    }

override fun setZoomControlsEnabled(enabled: Boolean) {
        if (mapFragment != null) {
            val mapView = mapFragment!!.view

            if (mapView != null) {
                val zoomControls = mapView.findViewById<View>(1)

                if (zoomControls != null &&
                    zoomControls.getLayoutParams() is RelativeLayout.LayoutParams) {
                    zoomControls.visibility = View.INVISIBLE
                }
            }
        }
    }

override fun setScaleControlsEnabled(enabled: Boolean) {
    }

/**
 * onRefresh first removes any earlier overlay of this kind, so at most one exists. The new one is
 * half transparent at z-index 100, above the other overlays this class adds. The map must be set.
 */
override fun pauseUpdates() {
        onRefresh()

        val overlayOptions = TileOverlayOptions()
        overlayOptions.tileProvider(DrawnTileProvider()).transparency(0.5f).zIndex(100f)
        heatmapOverlay = googleMap!!.addTileOverlay(overlayOptions)
    }

override fun releaseTileCaches() {
        if (providerOverlay != null) {
            providerOverlay!!.remove()
        }
        // The isClosed check keeps a second call from closing twice; flush runs before close so
        // pending entries are written, and an IOException is only logged.
        if (tileCache != null && !tileCache!!.isClosed()) {
            try {
                tileCache!!.flush()
                tileCache!!.close()
            } catch (ex: IOException) {
                Logger.error(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
            }
        }
    }

override fun onRefresh() {
        if (heatmapOverlay != null) {
            heatmapOverlay!!.remove()
            heatmapOverlay = null
        }
    }

override fun isVisible(): Boolean {
        return true
    }

override fun isTileOverlayShown(): Boolean {
        return tileOverlay3 != null && super.isTileOverlayShown()
    }

/**
 * Edges are geodesic, so long sides follow great circles. Returns null before the map is ready.
 */
override fun addPolygon(list: List<LatLng>, color: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): Polygon? {
        if (isEnabled()) {
            return googleMap!!.addPolygon(PolygonOptions()
                .addAll(list)
                .strokeWidth(strokeWidth)
                .strokeColor(color)
                .fillColor(fillColor)
                .zIndex(zIndex.toFloat())
                .geodesic(true))
        }
        return null
    }

override fun updatePolyline(overlay: Any?, points: List<LatLng>, pathColor: Float) {
        val line = overlay as Polyline?
        applyPolylineStyle(line, points, pathColor)
    }

/**
 * Changes an existing line in place, so no new SDK object is created; a null line is ignored.
 */
protected open fun applyPolylineStyle(polyline: Polyline?, points: List<LatLng>, width: Float) {
        if (polyline != null) {
            polyline.setPoints(points)
            polyline.setWidth(width)
        }
    }

override fun getBearing(): Float {
        return getSavedCameraAngle()
    }

/**
 * The target is compared with nearby(); zoom, tilt and bearing are compared by their bit patterns,
 * so NaN equals NaN but 0.0f and -0.0f count as different.
 */
private fun isSameCameraPosition(oldPos: CameraPosition, newPos: CameraPosition): Boolean {
        return oldPos === newPos ||
                (nearby(oldPos.target, newPos.target) &&
                        java.lang.Float.floatToIntBits(oldPos.zoom) == java.lang.Float.floatToIntBits(newPos.zoom) &&
                        java.lang.Float.floatToIntBits(oldPos.tilt) == java.lang.Float.floatToIntBits(newPos.tilt) &&
                        java.lang.Float.floatToIntBits(oldPos.bearing) == java.lang.Float.floatToIntBits(newPos.bearing))
    }

/**
 * Returns null before the map is ready; otherwise adds a geodesic polyline, patterned when
 * dashPattern is given.
 */
override fun addPolyline(list: List<LatLng>, color: Int, lineWidth: Float, dashPattern: IntArray?, zIndex: Int): Polyline? {
        if (isEnabled()) {
            val polylineOptions = PolylineOptions()
                .addAll(list)
                .width(lineWidth)
                .color(color)
                .zIndex(zIndex.toFloat())
                .geodesic(true)

            // Pairs of (dash length, gap length); a dash length of 1 is drawn as a dot
            if (dashPattern != null && dashPattern.size % 2 == 0) {
                val patterns = ArrayList<PatternItem>()
                // For [1, 5, 10, 5] the loop adds Dot, Gap(5), Dash(10), Gap(5).
                var i = 0
                while (i < dashPattern.size) {
                    if (dashPattern[i] == 1) {
                        patterns.add(Dot())
                    } else {
                        patterns.add(Dash(dashPattern[i].toFloat()))
                    }
                    patterns.add(Gap(dashPattern[i + 1].toFloat()))
                    i += 2
                }
                polylineOptions.pattern(patterns)
            }

            return googleMap!!.addPolyline(polylineOptions)
        }
        return null
    }

/**
 * Gradient pairs each color with the start point at the same index, so both arrays need the same
 * length. The overlay has z-index 600, above the other overlays this class adds, and the map must
 * be set.
 */
override fun addHeatmap(latLngs: List<WeightedLatLng>, colors: IntArray, startPoints: FloatArray, minZoom: Int, radius: Double): TileOverlay? {
        val builder = HeatmapTileProvider.Builder()
        val gradient = Gradient(colors, startPoints)
        builder.weightedData(latLngs).gradient(gradient).radius(minZoom).opacity(radius)

        val provider = builder.build()

        val overlayOptions = TileOverlayOptions()
        overlayOptions.tileProvider(provider).zIndex(600f)

        return googleMap!!.addTileOverlay(overlayOptions)
    }

override fun addCircle(latLng: Any?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): Any? {
        return createCircle(latLng as LatLng?, radius, color, fillColor, strokeWidth, zIndex)
    }

/**
 * Returns null when the map is not ready or there is no center; the radius is in meters, as
 * CircleOptions uses.
 */
protected open fun createCircle(latLng: LatLng?, radius: Double, color: Int, fillColor: Int, strokeWidth: Float, zIndex: Int): Circle? {
        if (isEnabled() && latLng != null) {
            val circleOptions = CircleOptions()
                .center(latLng)
                .radius(radius)
                .fillColor(fillColor)
                .strokeColor(color)
                .strokeWidth(strokeWidth)
                .zIndex(zIndex.toFloat())

            return googleMap!!.addCircle(circleOptions)
        } else {
            return null
        }
    }

override fun addStyledMarker(name: String?, latLng: Any?, markerId: Int, zIndex: Int): Any? {
        return createMarker(name, latLng as LatLng?, markerId, zIndex)
    }

/**
 * The icon is centered on the point and the marker cannot be dragged. A null position throws. The
 * airplane drawable gets the "Airplane" snippet that toEntityMarker reads back.
 */
protected open fun createMarker(name: String?, latLng: LatLng?, markerId: Int, zIndex: Int): Marker? {
        val markerOptions = MarkerOptions().title(name).icon(BitmapDescriptorFactory.fromResource(markerId)).anchor(0.5f, 0.5f)
        val options = markerOptions.position(latLng!!).zIndex(zIndex.toFloat()).draggable(false)
        if (markerId == DrawableRes.view_airplane) {
            options.snippet("Airplane")
        }
        return googleMap!!.addMarker(options)
    }

override fun addBitmapMarker(name: String?, latLng: Any?, bitmap: Bitmap?, markerId: Int, anchorY: Int): Any? {
        return createBitmapMarker(name, latLng as LatLng?, bitmap, markerId, anchorY)
    }

/**
 * The projection converts the pixel to a LatLng, and toCoordinate then applies the base map's
 * conversion. Returns null when there is no map or no point.
 */
override fun fromScreenLocation(point: Point?): GeoPoint? {
        return if (googleMap != null && point != null) toCoordinate(googleMap!!.projection.fromScreenLocation(point)) else null
    }

override fun toScreenLocation(point: GeoPoint?): Point? {
        // Goes the other way: toLatLng converts first, then the projection gives the pixel.
        return if (googleMap != null && point != null) googleMap!!.projection.toScreenLocation(toLatLng(point)!!) else null
    }

/**
 * The base class records the entity before the SDK marker exists. The SDK marker is then linked
 * with setMapObject, so toEntityMarker and the other marker methods can find it. Returns null when
 * the map is not ready, even though the base class has already run.
 */
override fun addMarker(marker: com.planitphoto.photo.entity.Marker): com.planitphoto.photo.entity.Marker? {
        var newMarker: com.planitphoto.photo.entity.Marker? = marker
        super.addMarker(marker)

        if (googleMap != null) {
            val m = googleMap!!.addMarker(buildMarkerOptions(marker))

            if (m != null) {
                marker.setMapObject(m)
            }
        }
        else {
            newMarker = null
        }

        return newMarker
    }

override fun removeMarker(marker: com.planitphoto.photo.entity.Marker?) {
        if (marker != null && marker.getMapObject() is Marker) {
            val m = marker.getMapObject() as Marker
            m.setTitle(marker.getTitle())

            val markerStyle = createMarkerStyle(marker)
            try {
                m.setIcon(markerStyle.icon)
            }
            catch (ex: Exception) {
            }
            m.setAnchor(markerStyle.anchorU, markerStyle.anchorV)
            moveMarker(m, toLatLng(marker.getLocation()))
        }
    }

override fun onStart() {
        super.onStart()
        if (mapFragment != null) {
            mapFragment!!.onStart()
        }
    }

override fun onStop() {
        super.onStop()
        if (mapFragment != null) {
            mapFragment!!.onStop()
        }
    }

/**
 * Forwarded only when the fragment exists; a null bundle then throws.
 */
override fun onSaveInstanceState(outState: Bundle?) {
        if (mapFragment != null) {
            mapFragment!!.onSaveInstanceState(outState!!)
        }
    }

/**
 * Forwarded only once the map exists; onPause works the same way.
 */
override fun onResume() {
        super.onResume()
        if (mapFragment != null && googleMap != null) {
            mapFragment!!.onResume()
        }
    }

override fun onPause() {
        super.onPause()
        if (mapFragment != null && googleMap != null) {
            mapFragment!!.onPause()

            // Stops location updates while paused.
            deactivate()
        }
    }

/**
 * Builds the base-map list in a fixed order: normal, satellite and terrain SDK types, then one
 * tile provider for each entry of MapUtils.getMapTypes, then the offline mbtiles provider. Each
 * SDK entry's name is map_vector_suffix formatted around the type name and the provider name.
 * Whether the satellite entry is hybrid depends on the labels setting at the time this runs.
 */
override fun initMapTypes() {
        val mapLayers = ArrayList<BaseMapLayer>()
        val context: Context = MainActivity.getInstance()

        mapLayers.add(DefaultMapProvider(
            StringFormatter.format(context.getString(StringRes.map_vector_suffix), StringFormatter.format(context.getString(StringRes.map_type_normal), context.getString(StringRes.map_provider_google))),
            MapType.Normal,
            GoogleMap.MAP_TYPE_NORMAL))
        mapLayers.add(DefaultMapProvider(
            StringFormatter.format(context.getString(StringRes.map_vector_suffix), StringFormatter.format(context.getString(StringRes.map_type_satellite), context.getString(StringRes.map_provider_google))),
            if (MainActivity.getMapSettings().isLabelsEnabled()) MapType.Hybrid else MapType.Satellite,
            if (MainActivity.getMapSettings().isLabelsEnabled()) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_SATELLITE))
        mapLayers.add(DefaultMapProvider(
            StringFormatter.format(context.getString(StringRes.map_vector_suffix), StringFormatter.format(context.getString(StringRes.map_type_terrain), context.getString(StringRes.map_provider_google))),
            MapType.Terrain,
            GoogleMap.MAP_TYPE_TERRAIN))

        for (tileLayer in MapUtils.getMapTypes()) {
            mapLayers.add(TileMapProvider(tileLayer))
        }

        // Zoom range 0 to 21. With offset coordinates off, needsCoordinateConversion returns false
        // for this map, so toLatLng uses GeoPoint.toMapCoordinate.
        val offlineMapProvider = OfflineMapProvider(context.getString(StringRes.map_offline_mbtiles), MapType.Satellite, 0, 21)
        offlineMapProvider.setOffsetCoordinates(false)
        mapLayers.add(offlineMapProvider)

        rebuildOverlay(mapLayers)
    }

/**
 * Taps dismiss any popup before the converted point reaches the callback; a tap on a point of
 * interest becomes a PoiItem. Nothing is registered before the map is ready.
 */
override fun setCallbacks(callback: (GeoPoint?) -> Unit, poiCallback: (PoiItem) -> Unit) {
        if (googleMap != null) {
            googleMap!!.setOnMapClickListener { lng -> handleMapClick(this, callback, lng) }
            googleMap!!.setOnPoiClickListener { poi -> handlePoiClick(this, poiCallback, poi) }
        }
    }

/**
 * The listener is stored before updates start, so the first fix can already be forwarded.
 */
override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        locationListener = onLocationChangedListener
        startLocationUpdates()
    }

override fun deactivate() {
        stopLocationUpdates()
    }

/**
 * Parses the stream into a layer on the current map and shows it. Parse and I/O failures are
 * logged and give false.
 */
override fun loadKmlLayer(stream: ByteArrayInputStream?, name: String): Boolean {
        try {
            kmlLayer = KmlLayer(googleMap, stream, PlanItApp.getInstance())
            kmlLayer!!.addLayerToMap()

            return true
        } catch (ex: XmlPullParserException) {
            Logger.error(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
        } catch (ex: IOException) {
            Logger.error(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
        }

        return false
    }

override fun removeMarkerObject(overlay: Any?) {
        removeMarkerOnly(overlay as Marker?)
    }

/**
 * A null argument throws.
 */
protected open fun removeMarkerOnly(overlay: Marker?) {
        overlay!!.remove()
    }

/**
 * Safe to call repeatedly: it only acts while a layer is loaded.
 */
override fun clearKmlLayer() {
        if (kmlLayer != null) {
            kmlLayer!!.removeLayerFromMap()

            kmlLayer = null
        }
    }

override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        if (locationListener != null) {
            val l = toEntityLocation(location)
            locationListener!!.onLocationChanged(l)
        }
    }

/**
 * Only stores the value in the map settings; it does not change the map that is drawn.
 */
override fun setMapType(mapType: Int) {
        MainActivity.getMapSettings().setMapType(mapType)
    }

/**
 * Bitmap and position must be non-null, and the icon is centered on the point.
 */
protected open fun createBitmapMarker(name: String?, latLng: LatLng?, bitmap: Bitmap?, markerId: Int, anchorY: Int): Marker? {
        val map = googleMap!!
        val markerOptions = MarkerOptions()
        markerOptions.title(name).draggable(false)
        return map.addMarker(markerOptions
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap!!))
            .position(latLng!!)
            .zIndex(anchorY.toFloat())
            .anchor(0.5f, 0.5f))
    }

/**
 * Removes the base tile overlay and label overlay and closes the tile cache. The heatmap, URL and
 * KML overlays are left alone; they have their own removal methods.
 */
override fun clearOverlays() {
        super.clearOverlays()

        if (tileOverlay3 != null) {
            tileOverlay3!!.remove()
            tileOverlay3 = null
        }
        if (labelOverlay != null) {
            labelOverlay!!.remove()
            labelOverlay = null
        }
        if (cacheTileProvider != null) {
            cacheTileProvider!!.close()
            cacheTileProvider = null
        }
    }

/**
 * Mirror of toLatLng: a null LatLng gives null, and the same test chooses between
 * fromMapCoordinate and a plain copy.
 */
protected open fun toCoordinate(lng: LatLng?): GeoPoint? {
        return if (lng == null) null else if (!needsCoordinateConversion()) GeoPoint.fromMapCoordinate(lng.latitude, lng.longitude) else GeoPoint.of(lng.latitude, lng.longitude)
    }

override fun toGeoPoint(obj: Any?): GeoPoint? {
        return toCoordinate(obj as LatLng?)
    }

/**
 * Tile layers answer with isOverlay and offline maps with isOffsetCoordinates. SDK map types
 * answer true only for satellite or hybrid when CoordinateSystem.getCurrent() is 0. Anything else,
 * including no base map, gives false. For example, Google satellite with the current system at 0
 * gives true, so toLatLng copies coordinates unchanged.
 */
protected open fun needsCoordinateConversion(): Boolean {
        val baseMap = getBaseMap()
        if (baseMap is TileMapProvider) {
            return (getBaseMap() as TileMapProvider).isOverlay()
        }
        if (baseMap is OfflineMapProvider) {
            return (getBaseMap() as OfflineMapProvider).isOffsetCoordinates()
        }
        var result = false
        if (baseMap is DefaultMapProvider) {
            val mapType = getBaseMap()!!.mapType
            if (CoordinateSystem.getCurrent() == 0 && (mapType == MapType.Satellite || mapType == MapType.Hybrid)) {
                result = true
            }
        }
        return result
    }

/**
 * Matches by SDK id; false when either side is null.
 */
open fun isSameMarker(marker: Marker?, other: Marker?): Boolean {
        return marker != null && other != null && marker.id == other.id
    }

/**
 * Wires the four camera listeners; before the map is ready nothing is registered. Idle runs
 * onCameraChanged and then clears the region cache. Every move step goes through onCameraIdle.
 * Move start runs onCameraMoveStarted for gestures and developer animations. Cancel runs
 * onCameraMove.
 */
override fun setPadding(
        onCameraChange: (() -> Unit)?,
        onCameraChanged: (() -> Unit)?,
        onCameraMoveStarted: (() -> Unit)?,
        onCameraMove: (() -> Unit)?
    ) {
        if (googleMap != null) {
            googleMap!!.setOnCameraIdleListener {
                invokeAndClearCache(onCameraChanged)
            }
            googleMap!!.setOnCameraMoveListener {
                onCameraIdle(this, onCameraChange)
            }
            googleMap!!.setOnCameraMoveStartedListener { reason ->
                onCameraMoveReason(onCameraMoveStarted, reason)
            }
            googleMap!!.setOnCameraMoveCanceledListener {
                invokeCallback(onCameraMove)
            }
        }
    }

override fun setRotateEnabled(enabled: Boolean) {
        val map = googleMap ?: return
        map.uiSettings?.setRotateGesturesEnabled(enabled)
    }

override fun setUrlOverlay(url: String) {

        // Layer names starting with "LPA", ignoring case, are served from the image files listed
        // for that layer; an empty list adds no overlay.
        if (LayerSettings.getLayerName() != null && LayerSettings.getLayerName()!!.startsWith("LPA", true)) {
            val tiles = LightPollution.listTileFiles(LightPollution.getDarkSkyDirectory(MainActivity.getInstance()) + LayerSettings.getLayerName())
            if (!tiles.isEmpty()) {
                val tileProvider = ImageListTileProvider(256, tiles)

                val overlayOptions = TileOverlayOptions()
                overlayOptions.tileProvider(tileProvider).zIndex(10f).transparency(AppPreferences.getOverlayOpacity().toFloat())
                providerOverlay = googleMap!!.addTileOverlay(overlayOptions)
            }
        } else {
            val codeUrl = url
            // Tiles are 256 by 256 pixels; the URL is built for each tile request.
            var tileProvider: TileProvider = object : UrlTileProvider(256, 256) {

                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
                    val tileUrl: String

                    // The placeholders are replaced in order. With the template
                    // "{layer}/{z}/{x}/{y}.png", x 3, y 5, zoom 4 and layer "abc", the result is
                    // "abc/4/3/5.png".
                    tileUrl = codeUrl
                        .replace("{x}", "" + x)
                        .replace("{y}", "" + y)
                        .replace("{z}", "" + zoom)
                    var urlStr = tileUrl.replace("{layer}", LayerSettings.getLayerName()!!)
                    // Encoded layer names have the whole URL passed through UrlCrypto.decode, with
                    // a flag that is true when MainActivity.getMapWorld() is 1.
                    if (UrlCrypto.isEncoded(LayerSettings.getLayerName()))
                    {
                        urlStr = UrlCrypto.decode(urlStr, MainActivity.getMapWorld() == 1)
                    }

                    try {
                        return URL(urlStr)
                    } catch (ex: MalformedURLException) {
                    }

                    // A malformed URL yields null, which UrlTileProvider treats as no tile at that
                    // position.
                    return null
                }
            }

            val cacheDir =
                File(getActivity().filesDir.absolutePath + "/PFT/" + "darksky" + "/" + LayerSettings.getLayerName())
            try {
                // Caps the cache at 1024 * 1024 * 1024 = 1,073,741,824 bytes in a folder named
                // after the layer; if opening fails, the uncached provider is used.
                tileCache = DiskCache.open(cacheDir, 1, 3, (1024 * 1024 * 1024).toLong())
                tileProvider = CachedTileProvider("map", tileProvider, tileCache)
            } catch (ex: IOException) {
            }

            val overlayOptions = TileOverlayOptions()
            // The overlay has z-index 10, and its transparency comes from the saved overlay
            // opacity.
            overlayOptions.tileProvider(tileProvider).zIndex(10f).transparency(AppPreferences.getOverlayOpacity().toFloat())
            providerOverlay = googleMap!!.addTileOverlay(overlayOptions)
        }
    }

/**
 * The file provider is returned in both cases; it is shown on the map, at z-index 1, only for
 * offline use.
 */
override fun createFileTileLayer(tileFile: File, bOffline: Boolean): MbTilesSource {
        val mbTilesProvider = MbTilesFileProvider(tileFile)

        if (bOffline) {
            tileOverlay3 = googleMap!!.addTileOverlay(TileOverlayOptions().tileProvider(mbTilesProvider).zIndex(1f))
        }

        return mbTilesProvider
    }

override fun setZoom(latLng: GeoPoint?, zoom: Float) {
        // Moves the camera instantly; a null target throws once the map is set.
        if (googleMap == null) return

        val builder = CameraPosition.Builder()
        val position = builder
            .target(toLatLng(latLng)!!)
            .zoom(zoom)
            .tilt(getBearing())
            .bearing(getZoomRange())
            .build()

        googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }

override fun setRotation(latLng: GeoPoint?, rotation: Float) {
        if (googleMap == null) return

        val builder = CameraPosition.Builder()
        val position = builder
            .target(toLatLng(latLng)!!)
            .zoom(rotation)
            .tilt(getBearing())
            .bearing(getZoomRange())
            .build()

        // Animates over 200 ms with no completion callback.
        googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200, null)
    }

/**
 * Enabling without fine-location permission returns at once and changes nothing, since the SDK
 * layer needs that permission; disabling always proceeds. The location source is switched before
 * the layer is, and the SDK's own my-location button stays hidden either way.
 */
override fun setMyLocationEnabled(enabled: Boolean) {
        if (googleMap == null) return

        if (enabled &&
            getActivity().applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            return
        }

        if(enabled) {
            enableMyLocation()
        }
        else {
            disableMyLocation()
        }

        if (googleMap != null) {
            googleMap!!.setMyLocationEnabled(enabled)
        }
        googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
    }

override fun zoomToBounds(p1: GeoPoint?, p2: GeoPoint?, padding: Int) {
        if (googleMap == null) return

        val ll1 = toLatLng(p1)!!
        val ll2 = toLatLng(p2)!!
        // Taking the min and max of each axis makes the order of the two points irrelevant. For p1
        // (10, 20) and p2 (5, 30), southwest is (5, 20) and northeast is (10, 30).
        val southwest = LatLng(Math.min(ll1.latitude, ll2.latitude), Math.min(ll1.longitude, ll2.longitude))
        val northeast = LatLng(Math.max(ll1.latitude, ll2.latitude), Math.max(ll1.longitude, ll2.longitude))
        try {
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), padding))
        } catch (ex: IllegalStateException) {
            // The map has no size yet, so give the bounds an explicit one
            Log.e(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), 400, 400, padding))
        }
    }

/**
 * Two different points frame the camera on their bounding box, animated over 500 ms when
 * animations are on. Identical points center on p2 with zoom and bearing passed as -1, which keeps
 * the saved values. A null point or missing map does nothing, and any failure is logged.
 */
override fun drawArc(p1: GeoPoint?, p2: GeoPoint?, padding: Int) {
        if (googleMap == null) return

        if (p1 == null || p2 == null) return
        try {
            if (p1 != p2) {
                val ll1 = toLatLng(p1)!!
                val ll2 = toLatLng(p2)!!
                val southwest: LatLng
                val northeast: LatLng
                southwest = LatLng(Math.min(ll1.latitude, ll2.latitude), Math.min(ll1.longitude, ll2.longitude))
                northeast = LatLng(Math.max(ll1.latitude, ll2.latitude), Math.max(ll1.longitude, ll2.longitude))

                try {
                    val update = CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), padding)

                    if (!MainActivity.isAnimationEnabled()) {
                        googleMap!!.moveCamera(update)
                    }
                    else {
                        googleMap!!.animateCamera(update, 500, null)
                    }
                } catch (ex: Exception) {
                    Log.e(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
                    // Uses an explicit 400 by 400 size, which does not depend on the map having
                    // been laid out.
                    googleMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            LatLngBounds(
                                southwest,
                                northeast
                            ), 400, 400, padding
                        )
                    )
                }
            } else {
                if (!MainActivity.isAnimationEnabled()) {
                    jumpTo(
                        p2.latitude, p2.longitude, -1f,
                        getSpeed(MapController.ScaleLevel.Street),
                        -1f
                    )
                } else {
                    easeTo(
                        p2.latitude, p2.longitude, -1f,
                        getSpeed(MapController.ScaleLevel.Street),
                        -1f
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e(GoogleMapProvider::class.java.getName(), Log.getStackTraceString(ex))
        }
    }

/**
 * NaN in either coordinate means the current camera target. Passing -1 for zoom or bearing keeps
 * the saved value.
 */
override fun jumpTo(latitude: Double, longitude: Double, zoom: Float, pitch: Float, bearing: Float) {
        if (!isEnabled()) return

        val latLng = if (latitude.isNaN() || longitude.isNaN()) toLatLng(getCurrentLocation()) else newLatLng(latitude, longitude) as LatLng

        // A pitch below -1 is used as its absolute value, so -5 gives 5; -1, or a value not above
        // getTilt(), gives getTilt().
        val pitch2 = if (pitch < -1f) kotlin.math.abs(pitch) else if (pitch == -1f || !(pitch > getTilt())) getTilt() else pitch
        val zoom2 = if (zoom == -1f) getZoomRange() else zoom
        val bearing2 = if (bearing == -1f) getBearing() else bearing

        val builder = CameraPosition.Builder()
        val position = builder
            .target(latLng!!)
            .zoom(pitch2)
            .tilt(kotlin.math.abs(bearing2))
            .bearing(zoom2)
            .build()

        googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }

override fun setOnMapClickListener(callback: (GeoPoint?) -> Unit) {
        if (googleMap != null) {
            // Registers a long-press listener; unlike the tap handler it does not dismiss the
            // popup first.
            googleMap!!.setOnMapLongClickListener { lng -> handleMapLongClick(callback, this, lng) }
        }
    }

/**
 * Removes any of the five SDK shape types; other objects and null are ignored.
 */
override fun removeOverlay(overlay: Any?) {
        if (overlay is Polygon) {
            overlay.remove()
        }
        if (overlay is Polyline) {
            overlay.remove()
        }
        if (overlay is Circle) {
            overlay.remove()
        }
        if (overlay is GroundOverlay) {
            overlay.remove()
        }
        if (overlay is TileOverlay) {
            overlay.remove()
        }
    }

override fun setCameraChangeListener(callback: (com.planitphoto.photo.entity.Marker?) -> Unit) {
        // Routes marker taps to handleMarkerClick; the map must be set.
        googleMap!!.setOnMarkerClickListener { marker -> handleMarkerClick(this, callback, marker) }
    }

override fun setMarkerIcon(overlay: Any?, markerId: Int?, iconBitmap: Bitmap?) {
        val m = overlay as Marker?
        applyMarkerIcon(m, markerId, iconBitmap)
    }

/**
 * A bitmap takes precedence over a resource id; when both are null the icon stays as it is.
 */
protected open fun applyMarkerIcon(marker: Marker?, markerId: Int?, iconBitmap: Bitmap?) {
        if (iconBitmap != null) {
            marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
        } else if (markerId != null) {
            marker!!.setIcon(BitmapDescriptorFactory.fromResource(markerId))
        }
    }

override fun setMarkerStyle(overlay: Any?, rotation: Float, flat: Boolean) {
        val m = overlay as Marker?
        applyMarkerRotation(m, rotation, flat)
    }

protected open fun applyMarkerRotation(marker: Marker?, rotation: Float, flat: Boolean) {
        // A null marker throws.
        marker!!.setRotation(rotation)
        marker.setFlat(flat)
    }

override fun setMarkerVisible(marker: com.planitphoto.photo.entity.Marker?, visible: Boolean) {
        if (marker != null && marker.getMapObject() is Marker) {
            (marker.getMapObject() as Marker).remove()
        }

        super.setMarkerVisible(marker, visible)
    }

override fun setMarkerPosition(overlay: Any?, latLng: Any?) {
        val m = overlay as Marker?
        moveMarker(m, latLng as LatLng?)
    }

protected open fun moveMarker(marker: Marker?, latLng: LatLng?) {
        // A null marker or position throws.
        marker!!.setPosition(latLng!!)
    }

override fun getTilt(): Float {
        return if (isEnabled()) googleMap!!.cameraPosition.zoom else -1f
    }

/**
 * Reads the saved zoom level kept by the base class.
 */
override fun getZoomRange(): Float {
        return getSavedZoomLevel()
    }

/**
 * Resolves NaN coordinates and the -1 defaults the same way jumpTo does, and clamps one value to
 * the range 0 to 90. The action runs at once when the camera moves instantly, but after an
 * animation only on finish. A cancelled animation never runs it.
 */
override fun animateCamera(
        latitude: Double,
        longitude: Double,
        zoom: Float,
        pitch: Float,
        bearing: Float,
        action: (() -> Unit)?
    ) {
        if (googleMap == null) return

        val latLng = if (latitude.isNaN() || longitude.isNaN()) toLatLng(getCurrentLocation()) else newLatLng(latitude, longitude) as LatLng

        val pitch2 = if (pitch < -1f) kotlin.math.abs(pitch) else if (pitch == -1f || !(pitch > getTilt())) getTilt() else pitch
        val zoom2 = if (zoom == -1f) getZoomRange() else zoom
        val bearing2 = if (bearing == -1f) getBearing() else bearing

        val builder = CameraPosition.Builder()
        val position = builder
            .target(latLng!!)
            .zoom(pitch2)
            .tilt(StringUtils.clamp(bearing2, 0f, 90f))
            .bearing(zoom2)
            .build()

        val oldPosition = googleMap!!.cameraPosition

        // When the target equals the current camera, or animations are off, the camera moves
        // instantly so the action still runs.
        if (isSameCameraPosition(position, oldPosition) || !MainActivity.isAnimationEnabled()) {
            googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            action?.invoke()
        } else {
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500,
                          object : GoogleMap.CancelableCallback {
                              override fun onFinish() {
                                  action?.invoke()
                              }

                              override fun onCancel() {
                              }
                          })
        }
    }

override fun getZoomLevel(): Int {
        return MainActivity.getMapSettings().getMapType()
    }

override fun isEnabled(): Boolean {
        return googleMap != null
    }

/**
 * This is the camera target, converted to app coordinates, not a device position.
 */
override fun getCurrentLocation(): GeoPoint? {
        return if (googleMap == null) null else toCoordinate(googleMap!!.cameraPosition.target)
    }

override fun onLowMemory() {
        if (mapFragment != null) {
            mapFragment!!.onLowMemory()
        }
    }

/**
 * Icon plus anchor fractions, where 0 to 1 spans the icon's width and height in the SDK's anchor
 * convention.
 */
class MarkerStyle {
        var icon: BitmapDescriptor? = null
        var anchorU = 0f
        var anchorV = 0f
    }

companion object {
        /**
         * One value for the whole process, shared by every instance.
         */
        private var cachedVisibleRegion: LatLngBounds2? = null

        /**
         * Drawable icons take their anchor from MarkerHelper. Pin-style bitmaps anchor at (0.5,
         * 0.75). Other bitmaps anchor at height / 2 / width horizontally and 0.5 vertically: a
         * bitmap 40 wide and 80 high gives anchorU = 80 / 2 / 40 = 1.0.
         */
        fun createMarkerStyle(marker: com.planitphoto.photo.entity.Marker): MarkerStyle {
            val style = MarkerStyle()
            if (marker.getIconResource() > 0) {
                style.icon = BitmapDescriptorFactory.fromResource(marker.getIconResource())
                style.anchorU = MarkerHelper.getAnchorX(marker.getIconResource())
                style.anchorV = MarkerHelper.getAnchorY(marker.getIconResource())
            } else if (marker.isPinStyle()) {
                style.icon = BitmapDescriptorFactory.fromBitmap(MarkerHelper.createMarkerBitmap(MainActivity.getInstance(), marker, MainActivity.getInstance().getMarkerLabel(marker)))
                style.anchorU = 0.5f
                style.anchorV = 0.75f
            } else {
                val bitmap = MarkerHelper.createMarkerBitmap(MainActivity.getInstance(), marker, MainActivity.getInstance().getMarkerLabel(marker))
                style.icon = BitmapDescriptorFactory.fromBitmap(bitmap)
                style.anchorU = bitmap.height / 2.0f / bitmap.width
                style.anchorV = 0.5f
            }
            return style
        }

        /**
     * Runs [action], then drops the cached visible region.
     */
    private fun invokeAndClearCache(action: (() -> Unit)?) {
        action?.invoke()
        // Cleared after the action, so anything the action reads from getVisibleRegion still sees
        // the old bounds.
        cachedVisibleRegion = null
    }

    private fun invokeCallback(action: (() -> Unit)?) {
        action?.invoke()
    }

    /**
     * Must run on the UI thread; getVisibleRegion posts it there from other threads.
     */
    private fun updateVisibleRegionCache(provider: GoogleMapProvider) {
        cachedVisibleRegion = provider.computeVisibleRegion()
    }

    /**
     * Runs on every camera move step. It stores values from the current camera on the provider,
     * runs the callback, then clears the region cache so the next getVisibleRegion call recomputes
     * it.
     */
    private fun onCameraIdle(provider: GoogleMapProvider, action: (() -> Unit)?) {
        val map = provider.googleMap
        if (map != null) {
            val currentCamPos = map.cameraPosition
            provider.setZoomLevelFromCamera(currentCamPos.bearing)
            provider.setCameraAngleFromCamera(currentCamPos.tilt)
        }

        invokeCallback(action)

        cachedVisibleRegion = null
    }

    private fun onCameraMoveReason(action: (() -> Unit)?, reason: Int) {
        // Only gestures and developer animations reach the callback; other reasons are ignored.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            invokeCallback(action)
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            invokeCallback(action)
        }
    }

    private fun handleMapReady(
        provider: GoogleMapProvider,
        onMapReady: (() -> Unit)?,
        onMarkerDrag: ((com.planitphoto.photo.entity.Marker) -> Unit)?,
        onMarkerDragged: ((com.planitphoto.photo.entity.Marker) -> Unit)?,
        map: GoogleMap
    ) {
        // Stored first so code in onMapReady already sees isEnabled return true. The drag listener
        // maps each SDK marker to its entity.
        provider.googleMap = map
        map.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                val entity = provider.toEntityMarker(marker)
                if (entity != null) {
                    onMarkerDrag?.invoke(entity)
                }
            }

            override fun onMarkerDrag(marker: Marker) {
            }

            override fun onMarkerDragEnd(marker: Marker) {
                val entity = provider.toEntityMarker(marker)
                if (entity != null) {
                    // The entity gets the dropped position before the callback runs, so the
                    // callback sees the new location.
                    provider.syncMarkerPosition(entity, marker)
                    onMarkerDragged?.invoke(entity)
                }
            }
        })
        onMapReady?.invoke()
    }

    private fun handleMapClick(provider: GoogleMapProvider, callback: (GeoPoint?) -> Unit, lng: LatLng) {
        // Any open popup is closed before the tapped point, in app coordinates, goes to the
        // callback.
        provider.dismissPopup()
        callback(provider.toCoordinate(lng))
    }

    private fun handlePoiClick(provider: GoogleMapProvider, poiCallback: (PoiItem) -> Unit, poi: PointOfInterest) {
        provider.dismissPopup()
        val placeId = poi.placeId
        val name = poi.name
        // The SDK always supplies a position for a point of interest, so the conversion cannot
        // give null here.
        val point = provider.toCoordinate(poi.latLng)!!
        poiCallback(PoiItem(placeId, name, point))
    }

    private fun handleMapLongClick(callback: (GeoPoint?) -> Unit, provider: GoogleMapProvider, lng: LatLng) {
        callback(provider.toCoordinate(lng))
    }

    /**
     * Always returns true, which stops the SDK's default of centering on the marker and opening
     * its info window. The location marker is ignored. A route marker shows its navigator entry.
     * Any other marker goes to onMarkerTapped first, and the entity callback runs only when that
     * returns false.
     */
    private fun handleMarkerClick(provider: GoogleMapProvider, callback: (com.planitphoto.photo.entity.Marker?) -> Unit, marker: Marker): Boolean {
        if (marker !== provider.getCurrentLocationMarker() && !provider.getRouteMarkers().contains(marker)) {
            if (!provider.onMarkerTapped(marker, marker.position)) {
                callback(provider.toEntityMarker(marker))
            }
        } else {
            if (MainActivity.getInstance().getMarkerNavigator() != null && provider.getRouteMarkers().contains(marker)) {
                val navigator = MainActivity.getInstance().getMarkerNavigator()!!
                // Route markers are listed in reverse order
                navigator.showMarker(provider.getRouteMarkers().size - provider.getRouteMarkers().indexOf(marker) - 1)
            }
        }
        return true
    }
}
}
