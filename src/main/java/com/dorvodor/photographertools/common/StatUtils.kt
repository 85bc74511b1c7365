package com.dorvodor.photographertools.common

import android.os.SystemClock
import android.util.Log

/**
 * Timing probes: start marks the start of a named step, end logs how long it took.
 */
object StatUtils {
    private const val TAG = "StatUtils"
    private val starts = HashMap<String, Long>()

    @JvmStatic
    fun start(name: String) {
        synchronized(starts) {
            starts[name] = SystemClock.elapsedRealtime()
        }
    }

    /** Does nothing for a name that was not started. */
    @JvmStatic
    fun end(name: String) {
        val started = synchronized(starts) { starts.remove(name) } ?: return
        Log.d(TAG, name + ": " + (SystemClock.elapsedRealtime() - started) + " ms")
    }
}
