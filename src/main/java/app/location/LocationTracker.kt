/*
 * Singleton that keeps a current point, which is a manually set point or a fixed default, and
 * relays platform location callbacks from a pluggable provider to registered listeners. The
 * provider runs only while tracking is enabled and at least one location listener is registered.
 * setEnabled, addLocationListener, removeLocationListener and clearListeners start or stop it when
 * that condition changes. ProviderListener feeds provider events into the notify methods.
 * updateLocation stores a new point, pushes it onward and reports to result callbacks, while
 * cacheName and getCachedName memoize names under coordinate keys built by toKey.
 */
package app.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import ephemeris.geo.CoordinateFormatter
import ephemeris.geo.GeoPoint
import kotlin.math.abs

object LocationTracker {
    private var locationProvider: LocationProvider? = null
    /**
     * Returned by currentLocation until updateLocation stores a point.
     */
    val defaultLocation = GeoPoint.create(32.715738, -117.161084) // San Diego, CA
    val beijingLocation = GeoPoint.create(39.907319, 116.391239)
    private val listeners = ArrayList<LocationResultCallback>()
    private var manualLocation: GeoPoint? = null
    /**
     * Keyed by toKey strings, so points that format to the same key share one name.
     */
    private val cachedNames = HashMap<String, String>()
    private var enabled = false
    private val locationListeners = ArrayList<LocationListener>()
    /**
     * The one listener attached to the active provider; setLocationProvider moves it from the old
     * provider to the new one.
     */
    private val providerListener = ProviderListener()

    /**
     * Forwards each provider callback to the matching notify method, so provider events reach
     * every registered LocationListener.
     */
    class ProviderListener : LocationListener {
        override fun onLocationChanged(location: Location) {
            notifyLocationChanged(location)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            notifyStatusChanged(provider, status, extras)
        }

        override fun onProviderEnabled(provider: String) {
            notifyProviderEnabled(provider)
        }

        override fun onProviderDisabled(provider: String) {
            notifyProviderDisabled(provider)
        }
    }

    val currentLocation: GeoPoint
        get() = manualLocation ?: defaultLocation

    val isAvailable: Boolean
        get() {
            return locationProvider?.isAvailable ?: false
        }

    val isEnabled: Boolean
        get() {
            return enabled
        }

