// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
// The map object of a MapView: it hands markers, shapes and tile overlays to the view, moves its
// camera and passes the view's taps, drags and camera moves to the listeners it was given.
package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

import com.tencent.map.sdk.comps.indoor.IIndoor;
import com.tencent.map.sdk.comps.mylocation.IMyLocation;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.maps.model.TileOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

import mapstub.StubMapView;

/**
 * Several setters here store nothing and leave the map unchanged, where the SDK applies them: 3D
 * buildings, POI display, the POI click listener, the my-location style and indoor maps. So POI
 * taps are never reported in this stub. The my-location dot is a plain mark that is placed at each
 * fix from the location source, whatever style was set.
 */
public class TencentMap implements IMyLocation, IIndoor, StubMapView.Callbacks {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinished(CameraPosition position);
    }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapPoiClickListener { void onClicked(com.tencent.tencentmap.mapsdk.maps.model.MapPoi poi); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final StubMapView view;
    private final UiSettings uiSettings;
    private final List<OnMapLoadedCallback> loaded = new ArrayList<>();
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener dragListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled, baseMapEnabled = true;
    private int mapType = 1000;
    private StubMapView.Mark myLocation;

    TencentMap(StubMapView view) {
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
    public void setMaxZoomLevel(int level) { view.maxZoom = level; }
    public void setBuilding3dEffectEnable(boolean enabled) { }
    public void setPoisEnabled(boolean enabled) { }

    public void setMapType(int type) { mapType = type; style(); }
    public void setBaseMapEnabled(boolean enabled) { baseMapEnabled = enabled; style(); }

    private void style() {
        view.baseStyle = !baseMapEnabled || mapType == 0 ? 0 : mapType == 1011 ? 2 : 1;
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
    public void setOnMapPoiClickListener(OnMapPoiClickListener l) { }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { dragListener = l; }
    public void addOnMapLoadedCallback(OnMapLoadedCallback c) { loaded.add(c); }
    public void setMyLocationStyle(MyLocationStyle style) { }

    @Override public void setIndoorEnabled(boolean enabled) { }
    @Override public boolean isMyLocationEnabled() { return myLocationEnabled; }

    @Override public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) locationSource.deactivate();
        locationSource = source;
        if (source != null && myLocationEnabled) activate();
    }

    @Override public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) activate(); else locationSource.deactivate();
    }

    private void activate() {
        locationSource.activate(this::showMyLocation);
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
        if (finished) cameraListener.onCameraChangeFinished(getCameraPosition()); else cameraListener.onCameraChange(getCameraPosition());
    }

    @Override public void onLoaded() {
        for (OnMapLoadedCallback c : new ArrayList<>(loaded)) c.onMapLoaded();
    }
}
