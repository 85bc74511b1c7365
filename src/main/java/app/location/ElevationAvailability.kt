package app.location

import android.content.Context
import android.location.LocationManager
import app.source.LocationSource

/** The network location source (SmartLocationProvider knows it by this name): cell and Wi-Fi fixes. */
class ElevationAvailability(@Suppress("UNUSED_PARAMETER") context: Context) : LocationSource {
    override fun providers(): List<String> = listOf(LocationManager.NETWORK_PROVIDER)
}
