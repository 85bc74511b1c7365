/*
 * Declares the map surface the app drives. It has lifecycle hooks named after Android's (attach,
 * start, resume, pause, stop, destroy, low memory, saved state), camera moves, overlay, marker and
 * route drawing, UI toggles, and conversion between screen points and GeoPoints. Location tracking
 * goes through a LocationProvider that can be swapped. Callers pass Kotlin Function callbacks for
 * map clicks and camera changes. The nested DefaultArgs lets a call leave out the polygon array of
 * addFocalLengthPolyLine.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;

import com.planitphoto.ephemeris.shared.eclipse.EclipseType;
import com.planitphoto.photo.entity.Landmark;
import com.planitphoto.photo.entity.Marker;

import app.ephemeris.TransitSearchResult;
import app.ephemeris.Transit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import enums.EnumEntryList;
import enums.EnumEntryLists;

import ephemeris.geo.GeoPoint;
import ephemeris.geo.LatLngBounds2;
import ephemeris.geo.ModelData;
import ephemeris.geo.PoiItem;

import overlay.PolygonStyle;

import java.util.List;
import java.util.Map;

public interface MapHelper {
	/**
	 * Seven constants in declaration order, from World (ordinal 0) to Building (ordinal 6);
	 * getSpeed takes one of them.
	 */
	public enum MapWorld {
		World,
		Landmass,
		City,
		Urban,
		Street,
		Block,
		Building;
		
		/**
		 * Built once at class initialization from values(), so it follows declaration order.
		 */
		private static final EnumEntryList LOOKUP = EnumEntryLists.of(MapWorld.values());
	}
	
	/**
	 * Takes the host Activity and its saved-state Bundle, plus three handlers: one with no
	 * argument and two that each receive a Marker.
	 */
	void initialize(Activity activity, Bundle savedInstanceState, Function0<Unit> onGoogleMapExistsHandler,
			Function1<Marker, Unit> onMapClickedHandler, Function1<Marker, Unit> onCameraChangeHandler);
	void onSaveInstanceState(Bundle outState);
	void onAttach();
	void onDetach();
	void onResume();
	void onPause();
	void onStart();
	void onStop();
	void onDestroy();
	void onLowMemory();
	BaseMapLayer getProjection();
	void setProjection(BaseMapLayer projection);
	void bindActivity(Activity activity);
	
	int getName();
	int getMapId();
	GeoPoint getCenter();
	float getMinZoomLevel();
	float getMaxZoomLevel();
	float getZoomLevel();
	float getTilt();
	float getBearing();
	
	void recycle();

	void showAll();
	void hideAll();
	/**
	 * Each side is a no-argument callback that returns Unit rather than a number, so no padding
	 * amount passes through this signature itself.
	 */
	void setPadding(Function0<Unit> left, Function0<Unit> right, Function0<Unit> top, Function0<Unit> bottom);
	
	void setTitle(String title);
	void enableCompass();
	void disableCompass();
	void showTraffic();
	void hideTraffic();
	void setTrafficEnabled(boolean enabled);
	boolean isTrafficEnabled();
	void showCompass();
	void hideCompass();
	void setCompassEnabled(boolean enabled);
	void showInfo();
	void hideInfo();
	void setZoomControlsEnabled(boolean enabled);
	void setScaleControlsEnabled(boolean enabled);
	void setRotateEnabled(boolean enabled);
	void showIndoor();
	void hideIndoor();
	void setIndoorEnabled(boolean enabled);
	boolean isIndoorEnabled();
	void showScale();
	void hideScale();
	
	/**
	 * Unlike jumpTo, easeTo and animateCamera, this takes a GeoPoint and a whole-number zoom and
	 * duration, and it has no bearing or tilt parameters.
	 */
	void moveCameraTo(GeoPoint location, int zoom, int duration);
	void jumpTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	void easeTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	/**
	 * This is the only camera move declared with a completion callback; jumpTo and easeTo take the
	 * same five values without one.
	 */
	void animateCamera(double latitude, double longitude, float bearing, float tilt, float zoom, Function0<Unit> callback);
	/**
	 * The raw List parameters here and below carry no element type, so what an element must be is
	 * left to each implementation.
	 */
	void setOverlays(List overlays);
	void setLocationEnabled(boolean enabled);
	void removeOverlays();
	void zoomIn();
	void zoomOut();
	void setTileProvider(Transit transit, int zIndex);
	void setTileOverlay(Transit transit, int zIndex);
	void drawCircle(int color, GeoPoint location, int radiusMeters, double startAngle, double sweepAngle);
	void drawArc(GeoPoint arcCenter, GeoPoint location, int size);
	void drawPoint(GeoPoint location, int size, int colorResId);
	void drawLine(GeoPoint start, GeoPoint end, int colorResId);
	void drawPolygon(GeoPoint location, int radiusMeters, int sides);
	void setItems(List items);
	void addMarkers(List markers);
	void addPolylines(List timedPolylines);
	void addPolygons(List polygons, PolygonStyle style, int strokeColor, GeoPoint arcCenter, int strokeWidth, int fillColor);
	void removeAll(List overlays);
	Marker addMarker(Marker marker);
	/**
	 * Here anchor is a String, whereas setMarkerAnchor takes a double anchor plus integer X and Y.
	 */
	Marker addTextMarker(double latitude, double longitude, int imageResourceId, int offsetX, String text, String anchor, boolean centerHorizontally);
	boolean contains2(ModelData item);
	Point toScreenLocation2(GeoPoint location);
	GeoPoint fromScreenLocation(Point point);
	boolean containsScreenPoint(Activity activity, Point point);
	void setScreenPoint(Point screenPoint);
	void setOnMapClickListener(Function1<GeoPoint, Unit> callback);
	void setOnCameraChangeListener(Function1<Marker, Unit> callback);
	void setCallbacks(Function1<GeoPoint, Unit> first, Function1<PoiItem, Unit> second);
	
	void refresh();
	boolean isVisible();
	void pauseUpdates();
	void resumeUpdates();
	void clear();
	boolean isEnabled();
	void setMapType(int mapType);
	void setRotation(GeoPoint oldPosition, float rotation);
	void setZoom(GeoPoint location, float zoom);
	void setPosition(GeoPoint location);
	void zoomTo(GeoPoint location, int zoom);
	void zoomToBounds(GeoPoint first, GeoPoint second, boolean animate);
	/**
	 * A call may leave out polygonLocations through DefaultArgs, which then passes null in its
	 * place.
	 */
	void addFocalLengthPolyLine(GeoPoint location, double focalLength, double horizontalAngleOfView, double[] polygonLocations);
	void setBuildingsEnabled(boolean showBuildings);
	void showBuildings();
	void hideBuildings();
	int getMapType();
	void startTracking();
	void stopTracking();
	LocationProvider getLocationProvider();
	void setLocationProvider(LocationProvider locationProvider);
	void setMarkerAnchor(Marker marker, double anchor, int anchorX, int anchorY);
	void setMarkerVisible(Marker marker, boolean visible);
    void setMarkerBounds(Marker marker, ModelData boundsLatLng, int northEastX, int northEastY);
	LatLngBounds2 getVisibleRegion();
	void setMapStyle(TransitSearchResult mapStyle);
	String getAddress(Context context);
	float getSpeed(MapWorld mapWorld);

	void addRoutes(List routes);
	void selectMarker(Marker marker);
	void deselectMarker();
	void setMarkers(List markers);
	void removeMarker(Marker marker);
	void updateCamera();
	void updateMarkers();
	void setRoutes(List routes);
	List getMarkers();
	void lockMap();
	void unlockMap();
	void showLandmarks(List markers, List routes, Landmark selectedLandmark, boolean runInBackground);
	void setEclipse(EclipseType eclipseType, String eclipseSelectedEvent);
	void onUpdate();
	void onRefresh();
	void setMyLocationEnabled(boolean myLocationEnabled);
	Location getMyLocation();
	void setProperties(Map properties);
	void onSettingsChanged();
	void onReset();
	void reset();
	void invalidate();

	String getSnippet(Context context);

	// Bridge for calls that leave out polygonLocations: bit 8 of mask selects the default (null).
	abstract class DefaultArgs {
	   /**
	    * Only the value 8 in mask is tested. For example, mask 8, 9 or 15 forwards null, while
	    * mask 0 or 7 forwards the given array unchanged, and all other mask bits are ignored.
	    */
	   public static void addFocalLengthPolyLine(MapHelper mapHelper, GeoPoint location, double focalLength, double horizontalAngleOfView, double[] polygonLocations, int mask, Object handler)
	   {
	      // A non-null handler always throws UnsupportedOperationException before anything is
	      // forwarded, so callers must pass null.
	      if(handler!=null)
	      {throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addFocalLengthPolyLine");}
	      mapHelper.addFocalLengthPolyLine(location,focalLength,horizontalAngleOfView,(mask & 8)!=0?null:polygonLocations);
	   }
	}
}
