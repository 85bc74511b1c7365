package com.planitphoto.photo.entity

import ephemeris.geo.GeoPoint

/**
 * A landmark the community photographs: a place with a height, its popularity and, once stored on
 * the server, its Parse record. x and y are the latitude and longitude, as the 1° tile caches use
 * them.
 */
open class Landmark {
    var latitude = 0.0
    var longitude = 0.0
    var name: String? = null
    var height = 0.0
    var elevation = Double.NaN
    var popularity = 0
    var objectId: String? = null
    var parseObject: Any? = null

    val x: Double get() = latitude
    val y: Double get() = longitude
    val position: GeoPoint get() = GeoPoint(latitude, longitude)

    fun name(): String? = name

    /** The name, as plan names show a landmark. */
    override fun toString(): String = name ?: ""

    /** Stored ones are the same when their records are; others when they stand on the same spot. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        other as Landmark
        return if (objectId != null || other.objectId != null) objectId == other.objectId
        else latitude == other.latitude && longitude == other.longitude
    }

    override fun hashCode(): Int = objectId?.hashCode() ?: (latitude.hashCode() * 31 + longitude.hashCode())
}
