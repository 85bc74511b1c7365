/*
 * Orders markers by priority descending, then by secondaryPriority descending, then by an
 * ascending category rank. For equal priorities, travel markers come first, then nature, terrain,
 * building, general and all other markers.
 */
package com.dorvodor.photographertools.common

import com.planitphoto.photo.entity.Marker
import com.dorvodor.photographertools.common.MarkerHelper as MarkerTypes
import java.util.Comparator

class MarkerComparator : Comparator<Marker> {

    /**
     * Clamps d/1000000 to at most 9 so that building ranks stay within 30..39; for example,
     * 2,500,000 gives 2 and 12,000,000 gives 9.
     */
    private fun distanceBucket(d: Double): Int {
        val temp = (d / 1000000).toInt()
        return if (temp > 9) {
            9
        } else {
            temp
        }
    }

    private fun categoryRank(m: Marker): Int {
        return when {
            MarkerTypes.isTravel(m.category) -> 0

            MarkerTypes.isNature(m.category) -> 10

            MarkerTypes.isTerrain(m.category) -> 20

            MarkerTypes.isBuilding(m.category) -> 30 + distanceBucket(m.distance)

            MarkerTypes.isGeneral(m.category) -> 40

            else -> 50
        }
    }

    fun compareMarkers(o1: Marker, o2: Marker): Int {
        return when {
            // The arguments are swapped to get a descending order: priority 5 against 3 gives
            // compareInts(3, 5) = -1, so 5 sorts first.
            o1.priority != o2.priority -> compareInts(o2.priority, o1.priority)
            o1.secondaryPriority != o2.secondaryPriority -> compareInts(o2.secondaryPriority, o1.secondaryPriority)
            else -> compareInts(categoryRank(o1), categoryRank(o2))
        }
    }

    override fun compare(o1: Marker, o2: Marker): Int = compareMarkers(o1, o2)

    companion object {
        fun compareInts(i: Int, i1: Int): Int {
            return when {
                i < i1 -> -1
                i == i1 -> 0
                else -> 1
            }
        }
    }
}
