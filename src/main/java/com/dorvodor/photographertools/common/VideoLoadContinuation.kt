/*
 * Finishes a video load for a plan: it hides the progress tied to planUuid, then either shows the
 * loaded items in the panel and switches the button icon to close, or shows the video_all message
 * when the list is null.
 */
package com.dorvodor.photographertools.common

import android.widget.FrameLayout
import app.admin.LocationEntry as VideoInfo
import com.github.clans.fab.FloatingActionButton
import java.util.UUID

fun videoLoadContinuation(activity: MainActivity,
                          planUuid: UUID,
                          videoItems: List<VideoInfo>?,
                          videoPanel: FrameLayout,
                          button: FloatingActionButton) : Unit {
    activity.hideProgress(planUuid)
    // An empty but non-null list still takes the show branch.
    if (videoItems != null) {
        activity.showVideoItems(videoPanel, videoItems)
        button.setImageResource(R.drawable.button_close)
    } else {
        MainActivity.showMessage(activity, activity.resources.getString(R.string.video_all), null)
    }
}
