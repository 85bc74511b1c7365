package helpers

import android.app.Activity
import android.widget.TextView
import app.time.AppStoreHelper
import com.dorvodor.photographertools.common.MainActivity

/** The "check for updates" row: a Google Play build opens its store page, any other downloads its update. */
object VersionChecker {

    fun bindCheckVersion(activity: Activity, id: Int, textRes: Int) {
        val view = activity.findViewById<TextView?>(id) ?: return
        view.setText(textRes)
        view.setOnClickListener {
            if (MainActivity.isGooglePlayBuild()) {
                AppStoreHelper.openStorePage(activity, activity.packageName)
            } else {
                MainActivity.getInstance().downloadUpdate()
            }
        }
    }
}
