/*
 * Saves a Video record through the Parse client under a unique title, then asks the activity to
 * show its tutorials. It polls the main looper until the video panel becomes visible and reads the
 * panel's first child as a ListView. The test checks that the adapter's items include the saved
 * title, that the loading bar is gone, and that a click on the video button hides the panel again.
 */
package com.dorvodor.photographertoolsall

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J32: the tutorial videos from the server (stubs/parse-server/start.sh) listed over the map. */
@RunWith(RobolectricTestRunner::class)
class TutorialVideosTest {
    @Test
    fun theVideosOfTheLanguageAreListedAndTheButtonClosesTheList() {
        val activity = EditionStart.start()
        // The nanosecond suffix gives each run its own title, so a record saved by an earlier run
        // cannot satisfy the search below.
        val title = "Video " + System.nanoTime()
        ParseObject("Video").apply { put("key", title); put("title", title); put("url", "https://example.com/v"); put("locale", "en") }.save()

        activity.showTutorials()
        val panel = activity.findViewById<FrameLayout>(R.id.video_panel)
        // Up to 200 rounds of 50 ms, about ten seconds, give the background fetch time to finish;
        // idling the main looper lets posted UI updates run. On timeout the loop just ends, and
        // the cast or the search below fails.
        for (i in 0 until 200) {
            if (panel.visibility == View.VISIBLE) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val list = panel.getChildAt(0) as ListView
        assertTrue((0 until list.adapter.count).any { list.adapter.getItem(it) == title })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_progress_bar).visibility)

        activity.findViewById<View>(R.id.video_button).performClick()
        assertEquals(View.GONE, panel.visibility)
    }
}
