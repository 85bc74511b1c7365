/*
 * Backs the register screen with Parse accounts. Input is validated locally, and sign-up, login,
 * logout and password reset each run as a background Parse call whose callback object forwards to
 * a companion function. Every flow calls showProgress first. The companion functions call
 * hideProgress before reporting through the caller's callback, as (0, null) on success or (error
 * code, message) on failure. Login is two calls in a row: a user query turns the typed name or
 * email into a stored username, then that username logs in and must have a verified email.
 */
package com.dorvodor.photographertools.common

import android.preference.PreferenceManager
import androidx.core.content.edit
import app.admin.ParseUtils
import text.StringFormatter
import app.text.CharClassifier
import app.time.DialogHelper
import app.time.ToastHelper
import com.parse.FindCallback
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import com.planitphoto.photo.StringUtils
import java.io.IOException
import java.util.Locale
import java.util.Properties
import org.passay.LengthRule
import org.passay.PasswordData
import org.passay.PasswordValidator
import org.passay.PropertiesMessageResolver
import org.passay.Rule
import org.passay.UsernameRule
import org.passay.WhitespaceRule

class ParseRegisterActivity : RegisterActivity() {
    companion object {
        /**
         * Used for password reset. Success reports code 0 with no message, and a ParseException
         * passes its own code and localized message on.
         */
        private fun notifyResult(activity: RegisterActivity, callback: (Int, String?) -> Unit, e: ParseException?) {
            activity.hideProgress()
            if (e == null) {
                callback.invoke(0, null)
            } else {
                callback.invoke(e.code, e.localizedMessage)
            }
        }

        /**
         * Completes sign-up. Parse sign-up leaves the new user logged in, so the logOut after the
         * verification alert means the account is used only after a later login, where
         * emailVerified is checked. On failure no alert is shown and the error goes straight to
         * the callback.
         */
        private fun sendVerifyEmail(activity: RegisterActivity, email: String, callback: (Int, String?) -> Unit, e: ParseException?) {
            activity.hideProgress()
            if (e == null) {
                val title = StringRes.action_register
                val messageFormat = activity.getString(StringRes.message_verify_email)
                val message = StringFormatter.format(messageFormat, email)
                val verificationHint = activity.getString(StringRes.message_verify_email_check_spam)
                DialogHelper.showAlert(activity,
                        title,
                        """
     $message
     $verificationHint
     """.trimIndent(),
                        {},
                        StringRes.button_ok
                )
                ParseUser.logOut()
                callback.invoke(0, null)
            } else {
                callback.invoke(e.code, e.localizedMessage)
            }
        }

        /**
         * Completes logout. The current user held by ParseUtils is cleared whether or not Parse
         * reported an error, then the result is passed on.
         */
        private fun clearUserAndNotify(activity: RegisterActivity, callback: (Int, String?) -> Unit, e: ParseException?) {
            activity.hideProgress()
            ParseUtils.setCurrentUser(null)
            if (e == null) {
                callback.invoke(0, null)
            } else {
                callback.invoke(e.code, e.localizedMessage)
            }
        }

        /**
         * Each Parse callback adapter keeps only what its step needs and forwards done to the
         * matching companion function, so the handling logic stays in plain functions.
         */
        private class LogInFoundUserCallback(
                private val activity: RegisterActivity,
                private val list: MutableList<ParseUser>,
                private val password: String,
                private val callback: (Int, String?) -> Unit
        ) : LogInCallback {
            override fun done(user: ParseUser?, e: ParseException?) {
                loginCompleteCallback(activity, list, password, callback, user, e)
            }
        }

        private class SignUpCallback(private val activity: RegisterActivity, private val email: String, private val callback: (Int, String?) -> Unit): com.parse.SignUpCallback {
            override fun done(e: ParseException?) {
                signUpCallback(activity, email, callback, e)
            }
        }

        private class LogOutCallback(
                private val activity: RegisterActivity,
                private val callback: (Int, String?) -> Unit
        ) : com.parse.LogOutCallback {
            override fun done(e: ParseException?) {
                logOutCallback(activity, callback, e)
            }
        }

        private class PasswordResetCallback(
                private val activity: RegisterActivity,
                private val callback: (Int, String?) -> Unit
        ) : RequestPasswordResetCallback {
            override fun done(e: ParseException?) {
                requestDoneCallback(activity, callback, e)
            }
        }

        private class LoginLookupCallback(
                private val password: String,
                private val activity: RegisterActivity,
                private val callback: (Int, String?) -> Unit
        ) : FindCallback<ParseUser> {
            override fun done(list: MutableList<ParseUser>?, e: ParseException?) {
                loginLookupCallback(password, activity, callback, list, e)
            }
        }

        /**
         * A query error or an empty result ends the flow here and hides the progress. Only a found
         * user goes on to the second call, and the progress stays visible until
         * loginCompleteCallback. When several users match, the first in the list is used. Code -1
         * marks the not-found case, which has no ParseException.
         */
        private fun loginLookupCallback(
                password: String,
                activity: RegisterActivity,
                callback: (Int, String?) -> Unit,
                list: MutableList<ParseUser>?,
                e: ParseException?
        ) {
            if (e == null && list!!.size > 0) {
                ParseUser.logInInBackground((list[0]).username, password,
                        LogInFoundUserCallback(activity, list, password, callback))
            } else if (e != null) {
                activity.hideProgress()
                callback.invoke(e.code, e.localizedMessage)
            } else {
                activity.hideProgress()
                callback.invoke(-1, activity.getString(StringRes.message_user_name_not_exist))
            }
        }

        /**
         * A user whose emailVerified is true becomes the current user, and sessions and markers
         * are loaded after the callback has reported success. The username is saved to preferences
         * for any returned user, whether verified or not.
         */
        private fun loginCompleteCallback(
                activity: RegisterActivity,
                list: MutableList<ParseUser>,
                password: String,
                callback: (Int, String?) -> Unit,
                user: ParseUser?,
                e: ParseException?
        ) {
            activity.hideProgress()
            if (user != null) {
                // Save userName
                PreferenceManager.getDefaultSharedPreferences(activity).edit { putString("userName", list[0].username) }

                if (user.getBoolean("emailVerified")) {
                    // Hooray! Let them use the app now.
                    ParseUtils.setCurrentUser(user)
                    ParseUtils.ensureLocaleIdentifier(user)
                    val message = activity.getString(StringRes.message_login_successfully)
                    ToastHelper.show(activity, message)
                    callback.invoke(0, null)
                    ParseUtils.fetchSessions(activity)
                    ParseUtils.loadUserMarkers(activity, user.objectId, {})
                    return
                }
            }
            if (e != null) {
                callback.invoke(e.code, e.localizedMessage)
            } else if (user != null) {
                // Only a login by an unverified user reaches this branch. Its email is saved under
                // "email" before the callback fires.
                user.email?.let { PreferenceManager.getDefaultSharedPreferences(activity).edit { putString("email", it) } }
                callback.invoke(ParseException.EMAIL_NOT_FOUND, null) // not verified yet: RegisterActivity resends the mail
            }
        }

        private fun requestDoneCallback(activity: RegisterActivity, callback: (Int, String?) -> Unit, e: ParseException?) {
            notifyResult(activity, callback, e)
        }

        private fun signUpCallback(activity: RegisterActivity, email: String, callback: (Int, String?) -> Unit, e: ParseException?) {
            sendVerifyEmail(activity, email, callback, e)
        }

        private fun logOutCallback(activity: RegisterActivity, callback: (Int, String?) -> Unit, e: ParseException?) {
            clearUserAndNotify(activity, callback, e)
        }

    }

