package app.admin

import ephemeris.geo.LatLngBounds2
import app.ephemeris.LandmarkSync

/**
 * Runs the hotspot and landmark updates for the supplied bounds.
 */
internal fun applyDefaults(bounds: LatLngBounds2) {
    // Both fetches use the same bounds, hotspots first and then landmarks.
    LandmarkSync.fetchHotspots(bounds, false)
    LandmarkSync.fetchLandmarks(bounds, false)
}

internal fun applyDefaultsToAdmin() {
    AdminActions.moveVisibleMarkers { applyDefaults(it) }
}
