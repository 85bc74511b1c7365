package helpers

import android.app.Activity
import android.widget.TextView
import app.time.AppStoreHelper

/** Fills the about rows of a help screen; a row the layout lacks is skipped. */
object AboutHelper {

    fun bindApplicationName(activity: Activity, id: Int) {
        activity.findViewById<TextView?>(id)?.text = activity.applicationInfo.loadLabel(activity.packageManager)
    }

    /** "Version 1.0": the label, then the installed versionName. */
    fun bindVersion(activity: Activity, id: Int, labelRes: Int) {
        val version = AppStoreHelper.getAppVersion(activity) ?: return
        activity.findViewById<TextView?>(id)?.text = activity.getString(labelRes) + " " + version
    }

    fun bindCopyright(activity: Activity, id: Int, textRes: Int) {
        activity.findViewById<TextView?>(id)?.setText(textRes)
    }
}