    /**
     * Returns an empty string, not null, when no user is signed in; getUserName works the same
     * way.
     */
    override fun getUserInfo(): String {
        val currentUser = ParseUtils.getCurrentUser()
        return currentUser?.email ?: ""
    }

    /**
     * An empty first password passes this check and is left to the other validators. Otherwise any
     * difference between the two entries counts as a mismatch.
     */
    override fun validateConfirmPassword(password: String, password2: String): String? {
        return if (password.isNotEmpty() && password != password2) {
            getString(StringRes.message_password_mismatch)
        } else {
            null
        }
    }

    override fun logout(callback: (Int, String?) -> Unit) {
        showProgress()
        ParseUser.logOutInBackground(LogOutCallback(this, callback))
    }

    /**
     * Passay checks the username and password pair against three rules: length 8 to 16 characters
     * inclusive, no occurrence of the username, and no whitespace. For example, "my pass123" fails
     * on the space. If the properties resource cannot be read, props stays empty and validation
     * still runs. Only validity is used: the rule-specific messages are replaced by one generic
     * string.
     */
    override fun validatePassword(username: String, password: String): String? {
        val props = Properties()
        try {
            val resource = resources.openRawResource (RawResourceIds.passay)
            resource.use { props.load(it) }
        } catch (e: IOException) {
        }

        // create a reference to the template of the message resolver
        val resolver = PropertiesMessageResolver(props)

        // create a list of password rules to validate the input against
        val rules = arrayOf<Rule>(
                LengthRule(8, 16),
                UsernameRule(),
                WhitespaceRule()
        )

        val validator = PasswordValidator(resolver, *rules)
        val result = validator.validate(PasswordData(username, password))
        return if (result.isValid) null else getString(StringRes.message_password_wrong_format)
    }

