// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
// The map object of a MapView: markers, shapes and tile overlays go to the view, camera updates
// move it, and the view's taps, drags and camera moves reach the listeners given.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import mapstub.StubMapView;

public class AMap implements StubMapView.Callbacks {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnPOIClickListener { void onPOIClick(Poi poi); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final StubMapView view;
    private final UiSettings uiSettings;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener dragListener;
    private OnMapLoadedListener loadedListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private StubMapView.Mark myLocation;

    AMap(StubMapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        view.callbacks = this;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(view.centerLat, view.centerLng), view.zoom, view.tilt, view.bearing);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return new Projection(view); }
    public float getMaxZoomLevel() { return view.maxZoom; }
    public float getMinZoomLevel() { return view.minZoom; }
    public void setMaxZoomLevel(float level) { view.maxZoom = level; }
    /**
     * This setter and the next three are empty here, so traffic, buildings, indoor maps and map
     * labels never change, unlike the AMap SDK, which toggles these layers.
     */
    public void setTrafficEnabled(boolean enabled) { }
    public void showBuildings(boolean enabled) { }
    public void showIndoorMap(boolean enabled) { }
    public void showMapText(boolean enabled) { }

    /** MAP_TYPE_NORMAL or MAP_TYPE_SATELLITE; any other value leaves no base map drawn. */
    public void setMapType(int type) {
        view.baseStyle = type == MAP_TYPE_SATELLITE ? 2 : type == MAP_TYPE_NORMAL ? 1 : 0;
        view.invalidate();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) { return new TileOverlay(view.add(options.toItem())); }
    public Marker addMarker(MarkerOptions options) { return new Marker(view.add(options.toItem())); }
    public Circle addCircle(CircleOptions options) { return new Circle(view.add(options.toItem())); }
    public Polyline addPolyline(PolylineOptions options) { return new Polyline(view.add(options.toItem())); }
    public Polygon addPolygon(PolygonOptions options) { return new Polygon(view.add(options.toItem())); }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(view);
        onCamera(false);
        onCamera(true);
    }

    /** The stand-in moves at once and then reports the animation finished. */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    /**
     * The listener is dropped, so no POI tap is ever reported, unlike the AMap SDK, which calls it
     * when a point of interest is tapped.
     */
    public void setOnPOIClickListener(OnPOIClickListener l) { }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { dragListener = l; }
    public void setOnMapLoadedListener(OnMapLoadedListener l) { loadedListener = l; }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) locationSource.deactivate();
        locationSource = source;
        if (source != null && myLocationEnabled) source.activate(this::showMyLocation);
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) locationSource.activate(this::showMyLocation); else locationSource.deactivate();
    }

    private void showMyLocation(Location location) {
        if (myLocation == null) {
            myLocation = view.add(new StubMapView.Mark());
            myLocation.anchorV = 0.5f;
            myLocation.zIndex = 1000;
        }
        myLocation.lat = location.getLatitude();
        myLocation.lng = location.getLongitude();
        myLocation.changed();
    }

    @Override public void onMapTap(double lat, double lng) {
        if (clickListener != null) clickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override public boolean onMarkerTap(StubMapView.Mark mark) {
        return mark.owner instanceof Marker && markerClickListener != null && markerClickListener.onMarkerClick((Marker) mark.owner);
    }

    @Override public void onLongPress(double lat, double lng) {
        if (longClickListener != null) longClickListener.onMapLongClick(new LatLng(lat, lng));
    }

    @Override public void onDrag(StubMapView.Mark mark, int phase) {
        if (dragListener == null || !(mark.owner instanceof Marker)) return;
        Marker m = (Marker) mark.owner;
        if (phase == 0) dragListener.onMarkerDragStart(m); else if (phase == 1) dragListener.onMarkerDrag(m); else dragListener.onMarkerDragEnd(m);
    }

    @Override public void onCamera(boolean finished) {
        if (cameraListener == null) return;
        if (finished) cameraListener.onCameraChangeFinish(getCameraPosition()); else cameraListener.onCameraChange(getCameraPosition());
    }

    @Override public void onLoaded() {
        if (loadedListener != null) loadedListener.onMapLoaded();
    }
}
