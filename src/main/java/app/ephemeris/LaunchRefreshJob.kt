/*
 * Loads the fragment's data, then updates its views on the main dispatcher.
 */
package app.ephemeris

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EphemerisFragment.launchRefreshJob() {
    loadData()

    withContext(Dispatchers.Main) {
        updateViews(false, true)
    }

}
