package app.ephemeris

import aurora.AuroraRepository

import app.time.DateRangeChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import time.TimeUtils
import kotlin.math.abs

/**
 * The time the aurora page shows: the app clock's. Setting it loads the aurora data for that
 * time: the live SWPC forecast near now and ahead, the archived forecast of a past time.
 */
object ForecastClock {
    /** How far from now a forecast still counts as the one for the chosen time. */
    private const val LIVE_WINDOW = 3_600_000L

    fun currentTime(): Long = TimeUtils.currentTime()

    /**
     * Starts loading the data of [time] unless a load is running. The data counts as from cache,
     * shown for a time it was not made for, unless [time] lies within an hour of now.
     */
    fun setTime(time: Long) {
        val repository = AuroraRepository.getInstance()
        if (repository.refreshing) return
        repository.refreshing = true
        val now = DateRangeChecker.now()
        val past = time < now - LIVE_WINDOW
        repository.isFromCache = abs(time - now) > LIVE_WINDOW
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AuroraRepository.refreshAll()
            } catch (e: Exception) {
                // Kp lists that cannot be had stay unknown; the aurora map is loaded all the same.
            }
            try {
                if (past) repository.loadArchive(time) else repository.loadOvation()
            } catch (e: Exception) {
                // An unreachable service leaves the data there is; the listeners redraw with it.
                repository.refreshing = false
                withContext(Dispatchers.Main) { repository.notifyListeners() }
            }
        }
    }
}
