/*
 * Converts between latitude/longitude in radians and UTM zone, hemisphere, easting and northing,
 * passing the projection to TransverseMercatorCoord with a per-zone central meridian. Each call
 * returns a bit mask of error flags. Once a call's input checks pass, it stores its outputs in the
 * read-only properties; if it fails before that, they keep earlier values. fromLatLon fills zone,
 * hemisphere, easting, northing and the central meridian, and fromUtm fills latitude, longitude
 * and the central meridian.
 */
package geo.utm

import geometry.GeoAngle

class UtmConverter {

    private val semiMajorAxis = 6378137.0
    private val flattening = 0.0033528106647474805

    private var zoneOverride = 0L

    var easting = 0.0
        private set
    var northing = 0.0
        private set
    var hemisphere: String? = null
        private set
    var zone: Int = 0
        private set
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set
    private var centralMeridian = 0.0

    fun getCentralMeridian(): Double = centralMeridian

    // Returns a bit mask of error flags, 0 when the conversion succeeded.
    fun fromLatLon(latitude: Double, longitude: Double): Long {
        var longitude = longitude
        var localError = 0L

        // Flag 0x1 marks a latitude outside the fixed range and 0x2 a longitude outside it. Either
        // one skips the conversion and leaves every property untouched.
        if ((latitude < -1.43116998663535) || (latitude > 1.5009831567151233)) {
            localError = localError or 0x1L
        }
        if ((longitude < -Math.PI) || (longitude > 2.0 * Math.PI)) {
            localError = localError or 0x2L
        }
        if (localError == 0L) {
            if (longitude < 0.0) {
                // A negative longitude is shifted up by this constant, so later steps see only
                // non-negative values.
                longitude += 6.283185307279586
            }
            // Both degree values truncate toward zero, so 63.9 becomes 63. The special-zone rules
            // below test these whole degrees.
            val latitudeDegrees = (latitude * 180.0 / Math.PI).toLong()
            val longitudeDegrees = (longitude * 180.0 / Math.PI).toLong()
            // Example: 10° east gives 31 + 1.67, truncated to 32. 3° west is first shifted to
            // about 357°, then 59.5 - 29 gives 30.
            var zoneNumber = if (longitude < Math.PI) {
                (31.0 + longitude * 180.0 / Math.PI / 6.0).toLong()
            } else {
                (longitude * 180.0 / Math.PI / 6.0 - 29.0).toLong()
            }
            if (zoneNumber > 60L) {
                zoneNumber = 1L
            }

            // special zones for some latitude/longitude ranges
            if ((latitudeDegrees > 55L) && (latitudeDegrees < 64L) && (longitudeDegrees > -1L) && (longitudeDegrees < 3L)) {
                zoneNumber = 31L
            }
            if ((latitudeDegrees > 55L) && (latitudeDegrees < 64L) && (longitudeDegrees > 2L) && (longitudeDegrees < 12L)) {
                zoneNumber = 32L
            }
            if ((latitudeDegrees > 71L) && (longitudeDegrees > -1L) && (longitudeDegrees < 9L)) {
                zoneNumber = 31L
            }
            if ((latitudeDegrees > 71L) && (longitudeDegrees > 8L) && (longitudeDegrees < 21L)) {
                zoneNumber = 33L
            }
            if ((latitudeDegrees > 71L) && (longitudeDegrees > 20L) && (longitudeDegrees < 33L)) {
                zoneNumber = 35L
            }
            if ((latitudeDegrees > 71L) && (longitudeDegrees > 32L) && (longitudeDegrees < 42L)) {
                zoneNumber = 37L
            }
            if (zoneOverride != 0L) {
                if (((zoneNumber == 1L) && (zoneOverride == 60L)) || ((zoneNumber == 60L) && (zoneOverride == 1L))) {
                    zoneNumber = zoneOverride
                } else if ((zoneNumber - 1L <= zoneOverride) && (zoneOverride <= zoneNumber + 1L)) {
                    zoneNumber = zoneOverride
                } else {
                    localError = localError or 0x40L
                }
            }
            if (localError == 0L) {
                var meridian: Double
                if (zoneNumber >= 31L) {
                    // Zone 32 gives 6·32 - 183 = 9°. Zone 30 gives 6·30 + 177 = 357°, a meridian
                    // west of zero written as a positive angle.
                    meridian = (6L * zoneNumber - 183L).toDouble() * Math.PI / 180.0
                } else {
                    meridian = (6L * zoneNumber + 177L).toDouble() * Math.PI / 180.0
                }
                // Zone and meridian are stored before the projection, so they are updated even if
                // the projection throws.
                zone = zoneNumber.toInt()
                centralMeridian = meridian
                var falseNorthing: Double
                if (latitude < 0.0) {
                    // The southern branch uses a false northing of 1.0E7. A latitude of exactly 0
                    // counts as north.
                    hemisphere = "gov.nasa.worldwind.Coordinates.South"
                    falseNorthing = 1.0E7
                } else {
                    hemisphere = "gov.nasa.worldwind.Coordinates.North"
                    falseNorthing = 0.0
                }
                try {
                    val coord = TransverseMercatorCoord.fromLatLon(
                        GeoAngle.fromRadians(latitude),
                        GeoAngle.fromRadians(longitude),
                        semiMajorAxis,
                        flattening,
                        GeoAngle.fromRadians(0.0),
                        GeoAngle.fromRadians(meridian),
                        500000.0,
                        falseNorthing,
                        0.9996,
                    )
                    easting = coord.easting
                    northing = coord.northing
                    // Easting and northing are stored before these range checks, so a result
                    // flagged 0x4 or 0x8 still leaves the computed values readable.
                    if ((easting < 100000.0) || (easting > 900000.0)) {
                        localError = localError or 0x4L
                    }

                    if ((northing < 0.0) || (northing > 1.0E7)) {
                        localError = localError or 0x8L
                    }
                } catch (e: Exception) {
                    // This is an assignment, not an OR: a projection exception replaces any flags
                    // with 0x200 alone.
                    localError = 0x200L
                }
            }
        }
        return localError
    }

