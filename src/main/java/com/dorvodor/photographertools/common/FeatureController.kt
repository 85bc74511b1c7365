package com.dorvodor.photographertools.common

/**
 * What shows the state of the paid features on the main screen (the drawer's upgrade rows, the
 * rows a locked feature hides). MainActivity.featureController holds it once it is built; refresh
 * runs when a purchase or subscription changes.
 */
fun interface FeatureController {
    fun refresh()
}
