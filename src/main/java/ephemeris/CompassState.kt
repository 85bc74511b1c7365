package ephemeris

import app.ephemeris.SeekerResults

/** The finder's results (times found, with the rows its list shows) and the one the clock stands on. */
object CompassState {
    private var selectedIndex = -1
    private val finderResult = SeekerResults()

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun getFinderResult(): SeekerResults = finderResult
}
