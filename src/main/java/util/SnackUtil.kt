package util

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackUtil {

    /**
     * Shows message in a snackbar at the bottom of the activity's content for a few seconds.
     */
    fun showMessage(activity: Activity, message: String) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        Snackbar.make(content, message, Snackbar.LENGTH_LONG).show()
    }
}
