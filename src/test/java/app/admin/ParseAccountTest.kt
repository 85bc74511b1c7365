/*
 * Runs the account flow against a live Parse server. Each test signs up a fresh user, follows the
 * verification link from the server's mail log and logs in, then checks what ParseUtils reports.
 * The helpers all find the same user and mail entry through the name field, so they must run in
 * the order register, verifyEmail, logIn before a current user is set. connect runs before each
 * test so that no current user from an earlier test carries over.
 */
package app.admin

import android.app.AlertDialog
import android.widget.CheckBox
import com.dorvodor.photographertools.common.MarkerActivity
import com.dorvodor.photographertools.common.R
import com.dorvodor.photographertoolsall.EditionStart
import data.DataManager
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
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
import org.junit.Assert.assertSame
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
    /**
     * The nanosecond clock gives each test instance a username the server has not seen, so signUp
     * does not collide with users left by earlier runs; verifyEmail later finds the mail by the
     * derived email.
     */
    private val name = "u" + System.nanoTime()
    private val email = "$name@example.com"

    @Before
    fun connect() {
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        // Clearing the current user right after initialising means isLoggedIn starts false in
        // every test.
        ParseUtils.setCurrentUser(null)
    }

    /** Signs up as ParseRegisterActivity.register does, then logs out until the email is verified. */
    private fun register() {
        val user = ParseUser()
        user.username = name
        user.setPassword("secret123")
        user.email = email
        ParseUtils.ensureLocaleIdentifier(user)
        // signUp sends the verification mail; logging out straight after leaves no session behind,
        // as an unverified account would have none.
        user.signUp()
        ParseUser.logOut()
    }

    /** Follows the verification link the server mailed (the mailbox of stubs/parse-server). */
    private fun verifyEmail() {
        // Each line of the mail log is one JSON object; last picks the newest mail to this address
        // and throws if there is none, so the test fails before any login.
        val mail = File("stubs/parse-server/run/mail.jsonl").readLines().map { JSONObject(it) }.last { it.getString("to") == email }
        // The link is the first http token in the mail text that contains verify_email; the
        // non-null assertion fails the test if none is present.
        val link = Regex("http\\S+verify_email\\S+").find(mail.getString("text"))!!.value
        // Only the request matters: opening the link marks the email verified on the server, and
        // the response is closed unread.
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().close()
    }

    private fun logIn(): ParseUser {
        val user = ParseUser.logIn(name, "secret123")
        // The server lets an unverified user log in, so a user is always returned, but only a
        // verified one becomes ParseUtils' current user; this is why isLoggedIn(true) is false
        // before verifyEmail and true after.
        if (user.getBoolean("emailVerified")) ParseUtils.setCurrentUser(user)
        return user
    }

    @Test
    fun registerVerifyLogInAndLogOut() {
        register()
        // The test's worked values are 0 for a known but unverified address, 1 once it is
        // verified, and -1 for an address no user has.
        assertEquals(0, ParseUtils.fetchEmailVerified(email))
        assertFalse(logIn().getBoolean("emailVerified"))
        assertFalse(ParseUtils.isLoggedIn(true))
        verifyEmail()
        assertEquals(1, ParseUtils.fetchEmailVerified(email))
        val user = logIn()
        assertTrue(ParseUtils.isLoggedIn(true))
        assertTrue(validateSession(user).first)
        ParseUser.logOut()
        // Both the SDK session and ParseUtils' own current user are cleared, so isLoggedIn(false)
        // has no user to report.
        ParseUtils.setCurrentUser(null)
        assertFalse(ParseUtils.isLoggedIn(false))
        assertEquals(-1, ParseUtils.fetchEmailVerified("nobody$email"))
    }

    @Test
    fun uploadedMarkerWaitsForApprovalUnderItsAuthor() {
        val activity = EditionStart.start()
        register(); verifyEmail(); val user = logIn()
        val marker = Marker().setLocation(47.5, 8.25).setName("Tower").setIcon(150)
        // The key is made unique from the username, so the marker read back from the server can be
        // matched to this one.
        marker.key = "k$name"
        DataManager.save(marker)
        // The markers list opens the marker in the editor, whose Upload item shows the checklist.
        activity.drawerController!!.drawer!!.B(11L, true)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val editor = Robolectric.buildActivity(MarkerActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        editor.onOptionsItemSelected(RoboMenuItem(R.id.menu_upload_marker))
        // Idling lets the checklist dialog posted by the menu item appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val checklist = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val upload = checklist.getButton(AlertDialog.BUTTON_POSITIVE)
        // Without the agreement ticked, Upload uploads nothing and the checklist stays.
        upload.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(checklist.isShowing)
        assertSame(checklist, ShadowAlertDialog.getLatestAlertDialog())
        // No server Marker by this author shows that the click sent nothing.
        assertEquals(0, ParseQuery.getQuery<ParseObject>("Marker").whereEqualTo("author", user).count())
        checklist.findViewById<CheckBox>(R.id.agreement).isChecked = true
        assertTrue(upload.isEnabled)
        upload.performClick()
        // Once uploaded, the marker is stored as published.
        for (i in 0 until 200) { if (DataManager.queryMarkers(null, null).single().objectId != null) break; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(DataManager.queryMarkers(null, null).single().isPublic)
        // include("author") brings the author object with the marker, so toMarker and getUserName
        // can read the author without another query.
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
        // The logout goes through the REST endpoint with the user's session token, which ends the
        // session on the server while the client still holds the token.
        val logout = Request.Builder().url("http://localhost:1337/parse/logout")
            .header("X-Parse-Application-Id", "photographertools").header("X-Parse-Session-Token", user.sessionToken)
            .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()
        OkHttpClient().newCall(logout).execute().close()
        // validateSession gives back a triple: whether the session holds, the server's message and
        // the kept user; for an ended session the test expects no user kept and no SDK current
        // user.
        val (valid, message, kept) = validateSession(user)
        assertFalse(valid)
        assertEquals("Invalid session token", message)
        assertNull(kept)
        assertNull(ParseUser.getCurrentUser())
    }
}
