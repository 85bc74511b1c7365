/*
 * Runs the author ranking and the loading of server markers against a live Parse server. Users and
 * markers are made through the Parse SDK before the edition activity starts. The server keeps data
 * between runs, so each user name and marker spot is made unique from nanoTime. The UI is polled
 * by idling the main looper with short sleeps until the expected dialog or map mark shows. The
 * last test calls showRankingDialog directly with an empty map and makes no server call.
 */
package app.admin

import android.os.Looper
import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.MainActivity
import com.dorvodor.photographertools.common.PlanManager
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertoolsall.EditionStart
import com.dorvodor.photographertoolsall.R
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import mapstub.StubMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J31: the markers-by-author ranking and the server's markers near the view, against the local parse-server (stubs/parse-server/start.sh). */
@RunWith(RobolectricTestRunner::class)
class AuthorRankingTest {
    /**
     * Signs up a new user and saves the given number of markers at 47, 8 with that user as author.
     * It then logs out, so the activity starts with no user, and returns the user name.
     */
    private fun author(markers: Int): String {
        val user = ParseUser()
        user.username = "r" + System.nanoTime()
        user.setPassword("secret123")
        user.email = user.username + "@example.com"
        user.signUp()
        repeat(markers) {
            val m = ParseObject("Marker")
            m.put("location", ParseGeoPoint(47.0, 8.0))
            m.put("name", "m$it")
            m.put("author", user)
            m.save()
        }
        ParseUser.logOut()
        return user.username
    }

    @Test
    fun rankingListsAuthorsByTheirMarkerCount() {
        // Parse must be initialized before author() makes its first request.
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        val one = author(1)
        val three = author(3)
        val activity = EditionStart.start()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(activity).clickMenuItem(R.id.action_author_ranking)
        // Up to 300 rounds of 50 ms, about 15 s, until a dialog other than the one shown before
        // the click appears.
        for (i in 0 until 300) {
            if (ShadowAlertDialog.getLatestAlertDialog() !== before) break
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        // Each item is the user name, two tabs and the count. The author with 3 markers must come
        // before the one with 1; only the order is checked.
        val first = items.indexOf("$three\t\t3")
        val second = items.indexOf("$one\t\t1")
        assertTrue(items.toString(), first >= 0 && second > first)
    }

    /** Native graphics: the saved task's plan marker measures its texts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun serverMarkersNearTheViewAppearOnTheMap() {
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        // A spot of its own each run: the server keeps the markers of earlier runs.
        val lat = -40 + (System.nanoTime() % 20000) / 1000.0
        // For a non-negative nanoTime, latitude falls in -40 to just under -20 and longitude in
        // -100 to just under -80, in steps of 0.001.
        val lng = -100 + (System.nanoTime() / 7 % 20000) / 1000.0
        val name = "s" + System.nanoTime()
        ParseObject("Marker").apply { put("location", ParseGeoPoint(lat, lng)); put("name", name); put("active", true) }.save()
        val activity = EditionStart.start()
        // Committed before saveTask, so the save loads the view's server data.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoFetch", true).commit()
        MainActivity.map!!.jumpTo(lat, lng, -1f, 13f, -1f)
        // The drawer's save button: with autoFetch the view's server data is loaded after the save.
        activity.applyPhotoPosition(ephemeris.geo.GeoPoint(lat, lng))
        PlanManager.saveTask(activity)
        val view = activity.findViewById<StubMapView>(R.id.tencent_map)
        // Up to 200 rounds of 50 ms, about 10 s, until a stub mark titled with the saved name
        // appears.
        for (i in 0 until 200) {
            if (view.items.any { it is StubMapView.Mark && it.title == name }) break
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertTrue(view.items.any { it is StubMapView.Mark && it.title == name })
    }

    @Test
    fun noMarkersGiveAToastAndNoDialog() {
        val activity = EditionStart.start()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // An empty map must give the no-markers toast and leave the latest dialog unchanged.
        showRankingDialog(HashMap(), activity)
        assertEquals(activity.getString(StringRes.message_no_markers), ShadowToast.getTextOfLatestToast())
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
    }
}
