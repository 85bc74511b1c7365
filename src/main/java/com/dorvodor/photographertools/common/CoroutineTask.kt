package com.dorvodor.photographertools.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs onPreExecute and the result callbacks on the main thread, and doInBackground on
 * Dispatchers.IO. The type parameters are AsyncTask's; progress values are always Ints.
 */
abstract class CoroutineTask<Params, Progress, Result> {
    private var job: Job? = null
    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onPreExecute() {}
    open fun onPostExecute(result: Result) {}
    open fun onCancelled(result: Result) {}
    open fun onProgressUpdate(vararg values: Int) {}

    fun cancel(interrupt: Boolean) {
        job?.cancel()
    }

    /**
     * Each call launches a new job and replaces the one used by cancel and isCancelled.
     */
    fun execute(vararg params: Params) {
        job = CoroutineScope(Dispatchers.Main).launch {
            // Once started, the task runs to its end, so that a cancelled one gets onCancelled.
            withContext(NonCancellable) {
                onPreExecute()
                val result = withContext(Dispatchers.IO) { doInBackground(*params) }
                if (job != null && job!!.isCancelled) {
                    onCancelled(result)
                } else {
                    onPostExecute(result)
                }
            }
        }
    }

    /**
     * Returns false until execute has been called.
     */
    val isCancelled: Boolean
        get() = job?.isCancelled ?: false

    protected fun publishProgress(vararg values: Int) {
        // Progress is posted to the main thread, so onProgressUpdate runs later, not inside the
        // caller.
        CoroutineScope(Dispatchers.Main).launch {
            onProgressUpdate(*values)
        }
    }
}
