/*
 * Keeps MainActivity.shared.mVisibleMarkers, the id-to-marker record of what is on the map, in
 * step with the view, the filters and plan mode. updateVisibleMarkers adds markers that enter the
 * view and refreshes ones already recorded, in batches capped by counter. refreshMarkerVisibility
 * walks the record and drops entries that no longer qualify. Both share that record, so a marker
 * dropped by one can be added again by a later call of the other.
 */
package com.dorvodor.photographertools.common

import app.admin.ParseUtils
import app.location.MapController
import com.planitphoto.photo.entity.Marker
import data.DataManager

object MarkerVisibilityHelper {
    fun updateVisibleMarkers(map: MapController, displayMarkers: MutableList<Marker>, counter: Int) {
        var markerFilter = DataManager.getMarkerFilter()
        var c = 0
        for (i in 0 until displayMarkers.size) {
            val marker = displayMarkers[i]
            // Only markers inside the current map view are handled; the others are skipped and not
            // counted.
            if (MainActivity.shared.instance.isInMapView(marker.position)) {
                val markerId = marker.key
                // An unrecorded marker is added only if it passes the filter. If the map returns
                // null, it stays unrecorded and is tried again on a later call.
                if (!MainActivity.shared.mVisibleMarkers.contains(markerId)) {
                    if (!DataManager.isFilteredOut(marker, markerFilter)) {
                        c++
                        val m = map.addMarker(MarkerHelper.passThrough(marker))
                        if (m != null) MainActivity.shared.mVisibleMarkers[markerId] = m
                    }
                } else {
                    if (!DataManager.isHidden(marker)) {
                        c++
                        // The reloaded copy takes over the shown marker's pin, so a tap or drag on the pin finds it.
                        MainActivity.shared.mVisibleMarkers[markerId] = MarkerHelper.passThrough(marker).setMapObject(MainActivity.shared.mVisibleMarkers[markerId]!!.mapObject)
                    } else {
                        // A recorded marker that is now hidden is passed to setMarkerVisible and
                        // dropped from the record.
                        map.setMarkerVisible(marker, true)
                        MainActivity.shared.mVisibleMarkers.remove(markerId)
                    }
                }

                // c counts markers added or refreshed, so with counter = 50 the loop stops after
                // the 51st and leaves the rest for a later call.
                if (c > counter) break
            }
        }
    }

    fun refreshMarkerVisibility(map: MapController) {
        // Ids are collected here and removed after the loop, so the key set is not changed while
        // it is being iterated.
        val obsolete = HashSet<String?>()
        var b = map.getVisibleRegion()

        if (b != null && b.southwest != null && b.northeast != null) {

            var markerFilter = DataManager.getMarkerFilter()

            for (markerId in MainActivity.shared.mVisibleMarkers.keys) {

                // the selected marker and the cached search markers are never removed
                if (markerId == null
                        || ((MainActivity.shared.currentMarker == null || markerId != MainActivity.shared.currentMarker?.key)
                        && (MarkerFinder.getCachedSearchMarker() == null || markerId != MarkerFinder.getCachedSearchMarker()?.key)
                        && (MarkerFinder.getCachedMarker() == null || markerId != MarkerFinder.getCachedMarker()?.key))) {
                    val m = MainActivity.shared.mVisibleMarkers[markerId]

                    if (m != null) {
                        // A plan marker is dropped unless plan mode is on, its plan exists, a
                        // current plan is set, and that plan's id equals the marker plan's uuid.
                        if (m.isPlanMarker) {
                            if (!MainActivity.shared.mode.isPlanMode || m.planId == 0L || DataManager.getPlan(m.planId) == null) {
                                map.setMarkerVisible(m, false)
                                obsolete.add(markerId)
                                continue
                            }

                            if (PlanManager.currentPlan.id == null) {
                                map.setMarkerVisible(m, false)
                                obsolete.add(markerId)
                                continue
                            }

                            val currentPlanId = PlanManager.currentPlan.id

                            if (currentPlanId != DataManager.getPlan(m.planId)!!.uuid) {
                                map.setMarkerVisible(m, false)
                                obsolete.add(markerId)
                                continue
                            }
                        }

                        // Plan markers that passed the checks above skip this first rule. The
                        // first matching rule drops the marker: own markers turned off, filtered
                        // out, external markers turned off, flag markers while markerFilterMode is
                        // 1, or outside the view.
                        if (!m.isExternal && !MainActivity.shared.isShowOwnMarkers && !m.isPlanMarker) {
                            map.setMarkerVisible(m, true)
                            obsolete.add(markerId)
                        } else if (DataManager.isFilteredOut(m, markerFilter)) {
                            map.setMarkerVisible(m, true)
                            obsolete.add(markerId)
                        } else if (m.isExternal && (!MainActivity.shared.isShowExternalMarkers || !MainActivity.shared.isExternalLayerVisible)) {
                            map.setMarkerVisible(m, true)
                            obsolete.add(markerId)
                        } else if (ParseUtils.isMarkerFlag(m) && MainActivity.shared.markerFilterMode == 1) {
                            map.setMarkerVisible(m, true)
                            obsolete.add(markerId)
                        } else if (!MainActivity.shared.instance.isInMapView(m.position)) {
                            map.setMarkerVisible(m, true)
                            obsolete.add(markerId)
                        }
                    }
                }
            }

            for (k in obsolete) {
                MainActivity.shared.mVisibleMarkers.remove(k)
            }
        }
    }
}
