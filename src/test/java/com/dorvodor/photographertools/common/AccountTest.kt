package com.dorvodor.photographertools.common

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.admin.ParseUtils
import com.dorvodor.photographertoolsall.EditionStart
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * J30: the account screen from the main screen's profile row, against the local parse-server. A draft
 * until RegisterActivity compiles (it waits for LandmarkRepository, which waits for MapUtils); it
 * needs MainActivity.showProfile, which waits with it.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 300) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test
    fun registerRefusesAWeakPasswordThenSignsUpAndAsksToVerifyTheEmail() {
        ParseUtils.initialize(RuntimeEnvironment.getApplication())
        val host = EditionStart.start()
        host.showProfile()
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(ParseRegisterActivity::class.java, intent).setup().get()
        val name = "a" + System.nanoTime()
        screen.findViewById<EditText>(R.id.profile_username).setText(name)
        screen.findViewById<EditText>(R.id.profile_email).setText("$name@example.com")
        screen.findViewById<EditText>(R.id.profile_password).setText("short")
        screen.findViewById<EditText>(R.id.profile_password2).setText("short")
        val action = screen.findViewById<Button>(R.id.button_action)
        action.performClick()
        assertEquals(screen.getString(R.string.message_password_wrong_format), screen.findViewById<TextView>(R.id.message_password).text.toString())

        screen.findViewById<EditText>(R.id.profile_password).setText("secret123")
        screen.findViewById<EditText>(R.id.profile_password2).setText("secret123")
        action.performClick()
        idleUntil { action.text == screen.getString(R.string.action_login) }
        assertEquals(screen.getString(R.string.action_login), action.text.toString())
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", name).find().size)

        // The email is not verified yet: the login asks for the verification instead of signing in,
        // sent to the account's address even where this device kept none.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().remove("email").commit()
        val before = ShadowAlertDialog.getLatestAlertDialog()
        screen.findViewById<EditText>(R.id.profile_password).setText("secret123")
        action.performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== before }
        assertEquals(screen.getString(R.string.title_failed_to_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("$name@example.com"))
        assertTrue(!ParseUtils.isLoggedIn(false))
        // The login keeps the user name on the device, never the password.
        assertEquals(name, PreferenceManager.getDefaultSharedPreferences(screen).getString("userName", null))
        assertNull(PreferenceManager.getDefaultSharedPreferences(screen).getString("password", null))
    }
}
