/*
 * Fetches a per-author marker count map, moves to the UI thread and shows the authors as a
 * close-only list dialog. Each row holds the name, two tabs and the count. A null or empty map
 * shows a toast instead.
 */
package app.admin

import android.app.Activity
import app.time.DialogHelper
import app.time.Logger
import app.time.ToastHelper
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.StringRes
import java.util.Locale

/**
 * Displays markers by author ranking
 */
internal fun loadRanking(activity: Activity) {
    AdminActions.fetchMarkers { markersByUserMap -> showRanking(activity, markersByUserMap) }
}

internal fun showRanking(
    activity: Activity,
    markersByUserMap: MutableMap<String, Int?>?,
) {
    // The dialog is posted through the UI thread of MainActivity.shared.activity, while the
    // activity passed in is still the one used to build the toast or dialog.
    MainActivity.shared.activity.runOnUiThread(Runnable {
        showRankingDialog(
            markersByUserMap,
            activity
        )
    })
}

internal fun showRankingDialog(
    markersByUserMap: MutableMap<String, Int?>?,
    activity: Activity
) {
    if (markersByUserMap == null || markersByUserMap.isEmpty()) {
        val message = activity.resources.getString(StringRes.message_no_markers)
        ToastHelper.toast(activity, message)
        return
    }

    val markerCounts: MutableList<String?> = ArrayList<String?>()
    // This loop empties the caller's map. Each pass formats the author that pickTopAuthor returns
    // and then removes that key, so rows appear in the order pickTopAuthor yields them, and
    // removal is what ends the loop.
    while (!markersByUserMap.isEmpty()) {
        val userName = AdminActions.pickTopAuthor(markersByUserMap)
        val message = String.format(
            Locale.getDefault(), "%s\t\t%d",
            userName, markersByUserMap[userName]
        )

        markerCounts.add(message)
        markersByUserMap.remove(userName)

        Logger.d("Ranking", message)
    }
    // The click handler does nothing, so the list is for display only.
    DialogHelper.showChoiceDialog(
        activity,
        markerCounts.toTypedArray(),
        StringRes.title_markers_by_author,
        { index -> },
        StringRes.action_close
    )
}
