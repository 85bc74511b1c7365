package app.ephemeris

import com.planitphoto.photo.entity.CameraLocation

/** New camera locations, not yet on the server. */
object CameraLocationFactory {
    fun createCameraLocation(latitude: Double, longitude: Double): CameraLocation {
        val c = CameraLocation()
        c.latitude = latitude
        c.longitude = longitude
        return c
    }
}
