package com.dorvodor.photographertools.common

import com.planitphoto.photo.entity.Marker

/**
 * The markers the user has selected on the map: the first and the second of a pair. Refreshing one
 * redraws it on the map after its fields changed.
 */
object MarkerSelection {
    var firstMarker: Marker? = null
    var secondMarker: Marker? = null

    fun refreshFirstMarker() {
        firstMarker?.let { MainActivity.map?.updateMarker(it) }
    }

    fun refreshSecondMarker() {
        secondMarker?.let { MainActivity.map?.updateMarker(it) }
    }
}
