package com.dorvodor.photographertoolsall

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.admin.ParseUtils
import app.ephemeris.CloudFilter
import app.ephemeris.EphemerisFragment
import app.ephemeris.LandmarkSync
import com.dorvodor.photographertools.common.IdRes
import com.dorvodor.photographertools.common.PlanManager
import com.dorvodor.photographertools.common.StringRes
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import mapstub.StubMapView
import com.dorvodor.photographertools.common.MainActivity as Base

/** J23 from the edition's start, against the local parse-server (stubs/parse-server/start.sh). */
@RunWith(RobolectricTestRunner::class)
class PrivateHotspotTest {
    @Before
    fun logOutFirst() {
        ParseUser.logOut()
        ParseUtils.setCurrentUser(null)
    }

    @After
    fun logOut() {
        ParseUser.logOut()
        ParseUtils.setCurrentUser(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Registers, follows the mailed verification link and logs in, as ParseAccountTest does. */
    private fun logIn(name: String): ParseUser {
        val user = ParseUser()
        user.username = name
        user.setPassword("secret123")
        user.email = "$name@example.com"
        user.signUp()
        ParseUser.logOut()
        val mail = File("stubs/parse-server/run/mail.jsonl").readLines().map { JSONObject(it) }.last { it.getString("to") == "$name@example.com" }
        OkHttpClient().newCall(Request.Builder().url(Regex("http\\S+verify_email\\S+").find(mail.getString("text"))!!.value).build()).execute().close()
        return ParseUser.logIn(name, "secret123").also { ParseUtils.setCurrentUser(it) }
    }

    /** The drawer's ephemeris row, then the hotspot tab; the map looks at lat/lng. */
    private fun openPage(activity: MainActivity, lat: Double, lng: Double): View {
        Base.map!!.jumpTo(lat, lng, -1f, 13f, -1f)
        activity.getEphemerisPanel().show()
        EphemerisFragment.setMode(CloudFilter.Hotspot.id)
        idle()
        return activity.getEphemerisPanel().pageView(StringRes.ephemeris_pages_hotspot)!!
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved task's plan marker measures its text
    fun anotherUsersSavedTaskShowsAsHotspotsOnTheMap() {
        val activity = EditionStart.start()
        idle()
        // A spot of its own each run: the server keeps the hotspots of earlier runs.
        val lat = 20 + (System.nanoTime() % 20000) / 1000.0
        val lng = 60 + (System.nanoTime() / 7 % 20000) / 1000.0

        // The first user saves a task with a camera and a scene (the drawer's save button).
        val first = logIn("a" + System.nanoTime())
        activity.applyPhotoPosition(ephemeris.geo.GeoPoint(lat, lng))
        settings.AppSettings.setSceneLocation(ephemeris.geo.GeoPoint(lat + 0.005, lng + 0.005))
        PlanManager.saveTask(activity)
        val saved = ParseQuery.getQuery<ParseObject>("PlanHotspot").whereEqualTo("user", first)
        for (i in 0 until 100) { if (saved.count() > 0) break; Thread.sleep(100) }
        ParseUser.logOut()

        // Another user opens the hotspot page there: one camera and one scene found.
        logIn("b" + System.nanoTime())
        val page = openPage(activity, lat + 0.002, lng + 0.002)
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.search).visibility)
        val text = page.findViewById<TextView>(IdRes.tap_to_search)
        val found = activity.getString(StringRes.message_found_on_map).replace("{0}", activity.getString(StringRes.text_photo_plural).replace("{0}", "2"))
        for (i in 0 until 100) { if (text.text.toString() == found) break; Thread.sleep(100); idle() }
        assertEquals(found, text.text.toString())
        // And drawn on the map as a heat map (a tile layer over the others).
        assertTrue(activity.findViewById<StubMapView>(R.id.tencent_map).items.any { it is StubMapView.Tiles && it.zIndex == 600f })
    }

    @Test
    fun zoomedOutToACountryThePageQueriesNoneOfItsTiles() {
        val activity = EditionStart.start()
        logIn("c" + System.nanoTime())
        openPage(activity, 47.0, 8.0)
        for (i in 0 until 100) { if (!LandmarkSync.hasHotspotsInView()) break; Thread.sleep(100); idle() }
        val tiles = LandmarkSync.hotspots.getCache().size
        // Its hundreds of 1° tiles would each be a query at once, ahead of the map's own markers.
        Base.map!!.jumpTo(47.0, 8.0, -1f, -4f, -1f)
        idle()
        assertTrue(LandmarkSync.hotspots.getCache().size <= tiles)
    }

    @Test
    fun notLoggedInThePageAsksForTheFeature() {
        val activity = EditionStart.start()
        idle()
        val page = openPage(activity, 47.0, 8.0)
        assertEquals(View.GONE, page.findViewById<View>(IdRes.search).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(IdRes.explorer_message).visibility)
        assertEquals(activity.getString(StringRes.message_feature_required), page.findViewById<TextView>(IdRes.message).text.toString())
    }
}
