/*
 * Holds the current map mode and tells registered listeners when it changes. Listeners are only
 * ever added: null ones are ignored, and a listener added twice is called twice.
 */
package com.dorvodor.photographertools.common

import map.MapMode

object OfflineMode {
    private var currentMode = MapMode.Map

    private val listeners = mutableListOf<MainActivityCallbacks>()

    @JvmStatic
    fun addListener(listener: MainActivityCallbacks?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    @JvmStatic
    val isOfflineGrids: Boolean
        get() = currentMode == MapMode.OfflineGrids

    private fun notifyPlanChanged(oldPlan: MapMode, newPlan: MapMode) {
        for (listener in listeners) {
            listener.onPlanChanged(oldPlan, newPlan)
        }
    }

    private fun notifyModeChanged(oldMode: MapMode, newMode: MapMode) {
        for (listener in listeners) {
            listener.onModeChanged(oldMode, newMode)
        }
    }

    @JvmStatic
    var mode: MapMode
        get() = currentMode
        set(mode) {
            // Setting the same mode notifies nobody. onModeChanged runs before currentMode is
            // updated and onPlanChanged runs after it. So, going from Map to OfflineGrids,
            // isOfflineGrids reads false in the first callback and true in the second.
            if (mode != currentMode) {
                val oldMode = currentMode
                notifyModeChanged(oldMode, mode)
                currentMode = mode
                notifyPlanChanged(oldMode, mode)
            }
        }
}
