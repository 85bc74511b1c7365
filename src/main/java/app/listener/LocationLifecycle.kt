package app.listener

import android.location.Location

/** Receives the fixes of a LocationEngine client. */
interface LocationLifecycle {
    fun dispatchLocation(location: Location)
}
