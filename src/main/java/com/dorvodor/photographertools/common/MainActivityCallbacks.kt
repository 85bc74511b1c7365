package com.dorvodor.photographertools.common

import map.MapMode

/** Told when the map mode changes (OfflineMode): before the change, then after it. */
interface MainActivityCallbacks {
    fun onModeChanged(oldMode: MapMode, newMode: MapMode)
    fun onPlanChanged(oldPlan: MapMode, newPlan: MapMode)
}