    // Returns a bit mask of error flags, 0 when the conversion succeeded.
    fun fromUtm(utmZone: Long, hemisphere: String, easting: Double, northing: Double): Long {
        var localError = 0L

        // All four input checks run, so flags combine. For example, zone 0 with a bad hemisphere
        // gives 0x30.
        if ((utmZone < 1L) || (utmZone > 60L)) {
            localError = localError or 0x10L
        }
        if ((easting < 100000.0) || (easting > 900000.0)) {
            localError = localError or 0x4L
        }

        val validHemisphere = hemisphere == "gov.nasa.worldwind.Coordinates.South" || hemisphere == "gov.nasa.worldwind.Coordinates.North"
        if (!validHemisphere) {
            localError = localError or 0x20L
        }
        if ((northing < 0.0) || (northing > 1.0E7)) {
            localError = localError or 0x8L
        }
        if (localError == 0L) {
            if (utmZone >= 31L) {
                centralMeridian = (6L * utmZone - 183L).toDouble() * Math.PI / 180.0
            } else {
                centralMeridian = (6L * utmZone + 177L).toDouble() * Math.PI / 180.0
            }
            // Only the two valid hemisphere names reach this point, so anything but South means
            // north.
            val falseNorthing = if (hemisphere == "gov.nasa.worldwind.Coordinates.South") 1.0E7 else 0.0
            try {
                val coord = TransverseMercatorCoord.fromEastingNorthing(
                    easting,
                    northing,
                    GeoAngle.fromRadians(0.0),
                    GeoAngle.fromRadians(centralMeridian),
                    500000.0,
                    falseNorthing,
                    0.9996,
                )
                // Latitude and longitude are stored before the range check. An out-of-range
                // latitude sets 0x8, the same flag as a bad northing.
                latitude = coord.latitude.radians
                longitude = coord.longitude.radians
                if ((latitude < -1.43116998663535) || (latitude > 1.5009831567151233)) {
                    localError = localError or 0x8L
                }
            } catch (e: Exception) {
                localError = 0x200L
            }
        }
        return localError
    }

    companion object
}
