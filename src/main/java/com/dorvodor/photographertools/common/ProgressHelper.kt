/*
 * Shows a shared loading progress bar while registered AsyncTasks are running and hides it once
 * the last task is removed. Adding a task starts a 1000 ms timer that shows the bar, unless the
 * bar is already visible and indeterminate. Each add also restarts a 120000 ms timeout. When the
 * timeout fires, every registered task is cancelled, the list is cleared and the bar switches to
 * an error state with a timeout message. Both timers fire on background threads, so their UI work
 * is posted through runOnUiThread. The task list is the state shared between these paths.
 */
package com.dorvodor.photographertools.common

import android.graphics.PorterDuff
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import util.SnackUtil
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.Vector

object ProgressHelper {

    /**
     * The list is synchronized because timer threads and callers on other threads read and change
     * it.
     */
    val mTasks : MutableList<AsyncTask<*, *, *>> = Collections.synchronizedList(Vector<AsyncTask<*, *, *>>())
    private var showTimer : Timer? = null
    private var timeoutTimer: Timer? = null

    private fun scheduleTimeout() {
        timeoutTimer?.cancel()
        timeoutTimer = Timer()
        // Each call cancels the previous timeout, so the 120000 ms count restarts from the most
        // recent added task.
        timeoutTimer!!.schedule(TimeoutTask(), 120000)
    }

    class DelayedShowTask : TimerTask() {
        override fun run() {
            MainActivity.shared.currentActivity().runOnUiThread {
                runShow()
            }
        }
        private fun runShow() {
            show()
        }
    }

    class TimeoutTask : TimerTask() {
        override fun run() {
            if (mTasks.size > 0) {
                // Cancelling works on a copied array rather than the live list, which other
                // threads may change during the loop.
                mTasks.toTypedArray().forEach {
                    it.cancel(true)
                }
            }
            mTasks.clear()

            MainActivity.shared.currentActivity().runOnUiThread {
               showTimeoutMessage()
            }
        }

        private fun showTimeoutMessage() {
            this@ProgressHelper.hide()
            this@ProgressHelper.showError()

            val context = MainActivity.shared
            val activity = MainActivity.shared.currentActivity()
            SnackUtil.showMessage(activity, context.currentActivity().getString(R.string.message_timeout))
        }
    }

    private fun scheduleShowTimer() {
        showTimer?.cancel()
        showTimer = Timer()
        showTimer!!.schedule(DelayedShowTask(), 1000)
    }

    private fun cancelShowTimer() {
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
    }

    private fun cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer!!.cancel()
            timeoutTimer = null
        }
    }

    fun addTask(asyncTask: AsyncTask<*, *, *>) {
        mTasks.add(asyncTask)
        if (mTasks.size > 0) {
            Log.i("Progress", "add task $asyncTask")
            val progressBar = MainActivity.shared.currentActivity().findViewById<ProgressBar>(R.id.loading_progress_bar)
            // No show is scheduled when the bar is already visible in indeterminate mode, so a
            // shown spinner is left in place.
            if (progressBar.visibility == View.GONE || !progressBar.isIndeterminate) {
                scheduleShowTimer()
            }
            scheduleTimeout()
        }
    }

    fun removeTask(asyncTask: AsyncTask<*, *, *>) {
        mTasks.remove(asyncTask)
        // The bar is hidden and both timers are stopped only after the final task leaves the list.
        if (mTasks.size == 0) {
            Log.i("Progress", "remove task $asyncTask")
            cancelShowTimer()
            cancelTimeoutTimer()
            val activity = MainActivity.shared.currentActivity()
            activity.runOnUiThread {
                hideOnUi()
            }
        }
    }

    private fun hideOnUi() {
        hide()
    }

    fun hide() {
        Log.i("Progress","hide progress")
        val progressBar = MainActivity.shared.currentActivity().findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar.visibility = View.GONE
    }

    fun show() {
        val progressBar = MainActivity.shared.currentActivity().findViewById<ProgressBar>(R.id.loading_progress_bar)
        // A delayed show that fires after every task has been removed does nothing.
        if (mTasks.size > 0) {
            Log.i("Progress","show progress")
            progressBar.isIndeterminate = true
            progressBar.progressDrawable.clearColorFilter()
            progressBar.visibility = View.VISIBLE
        }
    }

    fun showError() {
        Log.i("Progress","show error")
        val context = MainActivity.shared
        val progressBar = context.currentActivity().findViewById<ProgressBar>(R.id.loading_progress_bar)
        // The error state is a full, determinate bar tinted with the error colour; show() clears
        // that tint.
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressDrawable.setColorFilter(context.currentActivity().resources.getColor(R.color.error_value), PorterDuff.Mode.SRC_IN)
        progressBar.visibility = View.VISIBLE
    }
}
