package map

import com.dorvodor.photographertools.common.MainActivity

/**
 * The simulation state over the main map (MainActivity.getSimulateState): whether it is active,
 * and the calls that pause, resume and redraw the map under it.
 */
class MapFragment(private val activity: MainActivity) {
    private var active = true

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun pauseMap() {
        MainActivity.getMap()?.onPause()
    }

    fun resumeMap() {
        MainActivity.getMap()?.onResume()
    }

    /** Redraws the map with its markers and layers while the simulation is active. */
    fun refreshView(animate: Boolean) {
        if (active) {
            activity.refreshMap()
        }
    }

    /** After a camera setting changed: redraws the view. */
    fun update(animate: Boolean) {
        refreshView(animate)
    }

    /** After the elevation service changed: redraws the view. */
    fun refresh(force: Boolean) {
        refreshView(force)
    }
}
