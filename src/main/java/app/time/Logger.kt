package app.time

import android.util.Log

/**
 * The app's log, written to the Android log under the caller's tag. Each level has a long and a
 * short name. A null message is logged as an empty line.
 */
object Logger {

    fun d(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }

    fun debug(tag: String, msg: String?) = d(tag, msg)

    fun log(tag: String, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    fun warn(tag: String, msg: String?) {
        Log.w(tag, msg ?: "")
    }

    fun e(tag: String, msg: String?) {
        Log.e(tag, msg ?: "")
    }

    fun error(tag: String, msg: String?) = e(tag, msg)
}
