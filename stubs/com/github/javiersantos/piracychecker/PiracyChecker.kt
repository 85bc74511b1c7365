/*
 * Stand-in for the licence checker library (com.github.javiersantos.piracychecker, not served by
 * Maven Central), with the members its caller uses (app.time.MapInfoHelper); not the library's
 * code. It stands for a licence server that ALWAYS refuses: start() answers NOT_LICENSED, whatever
 * the key, request code, debug switch or store setting, and never calls the allow callback.
 */
package com.github.javiersantos.piracychecker

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError

@Suppress("UNUSED_PARAMETER")
class PiracyChecker(context: Context, licenseKey: String, requestCode: Int, debug: Boolean) {
    /** Whether installs from other stores are accepted. The stand-in refuses either way. */
    var otherStoresEnabled: Boolean = false

    private var doNotAllow: ((PiracyCheckerError) -> Unit)? = null

    /** Sets what runs when the app is licensed and when it is not. */
    @Suppress("UNUSED_PARAMETER")
    fun callback(allow: () -> Unit, doNotAllow: (PiracyCheckerError) -> Unit): PiracyChecker {
        this.doNotAllow = doNotAllow
        return this
    }

    /** Starts the check; the answer, always a refusal, arrives later on the main thread. */
    fun start() {
        val onRefused = doNotAllow
        Handler(Looper.getMainLooper()).post {
            onRefused?.invoke(PiracyCheckerError.NOT_LICENSED)
        }
    }
}
