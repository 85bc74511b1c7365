package com.planitphoto.photo.entity

/**
 * A spot a landmark is photographed from, with the landmark it looks at.
 */
class CameraLocation : Landmark() {
    var landmark: Landmark? = null
    var landmarkLatitude = 0.0
    var landmarkLongitude = 0.0
}
