/*
 * Creates view listeners and keeps per-key timestamps so that repeated actions can be throttled.
 */
package com.dorvodor.photographertools.common

import android.view.View
import app.time.NetworkUtils

object ListenerFactory {

    private var lastClicks: HashMap<String, Long> = hashMapOf()

    fun throttle(key: String, threshold: Long, callback: () -> Unit) {
        val lastClick = lastClicks[key]
        val now = System.currentTimeMillis()
        // threshold is in seconds and times are in milliseconds. A call runs only when strictly
        // more than threshold seconds have passed, so with threshold 2 a call 2000 ms after the
        // last one is skipped.
        if (lastClick == null || now - lastClick > threshold * 1_000) {
            callback()
            lastClicks[key] = now
        }
    }

    fun clickListener(callback: (View) -> Unit): View.OnClickListener {
        return View.OnClickListener { view -> callback(view) }
    }

    fun longClickListener(callback: (View) -> Boolean): View.OnLongClickListener {
        return View.OnLongClickListener { view ->
            val ret = callback(view)
            // The callback's result is returned either way. Feedback is added only when the
            // callback returns true.
            if (ret && MainActivity.shared.isSettingM5()) {
                NetworkUtils.performFeedback(view.context)
            }
            ret
        }
    }
}
