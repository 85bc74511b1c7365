package helpers

import android.app.Activity
import android.widget.TextView
import app.time.AppStoreHelper

/** The "check for updates" row: it opens the app's store page, where a newer version shows. */
object VersionChecker {

    fun bindCheckVersion(activity: Activity, id: Int, textRes: Int) {
        val view = activity.findViewById<TextView?>(id) ?: return
        view.setText(textRes)
        view.setOnClickListener { AppStoreHelper.openStorePage(activity, activity.packageName) }
    }
}
