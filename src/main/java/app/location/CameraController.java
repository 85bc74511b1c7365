package app.location;

import android.app.Activity;
import android.graphics.Point;

import callback.Action;
import callback.ResultCallback;

public interface CameraController {
	/**
	 * moveTo and animateTo share one argument order: latitude, longitude, bearing, tilt, zoom.
	 */
	void moveTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	void animateTo(double latitude, double longitude, float bearing, float tilt, float zoom);
	
	void bindActivity(Activity activity);
	
	float getHeading();
	float getTilt();
	float getFov();
	Point toPoint(float... floats);
	void setEnabled(boolean enabled);
	float getDistance();
	/**
	 * The outcome comes back through onSuccess or onFailure, not a return value.
	 */
	void setBounds(Action onSuccess, Action onFailure);
	void start(Activity activity, ResultCallback callback);
	void pause(Activity activity);
	void resume(Activity activity);
	void addListener(ResultCallback callback);
	void removeListener(ResultCallback callback);

	float getZoom();
	
	float getVerticalAngleOfView();
	float getHorizontalAngleOfView();
	
	float getRoll();
}
