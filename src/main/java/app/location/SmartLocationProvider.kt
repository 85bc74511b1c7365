/*
 * Keeps the latest accepted Location from a LocationEngine.Client and passes it on to registered
 * LocationListeners. connect or setSourceMode must run first to create the client, since
 * setListener, start and stop dereference it with !!. start asks the client for updates, which
 * arrive through dispatchLocation. Each source switch releases the previous client before building
 * the next.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import androidx.core.content.ContextCompat
import app.config.LocationMode
import app.listener.LocationLifecycle
import app.source.ElevationProfile
import app.source.ElevationSamples
import app.source.GpsSource
import app.time.Logger
import com.dorvodor.photographertools.common.PlanItApp

class SmartLocationProvider : LocationProvider, LocationLifecycle {
    /**
     * Stays null until lastLocation or an accepted dispatch sets it; isAvailable reports exactly
     * this.
     */
    private var location: Location? = null
    private var controller: LocationEngine.Client? = null
    private val listeners = mutableListOf<LocationListener>()

    override fun isAvailable(): Boolean = location != null

    override fun setListener(callback: (Location?) -> Unit) {
        try {
            val appContext = PlanItApp.appContext!!
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without fine or coarse permission the caller gets null at once and the cache is
                // left untouched.
                callback.invoke(null)
                return
            }

            // A null lastLocation keeps the previous cache, so the callback may get an older or
            // null value; a missing client throws here and is only logged, so the callback is
            // never invoked.
            controller!!.lastLocation()?.let { location = it }
            callback.invoke(getLocation())
        }
        catch (ex: Exception) {
            Logger.log("SmartLocationProvider", ex.localizedMessage)
        }
    }

    override fun addLocationListener(listener: LocationListener?) {
        if (listener != null) {
            // Duplicates are not filtered, so a listener added twice is notified twice and needs
            // two removals.
            listeners.add(listener)
        }
    }

    override fun getLocation(): Location? {
        return this.location
    }

    override fun removeLocationListener(listener: LocationListener?) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    override fun connect(context: Context) {
        this.controller?.release()
        this.controller = LocationEngine.getInstance(context).createClient(createLocationSource(context))
    }

    override fun dispatchLocation(location: Location) {
        // Locations that LocationTracker.isBetterLocation rejects are discarded without notifying
        // anyone.
        if (LocationTracker.isBetterLocation(location, getLocation())) {
            this.location = location

            // Walking the indices downward means a listener that removes itself inside
            // onLocationChanged does not make the loop skip one that has not yet been notified.
            for (i in listeners.size - 1 downTo 0) {
                listeners[i].onLocationChanged(getLocation()!!)
            }
        }
    }

    fun setSourceMode(context: Context, mode: Int) {
        controller?.release()
        val engine = LocationEngine.getInstance(context)
        // Mode 1 selects GpsSource, 0 selects ElevationAvailability, and any other value falls
        // through to ElevationSamples, all in LocationMode.NAVIGATION.
        when(mode)
        {
            1 -> controller = engine.createClient(GpsSource()).withMode(LocationMode.NAVIGATION)
            0 -> controller = engine.createClient(ElevationAvailability(context)).withMode(LocationMode.NAVIGATION)
            else -> controller = engine.createClient(ElevationSamples()).withMode(LocationMode.NAVIGATION)
        }
    }

    private fun createLocationSource(context: Context): ElevationProfile {
        return ElevationProfile(context)
    }

    protected fun setLocation(_location: Location) {
        location = _location
    }

    override fun start() {
        val appContext = PlanItApp.appContext!!
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            controller!!.requestUpdates(this)
        }
    }

    override fun stop() {
        val appContext = PlanItApp.appContext!!
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // A SecurityException from release is swallowed, and controller still refers to
                // the released client.
                controller!!.release()
            } catch (ignored: SecurityException) {
            }
        }
    }

}
