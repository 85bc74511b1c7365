package app.source

import android.location.LocationManager

/** Fixes from the satellites. */
class GpsSource : LocationSource {
    override fun providers(): List<String> = listOf(LocationManager.GPS_PROVIDER)
}
