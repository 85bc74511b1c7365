/*
 * GeoPoint that also carries an altitude; copy builds a new point through createRounded, which
 * rounds latitude and longitude to six places with StringUtils.round and keeps the altitude
 * unchanged.
 */
package ephemeris.geo

import com.planitphoto.photo.StringUtils

open class AltitudePoint(latitude: Double, longitude: Double, val altitude: Double) : GeoPoint(latitude, longitude) {
    public override fun copy(): AltitudePoint {
        return createRounded(latitude, longitude, altitude)
    }

    companion object {
        fun createRounded(latitude: Double, longitude: Double, altitude: Double): AltitudePoint {
            return AltitudePoint(
                StringUtils.round(latitude, 6),
                StringUtils.round(longitude, 6),
                altitude
            )
        }
    }
}
