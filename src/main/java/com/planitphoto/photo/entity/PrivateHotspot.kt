package com.planitphoto.photo.entity

import java.util.Date

/**
 * Another user's planned shot: where the camera stood, what it looked at and when.
 */
class PrivateHotspot {
    var cameraLatitude = 0.0
    var cameraLongitude = 0.0
    var sceneLatitude = 0.0
    var sceneLongitude = 0.0
    var centerBearing = 0.0
    var angleOfView = 0.0
    var cameraHeight = 0.0
    var markerHeight = 0.0
    var sceneHeight = 0.0
    var fromSeaLevel = false
    var planTime: Date? = null
    var objectId: String? = null
    var userName: String? = null

    /** Two hotspots are the same when they come from the same server record. */
    override fun equals(other: Any?): Boolean =
        this === other || (other is PrivateHotspot && objectId != null && objectId == other.objectId)

    override fun hashCode(): Int = objectId?.hashCode() ?: System.identityHashCode(this)
}
