package app.source

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * The default location source (callers know it by this name): the satellites and the network
 * together when the app may use the precise location, the network alone when only the
 * approximate one.
 */
class ElevationProfile(private val context: Context) : LocationSource {
    override fun providers(): List<String> =
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(LocationManager.NETWORK_PROVIDER)
        }
}
