package app.admin

import app.time.Logger
import com.planitphoto.photo.entity.Marker

/**
 * Builds the given marker, logging before and after.
 */
internal fun buildMarker(m: Marker) {
    Logger.d("Marker", "Building ${m.title}")
    // If build throws, only the first log line appears.
    m.build()
    Logger.d("Marker", "Done ${m.title}")
}
