package app.time

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError

/**
 * Start-up licence check of an activity, around PiracyChecker. start sets the activity's layout,
 * runs onStartup, then asks the checker. A licensed answer stores the verified flag the first
 * time (isVerified / storeVerifiedFlag) and calls onLicensed; a refusal calls onPiracyCheckerError.
 * The status view is shown while the answer is awaited, and onPostCheck runs after either answer.
 * A stored verified flag never replaces the check: the checker is asked on every start.
 *
 * code, key and debug are handed to the checker: the request code, the licence key and its debug
 * switch.
 */
abstract class MapInfoHelper(
    private val activity: Activity,
    private val code: Int,
    private val key: String,
    private val debug: Boolean
) {
    private var checker: PiracyChecker? = null

    abstract fun getLayoutId(): Int

    /** The view shown while the licence answer is awaited. */
    abstract fun getStatusViewId(): Int

    abstract fun onLicensed()

    abstract fun isVerified(): Boolean

    abstract fun storeVerifiedFlag()

    /** Called on a licensed answer when the verified flag was already stored. */
    abstract fun onVerifiedAlready()

    abstract fun onPiracyCheckerError(piracyCheckerError: PiracyCheckerError)

    fun activity(): Activity = activity

    /** The checker of the running check, null before start. */
    fun config(): PiracyChecker? = checker

    /**
     * Runs the start-up and then the check. When onStartup reports a failed start-up, the activity
     * is closed instead, so the app never runs without the check.
     */
    fun start(bundle: Bundle?) {
        if (onStartup(bundle)) {
            check()
        } else {
            activity.finish()
        }
    }

    /** Sets the layout and shows the status view; true when the start-up went on. */
    open fun onStartup(bundle: Bundle?): Boolean {
        activity.setContentView(getLayoutId())
        activity.findViewById<View>(getStatusViewId())?.visibility = View.VISIBLE
        return true
    }

    open fun onPostCheck() {
        activity.findViewById<View>(getStatusViewId())?.visibility = View.GONE
    }

    private fun check() {
        val piracyChecker = PiracyChecker(activity, key, code, debug)
        checker = piracyChecker
        piracyChecker.callback(
            {
                if (isVerified()) {
                    onVerifiedAlready()
                } else {
                    storeVerifiedFlag()
                }
                onLicensed()
                onPostCheck()
            },
            { error ->
                onPiracyCheckerError(error)
                onPostCheck()
            }
        ).start()
    }
}