    /**
     * Repeating the current value is a no-op. Enabling starts the provider only if location
     * listeners exist, and disabling always stops it. Without a provider, only the flag changes.
     */
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) {
            return
        }
        this.enabled = enabled
        val provider = locationProvider ?: return
        if (enabled) {
            if (hasLocationListeners()) {
                provider.start()
            }
        } else {
            provider.stop()
        }
    }

    fun getCachedName(point: GeoPoint?): String? {
        point ?: return null
        return cachedNames[toKey(point)]
    }

    fun setLocationProvider(context: Context, locationProvider: LocationProvider) {
        val currentProvider = LocationTracker.locationProvider
        // A provider of the same class as the current one is ignored, even when it is a different
        // instance.
        if (currentProvider != null && currentProvider::class.java == locationProvider::class.java) {
            return
        }
        // Computed before the swap, so a running old provider is stopped and the new one is
        // started in its place.
        val running = enabled && hasLocationListeners()
        if (running) {
            currentProvider?.stop()
        }
        currentProvider?.removeLocationListener(providerListener)
        LocationTracker.locationProvider = locationProvider
        locationProvider.connect(context)
        locationProvider.addLocationListener(providerListener)
        if (running) {
            locationProvider.start()
        }
    }

    @Synchronized
    fun addListener(listener: LocationResultCallback) {
        listeners.add(listener)
    }

    /**
     * Removal happens before the check, so the provider stops only when the last listener leaves
     * while tracking is enabled.
     */
    @Synchronized
    fun removeLocationListener(listener: LocationListener?) {
        if (listener != null) {
            locationListeners.remove(listener)
            if (!hasLocationListeners() && isEnabled) {
                locationProvider?.stop()
            }
        }
    }

    /**
     * Checked before clearing, so the provider is stopped only if it was actually running.
     */
    @Synchronized
    fun clearListeners() {
        if (hasLocationListeners() && isEnabled) {
            locationProvider?.stop()
        }
        listeners.clear()
        locationListeners.clear()
    }

    private fun hasLocationListeners(): Boolean =
        locationListeners.size > 0

    private fun providersEqual(first: String?, second: String?): Boolean {
        if (first == null) {
            return second == null
        }
        return first == second
    }

    @Synchronized
    fun addLocationListener(listener: LocationListener?) {
        if (listener != null) {
            // Checked before adding, so only the first listener added while enabled starts the
            // provider.
            if (!hasLocationListeners() && isEnabled) {
                locationProvider?.start()
            }
            locationListeners.add(listener)
        }
    }

    /**
     * Iterating by index from the end lets a listener remove itself during its callback without
     * skipping anyone or going out of range, because the lock is reentrant on the same thread. A
     * null location throws at the !! here.
     */
    @Synchronized
    fun notifyLocationChanged(location: Location?) {
        for (i in locationListeners.indices.reversed()) {
            val listener = locationListeners[i]
            listener.onLocationChanged(location!!)
        }
    }

    @Synchronized
    fun notifyProviderDisabled(provider: String?) {
        for (i in locationListeners.indices.reversed()) {
            val listener = locationListeners[i]
            listener.onProviderDisabled(provider!!)
        }
    }

    @Synchronized
    fun notifyProviderEnabled(provider: String?) {
        for (i in locationListeners.indices.reversed()) {
            val listener = locationListeners[i]
            listener.onProviderEnabled(provider!!)
        }
    }

    @Synchronized
    fun notifyStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        for (i in locationListeners.indices.reversed()) {
            val listener = locationListeners[i]
            // Unlike the other notify methods, a null provider is passed through instead of
            // failing.
            listener.onStatusChanged(provider, status, extras)
        }
    }

    /**
     * Each callback receives currentLocation, not the point that was just passed to
     * updateLocation.
     */
    @Synchronized
    fun notifyListeners(locationSource: TargetType) {
        for (i in listeners.indices.reversed()) {
            val listener = listeners[i]
            listener.onResult(currentLocation, locationSource)
        }
    }

    /**
     * The point is stored and propagated only when it is non-null and differs from the stored one.
     * Listeners are notified in every case, including for a null point.
     */
    fun updateLocation(point: GeoPoint?, locationSource: TargetType) {
        if (point != null && point != manualLocation) {
            manualLocation = point
            MapOptions.setTarget(GeoPoint.create(point.latitude, point.longitude))
            TimeZoneLookup.update(point)
        }
        notifyListeners(locationSource)
    }

    /**
     * Returns whether a new fix should replace the current best one. A missing best fix loses to
     * anything, a missing new fix never wins, and a fix at exactly 0,0 is rejected. Example: a new
     * fix 30 s newer with accuracy 50 against an old fix with accuracy 30 gives a delta of 20.
     * That makes it less accurate, but not by more than 200, so it wins only if both fixes come
     * from the same provider.
     */
    fun isBetterLocation(location: Location?, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        location ?: return false

        // A fix at exactly latitude 0, longitude 0 is treated as invalid and never replaces the
        // current one.
        if (abs(location.latitude - 0) < 1e-10 && abs(location.longitude - 0) < 1e-10) {
            return false
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > 120000L
        val isSignificantlyOlder = timeDelta < -120000L
        val isNewer = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = providersEqual(location.provider, currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        when {
            isMoreAccurate -> {
                return true
            }
            isNewer && !isLessAccurate -> {
                return true
            }
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> {
                return true
            }
        }
        return false
    }

    fun lastLocation(): Location? {
        return locationProvider?.getLocation()
    }

    /**
     * With no provider set, the callback is silently dropped and never invoked.
     */
    fun requestLocation(callback: (Location?) -> Unit) {
        locationProvider?.setListener(callback)
    }

    fun cacheName(point: GeoPoint?, name: String?, locationSource: TargetType) {
        // Null points and null or blank names are not cached.
        if (point != null && name != null && !name.isBlank()) {
            cachedNames[toKey(point)] = name
        }
    }

    fun toKey(latLng: GeoPoint): String {
        // Points that format identically with precision argument 2 map to one cache entry.
        return CoordinateFormatter.format(latLng.latitude, latLng.longitude, 2)
    }
}
