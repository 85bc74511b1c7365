package app.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.planitphoto.photo.entity.Marker;

import ephemeris.geo.GeoPoint;
import ephemeris.geo.LatLngBounds2;
import ephemeris.geo.PoiItem;

import java.io.ByteArrayInputStream;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The main map, whichever engine draws it (Google, Tencent, Baidu or AMap); BaseMapOverlay holds
 * what the engines share. Java, so that callers read its getters both as calls and as properties
 * (map.center, map.visibleRegion, map.zoom).
 */
public interface MapController {
	/** How far the camera zooms in for a kind of place, from the whole world to one building. */
	enum ScaleLevel {
		World,
		Landmass,
		City,
		Urban,
		Street,
		Block,
		Building
	}

	/**
	 * Puts the engine's map view into the activity's map container. onLoaded runs once the map
	 * shows; a dragged entity marker is handed to onMarkerDragEnd after its new position is written
	 * to it.
	 */
	void initialize(Activity activity, Bundle savedInstanceState, Function0<Unit> onLoaded,
			Function1<Marker, Unit> onMarkerDragStart, Function1<Marker, Unit> onMarkerDragEnd);
	void onStart();
	void onStop();
	void onResume();
	void onPause();
	void onSaveInstanceState(Bundle outState);
	void onLowMemory();
	void onDestroy();
	void onShow(Activity activity);
	/** True once the engine's map exists. */
	boolean isEnabled();
	boolean isVisible();
	Activity getActivity();
	/** The engine's name, a string resource. */
	int getName();
	/** The attribution or approval text the map must show. */
	String getAddress(Context context);
	/** The licence URL of the map data. */
	String getSnippet(Context context);

	/** The base maps the engine offers, and the one shown. */
	List<BaseMapLayer> getMapProviders();
	void setMapProviders(List<BaseMapLayer> providers);
	BaseMapLayer getBaseMap();
	/** Switches the base map. */
	void setInfoWindow(BaseMapLayer baseMap);
	/** The base map is drawn from tiles (custom online or offline). */
	boolean isTileOverlayShown();

	/** Camera listeners: moving, settled, a move started, a move cancelled. */
	void setPadding(Function0<Unit> onMove, Function0<Unit> onIdle, Function0<Unit> onMoveStarted, Function0<Unit> onCancel);
	/** A tap on the map (WGS-84 point) and a tap on one of the map's own places. */
	void setCallbacks(Function1<GeoPoint, Unit> onTap, Function1<PoiItem, Unit> onPoiTap);
	void setOnMapLongPressListener(Function1<GeoPoint, Unit> onLongPress);
	/** A tap on an entity marker. */
	void setOnCameraChangeListener(Function1<Marker, Unit> onMarkerTap);
	/** Runs on each tap, before the tap callbacks (the host closes its popup there). */
	void setOnMapTouched(Function0<Unit> onTouched);
	boolean isMarkerDragEnabled();
	void setMarkerDragEnabled(boolean enabled);

	float getMinZoomLevel();
	float getMaxZoomLevel();
	/** The camera's zoom. */
	float getZoom();
	/** The camera's tilt and bearing (rotation) as last reported by the engine. */
	float getBearing();
	float getZoomRange();
	GeoPoint getCenter();
	GeoPoint getCurrentLocation();
	LatLngBounds2 getVisibleRegion();
	Point toScreenLocation2(GeoPoint point);
	GeoPoint fromScreenLocation(Point point);
	/** The zoom that shows a kind of place. */
	float getSpeed(ScaleLevel level);

	/**
	 * Moves the camera. -1 keeps bearing, zoom or tilt; a zoom below -1 is taken as its absolute
	 * value, and any other zoom not above the current one keeps the current zoom; NaN latitude or
	 * longitude keeps the target.
	 */
	void jumpTo(double latitude, double longitude, float bearing, float zoom, float tilt);
	/** jumpTo, animated when the host allows animation. */
	void easeTo(double latitude, double longitude, float bearing, float zoom, float tilt);
	void animateCamera(double latitude, double longitude, float bearing, float zoom, float tilt, Function0<Unit> onDone);
	void setZoom(GeoPoint point, float zoom);
	/** Animates to the point at the zoom. */
	void setRotation(GeoPoint point, float zoom);
	void setCenterAt(GeoPoint point, int zoom);
	void zoomIn();
	/** Fits both points into the view with padding. */
	void fitBounds(GeoPoint first, GeoPoint second, int padding);
	/** fitBounds, animated; equal points centre at street zoom. */
	void drawArc(GeoPoint first, GeoPoint second, int padding);

	/** Shows an entity marker; null while the map does not exist. */
	Marker addMarker(Marker marker);
	/** Redraws an entity marker's native marker from the entity. */
	void updateMarker(Marker marker);
	/** No marker stays selected: none is current and its popup closes. */
	void deselectMarker();
	/** Takes an entity marker off the map. */
	void setMarkerVisible(Marker marker, boolean visible);
	/** Draws the private hotspots (PrivateHotspot) as a heat map, in place of the last ones. */
	void setRoutes(List<?> hotspots);

	/** Outlines the offline-map tiles (TileId) queued for download, in place of the ones shown before. */
	void removeAll(List<?> tiles);
	/** Takes the queued tiles' outlines off the map. */
	void hideAll();
	/** Offline maps were written or deleted at path (a .mbtiles file or its folder): the map shows what is stored now. */
	void setTitle(String path);
	/** The engine's own settings of the map's controls and gestures, null while the map does not exist. */
	Object getUiSettings();

	/** The dark-sky (light pollution) layer from a URL template, or local images for LPA layers. */
	void setUrlOverlay(String url);
	/** Removes the dark-sky layer. */
	void onDetach();
	/** Adds the aurora forecast layer; onRefresh removes it. */
	void pauseUpdates();
	void onRefresh();
	boolean loadKmlLayer(ByteArrayInputStream stream, String name);
	void clearKmlLayer();

	void setMyLocationEnabled(boolean enabled);
	LocationProvider getLocationProvider();
	void setLocationProvider(LocationProvider provider);
	void setTrafficEnabled(boolean enabled);
	void setIndoorEnabled(boolean enabled);
	void setBuildingsEnabled(boolean enabled);
	void setCompassEnabled(boolean enabled);
	void setRotateEnabled(boolean enabled);
	void setZoomGesturesEnabled(boolean enabled);
	void setZoomControlsEnabled(boolean enabled);
	void setScaleControlsEnabled(boolean enabled);
	/** The map-type preference the engine keeps. */
	int getZoomLevel();
	void setZoomLevel(int zoomLevel);
}
