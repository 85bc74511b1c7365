/*
 * Location listener that drops fixes at exactly (0, 0) and routes every other fix by accuracy. A
 * fix is treated as final when callback is null, minAccuracy is negative, or the fix's accuracy is
 * below minAccuracy; the listener is then removed from LocationTracker and the fix goes to
 * fallbackCallback. Otherwise callback receives it and the listener keeps running.
 */
package com.dorvodor.photographertools.common

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import app.location.LocationTracker

class SingleLocationListener(private val callback: ((Location) -> Unit)?,
                             private val minAccuracy: Int,
                             private val fallbackCallback: ((Location) -> Unit)?,
                             private val onDisabled: () -> Unit) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // a fix at exactly (0, 0) is treated as invalid
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        // Example: with minAccuracy 20, a 12 m fix takes the final branch, while a 35 m fix goes
        // to callback and the listener stays registered.
        if (null == callback || minAccuracy < 0 || location.accuracy < minAccuracy) {
            // accurate enough (or no accuracy callback): stop listening and deliver
            LocationTracker.removeLocationListener(this)
            fallbackCallback?.invoke(location)
        } else {
            callback.invoke(location)
        }
    }
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    /**
     * When any provider is disabled, onDisabled is called; enabling a provider and status changes
     * are ignored.
     */
    override fun onProviderDisabled(provider: String) {
        onDisabled.invoke()
    }
}
