/*
 * AltitudePoint with a mutable heading; copy goes through createRounded, which rounds latitude and
 * longitude to six places with StringUtils.round and keeps altitude and heading. Equality comes
 * from GeoPoint, so points differing only in heading are equal.
 */
package ephemeris.geo

import com.planitphoto.photo.StringUtils

class OrientedPoint(latitude: Double, longitude: Double, altitude: Double, var heading: Double) : AltitudePoint(latitude, longitude, altitude) {
    override fun copy(): OrientedPoint {
        return createRounded(latitude, longitude, altitude, heading)
    }

    companion object {
        fun createRounded(latitude: Double, longitude: Double, altitude: Double, heading: Double): OrientedPoint {
            return OrientedPoint(
                StringUtils.round(latitude, 6),
                StringUtils.round(longitude, 6),
                altitude,
                heading
            )
        }
    }
}
