package app.admin

import android.os.Looper
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertools.common.StringRes
import com.dorvodor.photographertoolsall.EditionStart
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J31: the markers-by-author ranking, against the local parse-server (stubs/parse-server/start.sh). */
@RunWith(RobolectricTestRunner::class)
class AuthorRankingTest {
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
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        val one = author(1)
        val three = author(3)
        val activity = EditionStart.start()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(activity).clickMenuItem(R.id.action_author_ranking)
        for (i in 0 until 300) {
            if (ShadowAlertDialog.getLatestAlertDialog() !== before) break
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        val first = items.indexOf("$three\t\t3")
        val second = items.indexOf("$one\t\t1")
        assertTrue(items.toString(), first >= 0 && second > first)
    }

    @Test
    fun noMarkersGiveAToastAndNoDialog() {
        val activity = EditionStart.start()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        showRankingDialog(HashMap(), activity)
        assertEquals(activity.getString(StringRes.message_no_markers), ShadowToast.getTextOfLatestToast())
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
    }
}
