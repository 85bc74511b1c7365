package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface LocationProvider {
	void start();
	void stop();
	boolean isAvailable();
	void connect(Context context);
	Location getLocation();
	
	void addLocationListener(LocationListener listener);
	void removeLocationListener(LocationListener listener);
	
	/**
	 * Takes a callback, a different type from the LocationListeners added and removed above.
	 */
	void setListener(Function1<Location, Unit> listener);
}
