package app.ephemeris

import ephemeris.geo.TimedLatLng

/**
 * The ground path of a transit: where on the ground the sun (mode 0) or the moon (mode 1) stands
 * behind a moving object, each point timed (primary), and the two paths along the edges of the
 * disc (secondary, tertiary).
 */
class Transit {
    var mode = 0
    var primary: MutableList<TimedLatLng> = ArrayList()
    var secondary: List<TimedLatLng> = ArrayList()
    var tertiary: MutableList<TimedLatLng> = ArrayList()

    /** The z-index its tile overlay is drawn at: its mode, so a moon path lies over a sun path. */
    fun tileZoom(): Int = mode
}
