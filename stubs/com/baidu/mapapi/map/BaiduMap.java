// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
// The map object of a MapView: overlays, tile layers and heat maps go to the view, map status
// updates move its camera, and the view's taps, drags and camera moves reach the listeners given.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import mapstub.StubMapView;

public class BaiduMap implements StubMapView.Callbacks {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
        void onMarkerDragStart(Marker marker);
    }
    public interface OnMyLocationClickListener { boolean onMyLocationClick(); }
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChangeStart(MapStatus status, int reason);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
        void onMapPoiClick(MapPoi poi);
    }

    private final StubMapView view;
    private final UiSettings uiSettings;
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerDragListener dragListener;
    private OnMapStatusChangeListener statusListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener clickListener;
    private boolean moving, myLocationEnabled;
    private StubMapView.Mark myLocation;

    BaiduMap(StubMapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        view.callbacks = this;
    }

    public MapStatus getMapStatus() {
        double[] sw = view.fromScreen(0, view.getHeight()), ne = view.fromScreen(view.getWidth(), 0);
        LatLngBounds bound = new LatLngBounds.Builder().include(new LatLng(sw[0], sw[1])).include(new LatLng(ne[0], ne[1])).build();
        return new MapStatus(new LatLng(view.centerLat, view.centerLng), view.zoom, view.bearing, -view.tilt, bound);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return new Projection(view); }
    public float getMaxZoomLevel() { return view.maxZoom; }
    public float getMinZoomLevel() { return view.minZoom; }
    /**
     * Gives fixed text in this stub rather than the map approval number Baidu reports.
     */
    public String getMapApprovalNumber() { return "Baidu map data (stand-in)"; }
    /**
     * These three settings are ignored in this stub, whereas Baidu turns indoor maps, 3D buildings
     * and overlay-under-POI drawing on or off.
     */
    public void setIndoorEnable(boolean enabled) { }
    public void setBuildingsEnabled(boolean enabled) { }
    public void setOverlayUnderPoi(boolean under) { }

    public void setMapType(int type) {
        view.baseStyle = type == MAP_TYPE_SATELLITE ? 2 : type == MAP_TYPE_NONE ? 0 : 1;
        view.invalidate();
    }

    public Overlay addOverlay(OverlayOptions options) { return options.create(view); }

    public TileOverlay addTileLayer(TileOverlayOptions options) {
        final UrlTileProvider p = (UrlTileProvider) options.provider;
        StubMapView.Tiles t = new StubMapView.Tiles((x, y, z) -> mapstub.Http.get(p.getTileUrl()
                .replace("{x}", "" + x).replace("{y}", "" + y).replace("{z}", "" + z)));
        t.minLevel = p.getMinDisLevel();
        t.maxLevel = p.getMaxDisLevel();
        return new TileOverlay(view.add(t));
    }

    public void addHeatMap(HeatMap heatMap) {
        heatMap.item = view.add(new StubMapView.Tiles((x, y, z) -> mapstub.Heat.tile(heatMap.points,
                heatMap.gradient == null ? null : heatMap.gradient.colors, heatMap.radius, heatMap.opacity, x, y, z)));
        heatMap.item.zIndex = 600;
    }

    public void setMapStatus(MapStatusUpdate update) {
        update.move.apply(view);
        onCamera(false);
        onCamera(true);
    }

    /** The stand-in moves at once. */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) { setMapStatus(update); }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (myLocation != null) { myLocation.visible = enabled; myLocation.changed(); }
    }

    /**
     * The configuration is ignored in this stub, so its location mode and custom icon have no
     * effect as they would in Baidu.
     */
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) { }

    public void setMyLocationData(MyLocationData data) {
        if (myLocation == null) {
            myLocation = view.add(new StubMapView.Mark());
            myLocation.anchorV = 0.5f;
            myLocation.zIndex = 1000;
        }
        myLocation.lat = data.latitude;
        myLocation.lng = data.longitude;
        myLocation.visible = myLocationEnabled;
        myLocation.changed();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) { loadedCallback = c; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { dragListener = l; }
    /**
     * The listener is dropped in this stub, so it is never called, unlike Baidu, which calls it on
     * a tap of the location icon.
     */
    public void setOnMyLocationClickListener(OnMyLocationClickListener l) { }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { statusListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }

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
        if (statusListener == null) return;
        MapStatus status = getMapStatus();
        if (!moving) {
            moving = true;
            statusListener.onMapStatusChangeStart(status);
            // The reason passed is always 1 here, even for moves made through setMapStatus, while
            // Baidu passes a reason that tells gestures from code-driven moves.
            statusListener.onMapStatusChangeStart(status, 1);
        }
        if (finished) {
            moving = false;
            statusListener.onMapStatusChangeFinish(status);
        } else {
            statusListener.onMapStatusChange(status);
        }
    }

    @Override public void onLoaded() {
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }
}
