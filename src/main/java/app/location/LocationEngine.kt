package app.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.config.LocationMode
import app.listener.LocationLifecycle
import app.source.LocationSource

/**
 * The device's location through Android's LocationManager. A client listens to the providers of
 * its source (those the device has) at the rate of its mode, and hands each fix to a
 * LocationLifecycle on the main thread.
 */
class LocationEngine private constructor(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun createClient(source: LocationSource): Client = Client(source)

    inner class Client(private val source: LocationSource) {
        private var mode = LocationMode.NAVIGATION
        private var listener: LocationListener? = null

        fun withMode(mode: LocationMode): Client {
            this.mode = mode
            return this
        }

        /** The newest last known fix of the source's providers, or null. */
        fun lastLocation(): Location? =
            providers().mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }

        /** Listens for fixes until release; a client has one listener at a time. */
        fun requestUpdates(lifecycle: LocationLifecycle) {
            release()
            val updates = LocationListener { location -> lifecycle.dispatchLocation(location) }
            listener = updates
            for (provider in providers()) {
                locationManager.requestLocationUpdates(provider, mode.intervalMillis, mode.minDistanceMeters, updates, Looper.getMainLooper())
            }
        }

        fun release() {
            listener?.let { locationManager.removeUpdates(it) }
            listener = null
        }

        private fun providers(): List<String> {
            val present = locationManager.allProviders
            return source.providers().filter { it in present }
        }
    }

    companion object {
        private var instance: LocationEngine? = null

        /** The engine of the application's context. */
        @Synchronized
        fun getInstance(context: Context): LocationEngine {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.context === appContext } ?: LocationEngine(appContext).also { instance = it }
        }
    }
}
