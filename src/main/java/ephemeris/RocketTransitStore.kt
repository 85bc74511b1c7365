package ephemeris

import app.ephemeris.EphemerisFragment
import app.ephemeris.RocketTransitState
import astro.ResultKeys
import time.TimeUtils

/** The alignments the last search found (RocketTransitState's items: maps holding a time under ResultKeys.timeKey()). */
object RocketTransitStore {
    private var result: RocketTransitState? = null

    fun getResult(): RocketTransitState? = result

    /** The alignment at index is chosen: the clock goes to its time and the pages show it. */
    fun selectResult(index: Int, fragment: EphemerisFragment) {
        val item = result?.getItems()?.getOrNull(index) as Map<*, *>? ?: return
        (item[ResultKeys.timeKey()] as Long?)?.let { TimeUtils.setTime(it, false) }
        fragment.refreshAll()
    }
}
