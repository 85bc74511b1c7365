/*
 * Declares camera control bound to an Activity. It places the camera by latitude, longitude,
 * bearing, tilt and zoom, either directly or animated. It also reports heading, tilt, roll, zoom
 * and angles of view, converts floats to a screen Point, and has start, pause and resume hooks
 * that take callbacks.
 */
package app.location;

import android.app.Activity;
import android.graphics.Point;

import ephemeris.geo.GeoPoint;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface CameraController {
	void moveTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	void animateTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	
	void bindActivity(Activity activity);
	
	float getHeading();
	float getTilt();
	float getFov();
	Point toPoint(float... floats);
	void setEnabled(boolean enabled);
	float getDistance();
	void setBounds(Function0<Unit> onSuccess, Function0<Unit> onFailure);
	void start(Activity activity, Function1<Boolean, Unit> callback);
	void pause(Activity activity);
	void resume(Activity activity);
	void addListener(Function1<GeoPoint, Unit> callback);
	/**
	 * The two listener types differ: addListener takes a GeoPoint callback, while this method
	 * takes a Float[] callback.
	 */
	void removeListener(Function1<Float[], Unit> callback);

	float getZoom();
	
	float getVerticalAngleOfView();
	float getHorizontalAngleOfView();
	
	float getRoll();
}
