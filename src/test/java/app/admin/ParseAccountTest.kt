package app.admin

import android.app.Activity
import android.os.Looper
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.planitphoto.photo.entity.Marker
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.MediaType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Against the local parse-server that stubs/parse-server/start.sh runs (CI starts it). */
@RunWith(RobolectricTestRunner::class)
class ParseAccountTest {
    private val name = "u" + System.nanoTime()
    private val email = "$name@example.com"

    @Before
    fun connect() {
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        ParseUtils.setCurrentUser(null)
    }

    /** Signs up as ParseRegisterActivity.register does, then logs out until the email is verified. */
    private fun register() {
        val user = ParseUser()
        user.username = name
        user.setPassword("secret123")
        user.email = email
        ParseUtils.ensureLocaleIdentifier(user)
        user.signUp()
        ParseUser.logOut()
    }

    /** Follows the verification link the server mailed (the mailbox of stubs/parse-server). */
    private fun verifyEmail() {
        val mail = File("stubs/parse-server/run/mail.jsonl").readLines().map { JSONObject(it) }.last { it.getString("to") == email }
        val link = Regex("http\\S+verify_email\\S+").find(mail.getString("text"))!!.value
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().close()
    }

    private fun logIn(): ParseUser {
        val user = ParseUser.logIn(name, "secret123")
        if (user.getBoolean("emailVerified")) ParseUtils.setCurrentUser(user)
        return user
    }

    @Test
    fun registerVerifyLogInAndLogOut() {
        register()
        assertEquals(0, ParseUtils.fetchEmailVerified(email))
        assertFalse(logIn().getBoolean("emailVerified"))
        assertFalse(ParseUtils.isLoggedIn(true))
        verifyEmail()
        assertEquals(1, ParseUtils.fetchEmailVerified(email))
        val user = logIn()
        assertTrue(ParseUtils.isLoggedIn(true))
        assertTrue(validateSession(user).first)
        ParseUser.logOut()
        ParseUtils.setCurrentUser(null)
        assertFalse(ParseUtils.isLoggedIn(false))
        assertEquals(-1, ParseUtils.fetchEmailVerified("nobody$email"))
    }

    @Test
    fun uploadedMarkerWaitsForApprovalUnderItsAuthor() {
        register(); verifyEmail(); val user = logIn()
        val marker = Marker().setLocation(47.5, 8.25).setName("Tower")
        marker.key = "k$name"
        var done = false
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MarkerUploadTask(activity) { done = true }.execute(marker)
        for (i in 0 until 200) { if (done) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(done)
        val stored = ParseQuery.getQuery<ParseObject>("Marker").whereEqualTo("author", user).include("author").find()
        assertEquals(1, stored.size)
        val back = ParseUtils.toMarker(stored[0])
        assertEquals("Tower", back.name)
        assertEquals(marker.key, back.key)
        assertTrue(ParseUtils.isOwner(back))
        assertEquals(name, ParseUtils.getUserName(activity, back.author))
        // Not an admin: the marker waits for approval, so none of the user's markers is active yet.
        assertFalse(back.isApproved)
        assertEquals(0, ParseUtils.countActiveMarkersByAuthor(user.objectId))
    }

    @Test
    fun sessionEndedOnTheServerLogsTheUserOut() {
        register(); verifyEmail(); val user = logIn()
        val logout = Request.Builder().url("http://localhost:1337/parse/logout")
            .header("X-Parse-Application-Id", "photographertools").header("X-Parse-Session-Token", user.sessionToken)
            .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()
        OkHttpClient().newCall(logout).execute().close()
        val (valid, message, kept) = validateSession(user)
        assertFalse(valid)
        assertEquals("Invalid session token", message)
        assertNull(kept)
        assertNull(ParseUser.getCurrentUser())
    }
}