    override fun resetPassword(email: String, callback: (Int, String?) -> Unit) {
        showProgress()
        ParseUser.requestPasswordResetInBackground(email, PasswordResetCallback(this, callback))
    }

    /**
     * The checks run on the trimmed address in order: empty, then format, then invalid characters.
     * The first failing check returns its error string, and an address that passes all three
     * returns null.
     */
    override fun validateEmail(email: String): String? {
        val emailDisplay = email.trim()
        return if (emailDisplay.isEmpty()) {
            getString(StringRes.message_email_empty)
        } else if (!StringUtils.isEmail(emailDisplay)) {
            getString(StringRes.message_email_format_wrong)
        } else {
            if (StringUtils.hasInvalidEmailChars(emailDisplay)) {
                getString(StringRes.message_email_format_wrong)
            } else {
                null
            }
        }
    }

    override fun validateUsername(username: String): String? {
        val userName = username.trim()
        if (userName.isEmpty()) {
            // Empty
            return getString(StringRes.message_user_name_empty)
        }
        // The pattern allows 2 to 30 characters. The name must start and end with a letter, a
        // digit or a character from the given range. Single ".", "_" or "-" separators are allowed
        // but may not follow one another. For example, "a.b" matches, while "a..b" and ".ab" do
        // not.
        val userNameRegex = "^[a-zA-Z0-9\u4e00-\u9fa5]([._-](?![._-])|[a-zA-Z0-9\u4e00-\u9fa5]){0,28}[a-zA-Z0-9\u4e00-\u9fa5]$"
        val matcher = Regex(userNameRegex)
        if (!matcher.matches(userName)) {
            // Wrong format
            return getString(StringRes.message_user_name_format_wrong)
        }
        if (userName.length > 30) {
            // Too long
            return getString(StringRes.message_user_name_too_long)
        }
        // Names under 4 characters get a second look. Any character that CharClassifier flags as
        // invalid rejects the name, and each character it flags as special counts twice toward the
        // minimum. For example, a 3-character name with one special character passes (3 + 1 = 4),
        // while one with none fails.
        if (userName.length < 4) {
            var cnt = 0
            for (cP in userName) {
                if (CharClassifier.isInvalidChar(cP)) {
                    return getString(StringRes.message_user_name_format_wrong)
                }
                if (CharClassifier.isSpecialChar(cP)) {
                    cnt += 1
                }
            }
            if (userName.length + cnt < 4) {
                // Too short
                return getString(StringRes.message_user_name_too_short)
            }
        }
        // userName should not contain questionable keywords
        val invalidKeywords = arrayOf(
                "planit", "zhangsan", "photopills",
                "tpe", "google", "facebook", "twitter", "instagram",
                "脸书", "谷歌", "微软", "巧摄", "张老板", "张三"
        )
        // The keyword test is a case-insensitive substring check in the default locale, so a
        // listed word anywhere in the name rejects it.
        val keywordMatcher = userName.lowercase(Locale.getDefault())
        for (k in invalidKeywords) {
            if (keywordMatcher.contains(k)) {
                return getString(StringRes.message_user_name_contains_keyword)
            }
        }
        return null
    }

    override fun getUserName(): String {
        val currentUser = ParseUtils.getCurrentUser()
        return currentUser?.username ?: ""
    }

    override fun login(username: String, password: String, callback: (Int, String?) -> Unit) {
        showProgress()
        var query = ParseUser.getQuery()
        // An entry shaped like an email is looked up by email. Otherwise a mixed-case name is
        // searched in both its typed and lower-case forms: "Alice" matches a stored "Alice" or
        // "alice", while an all-lower-case name needs an exact match.
        if (StringUtils.isEmail(username)) {
            query.whereEqualTo("email", username)
        } else {
            val lowercaseUserName = username.lowercase(Locale.ROOT)
            if (username == lowercaseUserName) {
                query.whereEqualTo("username", username)
            } else {
                query.whereContainedIn("username", listOf(username, lowercaseUserName))
            }

        }
        query.findInBackground(LoginLookupCallback(password, this, callback))
    }

    override fun register(username: String, email: String, password: String, callback: (Int, String?) -> Unit) {
        // Set up a new Parse user
        val user = ParseUser()
        user.username = username
        user.setPassword(password)
        user.email = email
        // This runs on the unsaved user, so whatever it sets goes out with the sign-up request.
        ParseUtils.ensureLocaleIdentifier(user)

        // Call the Parse signup method
        showProgress()
        user.signUpInBackground(SignUpCallback(this, email, callback))
    }
}
