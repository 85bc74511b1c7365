package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import callback.ResultCallback;

public interface LocationProvider {
	void start();
	void stop();
	boolean isAvailable();
	void connect(Context context);
	Location getLocation();
	
	void addLocationListener(LocationListener listener);
	void removeLocationListener(LocationListener listener);
	
	/**
	 * Takes a ResultCallback, a different type from the LocationListeners added and removed above.
	 */
	void setListener(ResultCallback listener);
}
