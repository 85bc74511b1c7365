/*
 * Runs one account screen that switches among registering, logging in, resetting a password and a
 * signed-in profile by showing and hiding parts of a single layout. onCreate reads the saved
 * username and email from the default shared preferences, picks the starting mode, attaches focus
 * validators and click handlers, and then calls updateUi. The action button calls
 * submitRegistration, loginUser or submitPasswordReset depending on the mode; each validates
 * through the host's checks, saves the typed values, calls the host's register, login or
 * resetPassword, and turns the returned numeric code into a field message, a dialog or a mode
 * change. Every mode change writes the shared `mode` field and then calls updateUi, which also
 * rebuilds the options menu. In Profile mode, loadProfileSync fetches three counts off the main
 * thread and shows them with click handlers that open published markers or start a plan or marker
 * sync, reloading the counts afterwards.
 */
package com.dorvodor.photographertools.common

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputFilter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseObject
import com.planitphoto.photo.StringUtils
import com.dorvodor.photographertools.common.list.PurchasedItemListActivity
import com.dorvodor.photographertools.common.list.ServerMarkerListActivity
import app.admin.LandmarkRepository
import app.admin.ParseUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.time.ColorHelper
import app.time.DialogHelper
import app.time.NetworkUtils
import app.time.TextViewHelper
import app.time.ToastHelper
import text.StringFormatter
import java.util.Locale

/**
 * The primary constructor is private, so subclasses can only use the no-argument constructor, and
 * every instance inflates R.layout.register with the R.string.action_login title.
 */
abstract class RegisterActivity private constructor(
    @LayoutRes private val layoutResId: Int,
    @StringRes private val titleResId: Int
) : AppCompatActivity(), RegisterHost {

    constructor() : this(R.layout.register, R.string.action_login)

    /**
     * Selects which of the four screens the shared layout shows; updateUi, onActionClick and the
     * focus handlers all branch on it.
     */
    private enum class Mode {
        Register,
        Login,
        PasswordReset,
        Profile
    }

    /**
     * Register is only a placeholder, because onCreate always sets the mode before the first
     * updateUi. Any later assignment needs a following updateUi, or the visible views no longer
     * match the mode.
     */
    private var mode = Mode.Register

    /**
     * Checks the username only when focus leaves the field and only in Register mode; gaining
     * focus hides the message. The listener that was on the view before onCreate replaced it is
     * called after this one, so it still receives every focus event.
     */
    private fun onUsernameFocusChanged(
        messageView: TextView,
        usernameView: EditText,
        previousListener: View.OnFocusChangeListener?,
        view: View,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            if (mode == Mode.Register) {
                val usernameErr = validateUsername(usernameView.text.toString())
                showFieldError(messageView, usernameErr)
            }
        } else {
            messageView.text = null
            messageView.visibility = View.GONE
        }
        previousListener?.onFocusChange(view, hasFocus)
    }

    private fun onEmailFocusChanged(
        emailView: EditText,
        messageView: TextView,
        previousListener: View.OnFocusChangeListener?,
        view: View,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            val emailErr = validateEmail(getLowerTrimmedText(emailView))
            showFieldError(messageView, emailErr)
        } else {
            messageView.text = null
            messageView.visibility = View.GONE
        }
        previousListener?.onFocusChange(view, hasFocus)
    }

    /**
     * The email is saved to preferences before its validation result is looked at, so even a
     * rejected address is stored, and a later login that gets code 205 can resend verification to
     * it. The lookup result picks the path: -1 shows a not-found dialog and switches to Register,
     * 0 resends verification and stops, and any other value goes on to resetPassword.
     */
    private fun submitPasswordReset(resetHintView: TextView, emailView: EditText) {
        val email = getLowerTrimmedText(emailView)

        val emailError = validateEmail(email)
        // showFieldError returns true when there is no error, so noError decides whether the
        // server is asked at all.
        val noError = showFieldError(resetHintView, emailError)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEditor = prefs.edit()
        prefsEditor.putString("email", email)
        prefsEditor.apply()

        if (noError) lifecycleScope.launch {
            // The lookup asks the server, so it runs off the main thread.
            val emailVerified = withContext(Dispatchers.IO) { ParseUtils.fetchEmailVerified(email) }
            if (emailVerified != -1) {
                if (emailVerified == 0) {
                    // The send is launched in MainActivity's lifecycle scope instead of this
                    // activity's, so it follows that activity's lifecycle and not this screen's.
                    MainActivity.getInstance().lifecycleScope.launch(Dispatchers.IO) {
                        ParseUtils.sendVerificationEmail(email)
                    }
                    DialogHelper.showTextMessage(
                        this@RegisterActivity,
                        R.string.title_failed_to_reset_password,
                        StringFormatter.format(
                            getString(R.string.message_email_verification),
                            email
                        ),
                        R.string.action_close
                    )
                    // This returns only from the coroutine; the reset request below is skipped for
                    // an unverified address.
                    return@launch
                }

                // The callback gets a numeric code and a message, which onPasswordResetResult
                // turns into UI.
                resetPassword(email) { code, msg ->
                    onPasswordResetResult(resetHintView, code, msg)
                }

            } else {
                // Switch to sign up mode and prompt user to sign up
                DialogHelper.showMessage(this@RegisterActivity, R.string.title_failed_to_reset_password,  R.string.message_email_not_found_extra, R.string.action_close)
                mode = Mode.Register
                updateUi()
            }
        }
    }

    /**
     * The view passed as emailView is the reset hint view from submitPasswordReset. Code 0 returns
     * to Login and shows that a reset email was sent. Codes 203, 204 and 205 put a message under
     * that view, and any other code shows msg in a dialog. For example, 205 shows
     * message_email_not_found below the email field.
     */
    private fun onPasswordResetResult(
        emailView: TextView,
        code: Int,
        msg: String?
    ) {
        if (code == 0) {
            mode = Mode.Login
            updateUi()
            DialogHelper.showMessage(this@RegisterActivity,
                R.string.action_login,
                R.string.message_password_reset_email, R.string.action_close)
        } else {
            when (code) {
                203 -> {
                    showFieldError(
                        emailView,
                        this@RegisterActivity.getString(R.string.message_email_exists)
                    )
                }
                204 -> {
                    showFieldError(
                        emailView,
                        msg
                    )
                }
                205 -> {
                    showFieldError(
                        emailView,
                        this@RegisterActivity.getString(R.string.message_email_not_found)
                    )
                }
                else -> {
                    DialogHelper.showTextMessage(this, R.string.action_login, msg,
                        R.string.action_close)
                }
            }
        }
    }

    /**
     * Code 0 switches to Login so the new account can sign in. 200 and 202 go under the username,
     * 201 under the password, and 204 and 205 under the email. Any other code shows msg in a
     * dialog titled action_register.
     */
    private fun onRegistrationResult(
        usernameView: TextView,
        passwordView: TextView,
        email: String,
        emailView: TextView,
        code: Int,
        msg: String?
    ) {
        if (code == 0) {
            mode = Mode.Login
            updateUi()
        } else {
            when (code) {
                200 -> {
                    showFieldError(usernameView, msg)
                }
                201 -> {
                    showFieldError(passwordView, msg)
                }
                202 -> {
                    showFieldError(usernameView,
                        this@RegisterActivity.getString(R.string.message_user_name_taken))
                }
                // The launch returns at once, so the when statement ends before the lookup
                // finishes, and the result is shown later on the main thread.
                203 -> lifecycleScope.launch {
                    // For 203 the address is checked again (off the main thread): if it is
                    // unverified, verification is resent and a dialog explains it instead of the
                    // field message.
                    val emailVerified = withContext(Dispatchers.IO) { ParseUtils.fetchEmailVerified(email) }
                    if (emailVerified == 0) {
                        MainActivity.getInstance().lifecycleScope.launch(Dispatchers.IO) {
                            ParseUtils.sendVerificationEmail(email)
                        }
                        DialogHelper.showTextMessage(
                            this@RegisterActivity, R.string.message_email_exists,
                            StringFormatter.format(getString(R.string.message_email_verification), email),
                            R.string.action_close)
                    } else {
                        showFieldError(emailView,
                            this@RegisterActivity.getString(R.string.message_email_exists))
                    }
                }
                204 -> {
                    showFieldError(emailView, msg)
                }
                205 -> {
                    showFieldError(emailView,
                        this@RegisterActivity.getString(R.string.message_email_not_found))
                }
                else -> {
                    DialogHelper.showTextMessage(
                        this, R.string.action_register, msg,
                        R.string.action_close)
                }
            }
        }
    }

    /**
     * The username and email are trimmed and lower-cased with Locale.ENGLISH, so the result does
     * not depend on the device language (a Turkish locale, for example, lower-cases "I"
     * differently). Both are written to preferences before validation, so they are prefilled next
     * time even if rejected. The passwords are used exactly as typed.
     */
    private fun submitRegistration(
        usernameHintView: TextView,
        usernameView: EditText,
        emailHintView: TextView,
        emailView: EditText,
        passwordHintView: TextView,
        passwordView: EditText,
        password2HintView: TextView,
        password2View: EditText
    ) {
        val username = usernameView.text.toString().trim().lowercase(Locale.ENGLISH)
        val email = getLowerTrimmedText(emailView)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEditor = preferences.edit()
        prefsEditor.putString("userName", username)
        prefsEditor.putString("email", email)
        prefsEditor.apply()

        val password = passwordView.text.toString()
        val password2 = password2View.text.toString()

        val usernameErr = validateUsername(username)
        val emailErr = validateEmail(email)
        val passwordErr = validatePassword(username, password)
        val password2Err = validateConfirmPassword(password, password2)

        // All four showFieldError calls run before the && check instead of short-circuiting, so
        // every invalid field shows its message at the same time.
        val usernameNoErr = showFieldError(usernameHintView, usernameErr)
        val emailNoErr = showFieldError(emailHintView, emailErr)
        val passwordNoErr = showFieldError(passwordHintView, passwordErr)
        val password2NoErr = showFieldError(password2HintView, password2Err)

        if (usernameNoErr && emailNoErr && passwordNoErr && password2NoErr) {
            register(username, email, password) { code, msg ->
                onRegistrationResult(usernameHintView, passwordHintView, email, emailHintView, code, msg)
            }
        }
    }

    /**
     * Only the username is normalised and saved; the password is sent as typed. Both hint messages
     * are cleared first, so an old error never stays next to the new result.
     */
    private fun loginUser(
        usernameHintView: TextView,
        usernameView: EditText,
        passwordHintView: TextView,
        passwordView: EditText
    ) {
        val username = usernameView.text.toString().trim().lowercase(Locale.ENGLISH)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val prefsEditor = prefs.edit()
        prefsEditor.putString("userName", username)
        prefsEditor.apply()
        val password = passwordView.text.toString()

        showFieldError(passwordHintView, null)
        showFieldError(usernameHintView, null)

        login(username, password) { code, msg ->
            onLoginResult(passwordHintView, usernameHintView, prefs, code, msg)
        }
    }

    /**
     * code is nullable. A null code or any unlisted code falls to the else branch and shows msg in
     * a dialog. 0 opens the Profile, -1 shows a failed-login dialog, and 101 marks the password as
     * wrong.
     */
    private fun onLoginResult(
        passwordHintView: TextView,
        usernameHintView: TextView,
        prefs: SharedPreferences,
        code: Int?,
        msg: String?
    ) {
        when (code) {
            0 -> {
                mode = Mode.Profile
                updateUi()
            }
            -1 -> {
                DialogHelper.showTextMessage(this, R.string.title_failed_to_login,
                    msg,
                    R.string.action_close)
            }
            200 -> {
                showFieldError(usernameHintView, msg)
            }
            201 -> {
                showFieldError(passwordHintView,
                    this@RegisterActivity.getString(R.string.message_password_required))
            }
            202 -> {
                showFieldError(usernameHintView,
                    this@RegisterActivity.getString(R.string.message_user_name_taken))
            }
            101 -> {
                showFieldError(passwordHintView,
                    this@RegisterActivity.getString(R.string.message_wrong_password))
            }
            // Code 205 resends verification to the email last saved in preferences (by
            // registration, reset or the unverified login), not to what was typed, because login
            // only takes a username.
            205 -> {
                val email = prefs.getString("email", null)
                // If no email was ever saved, the server message is shown instead, and nothing is
                // resent.
                if (!email.isNullOrEmpty()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        ParseUtils.sendVerificationEmail(email)
                    }
                    DialogHelper.showTextMessage(this, R.string.title_failed_to_login,
                        StringFormatter.format(
                            getString(R.string.message_email_verification),
                            email
                        ),
                        R.string.action_close
                    )
                } else {
                    DialogHelper.showTextMessage(this, R.string.title_failed_to_login,
                        msg,
                        R.string.action_close)
                }
            }
            else -> {
                DialogHelper.showTextMessage(
                    this, R.string.action_login, msg,
                    R.string.action_close
                )
            }
        }
    }

    /**
     * A null exception means the account data was deleted, so the user is then logged out. On
     * failure the full stack trace is shown in an error toast and the user stays signed in.
     */
    private fun onDeleteResult(e: Exception?) {
        if (e == null) {
            logout { code, msg ->
                onSignOutResult(code, msg)
            }
        } else {
            val stackTrace = Log.getStackTraceString(e)
            ToastHelper.showError(this, stackTrace)
        }
    }

    /**
     * A null msg is treated as success; any message leaves the screen unchanged. MainActivity is
     * notified only once its map is ready.
     */
    private fun onSignOutResult(code: Int?, msg: String?) {
        if (msg == null) {
            mode = Mode.Login
            updateUi()

            if (MainActivity.isMapReady()) {
                MainActivity.getInstance().onUserLoggedOut(this)
            }
        }
    }

    /**
     * The wrappers set in onCreate are what chained to the earlier listeners, so those are removed
     * as well. After the first mode toggle, leaving a field no longer shows messages, and errors
     * appear only when the action button is pressed.
     */
    private fun clearFocusListeners(usernameView: EditText, emailView: EditText, passwordView: EditText, password2View: EditText) {
        emailView.onFocusChangeListener = null
        usernameView.onFocusChangeListener = null
        passwordView.onFocusChangeListener = null
        password2View.onFocusChangeListener = null
    }

    /**
     * Deletion starts only from the confirmation callback, never directly from the menu item.
     */
    private fun confirmDeleteAccount() {
        DialogHelper.showConfirmation(this, R.string.action_delete_account,
            getString(R.string.message_delete_account),
            2
        ) {
            deleteAccount()
        }
    }

    /**
     * The callback receives null on success, and onDeleteResult turns that into a logout.
     */
    private fun deleteAccount() {
        ParseUtils.deleteAllUserDataAsync { e ->
            onDeleteResult(e)
        }
    }

    private fun getLowerTrimmedText(view: EditText): String = view.text.toString().trim().lowercase(Locale.ENGLISH)

    /**
     * Profile mode shows the name and info, hides the login form and starts loadProfileSync. The
     * other modes hide the profile parts, clear the texts of all four message views (their
     * visibility is left as it was) and then set visibility for each mode. invalidateOptionsMenu
     * runs after every mode, so the menu is rebuilt each time.
     */
    private fun updateUi() {
        if (mode == Mode.Profile) {
            setTitle(R.string.menu_profile)
            val firstNameView = findViewById<TextView>(R.id.label_username)

            firstNameView.text = String.format("%s\n%s", getUserName(), getUserInfo())
            firstNameView.visibility = View.VISIBLE
            findViewById<View>(R.id.view_login).visibility = View.GONE
            findViewById<View>(R.id.buttons).visibility = View.VISIBLE

            loadProfileSync()

        } else {
            findViewById<View>(R.id.view_profile).visibility = View.GONE
            findViewById<View>(R.id.hint_profile_sync).visibility = View.GONE
            findViewById<View>(R.id.label_username).visibility = View.GONE
            findViewById<View>(R.id.buttons).visibility = View.GONE

            findViewById<View>(R.id.view_login).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_username).text = null
            findViewById<TextView>(R.id.message_email).text = null
            findViewById<TextView>(R.id.message_password).text = null
            findViewById<TextView>(R.id.message_password2).text = null

            val viewUsername = findViewById<TextInputLayout>(R.id.view_profile_username)
            val viewEmail = findViewById<TextInputLayout>(R.id.view_profile_email)
            val viewPassword = findViewById<View>(R.id.view_profile_password)
            val viewPassword2 = findViewById<View>(R.id.view_profile_password2)
            val hint = findViewById<View>(R.id.message_reset)
            val btnAction = findViewById<Button>(R.id.button_action)
            val btnSwitch = findViewById<TextView>(R.id.label_toggle)

            when (mode) {
                Mode.Login -> {
                    setTitle(R.string.action_login)

                    viewUsername.hint = resources.getString(R.string.text_user_name_email)
                    viewUsername.visibility = View.VISIBLE
                    viewEmail.visibility = View.GONE
                    viewPassword.visibility = View.VISIBLE
                    viewPassword2.visibility = View.GONE
                    hint.visibility = View.VISIBLE

                    btnSwitch.visibility = View.VISIBLE
                    // Login removes the lowercase filter and Register adds it back. PasswordReset
                    // leaves whichever filter the previous mode set.
                    setUsernameFilter(false)

                    btnAction.text = getString(R.string.action_login)
                    btnSwitch.text = getString(R.string.message_register)
                }
                Mode.PasswordReset -> {
                    setTitle(R.string.action_password_reset)

                    viewUsername.visibility = View.GONE
                    viewEmail.visibility = View.VISIBLE
                    viewPassword.visibility = View.GONE
                    viewPassword2.visibility = View.GONE
                    hint.visibility = View.GONE

                    btnSwitch.visibility = View.VISIBLE
                    btnSwitch.text = getString(R.string.message_login)

                    btnAction.text = getString(R.string.action_password_reset)
                }
                Mode.Register -> {
                    setTitle(R.string.action_register)

                    viewUsername.hint = resources.getString(R.string.text_user_name)
                    viewUsername.visibility = View.VISIBLE
                    viewEmail.visibility = View.VISIBLE
                    viewPassword.visibility = View.VISIBLE
                    viewPassword2.visibility = View.VISIBLE
                    hint.visibility = View.VISIBLE

                    btnSwitch.visibility = View.VISIBLE
                    setUsernameFilter(true)

                    btnAction.text = getString(R.string.action_register)
                    btnSwitch.text = getString(R.string.message_login)
                }
                else -> {
                    // Do nothing
                }
            }
        }

        invalidateOptionsMenu()
    }

    /**
     * Assigning the array replaces every filter on the field, including any the layout declared.
     */
    private fun setUsernameFilter(enableFilter: Boolean) {
        findViewById<EditText>(R.id.profile_username).filters = if (enableFilter) {
            arrayOf<InputFilter>(LowerCaseFilter())
        } else {
            emptyArray<InputFilter>()
        }
    }

    /**
     * Hides the counts and the help hint and shows the progress view until fetchSyncCountsAsync
     * returns. Both sync paths call this again, so the counts refresh. The launch uses
     * lifecycleScope, so it is cancelled if the activity is destroyed and resumes on the main
     * thread to update views.
     */
    private fun loadProfileSync() {
        val viewSync = findViewById<View>(R.id.view_profile)
        viewSync.visibility = View.GONE

        val hint = findViewById<View>(R.id.hint_profile_sync)
        hint.visibility = View.GONE
        hint.setOnClickListener { onHelpProfileSyncClick(it) }

        showProgress()

        lifecycleScope.launch {
            val syncValues = fetchSyncCountsAsync()
            hideProgress()
            applySyncCounts(syncValues, viewSync)
        }
    }

    /**
     * syncValues holds, in order, the published markers, uploaded plans and uploaded markers,
     * matching fetchSyncCountsAsync. A -1 in the first slot calls requestProfileSync, which logs
     * out. The three rows are still filled in, and any negative value shows text_unknown_value.
     */
    private fun applySyncCounts(syncValues: IntArray, viewSync: View) {
        viewSync.visibility = View.VISIBLE
        findViewById<View>(R.id.hint_profile_sync).visibility = View.VISIBLE

        val valueViewId = R.id.value
        val labelViewId = R.id.label
        val editableColor = ColorHelper.getColor(this, R.color.editable_value)

        val viewPublishedMarkers = viewSync.findViewById<View>(R.id.published_markers)
        val publishedMarkerCount = syncValues[0]
        if (publishedMarkerCount == -1) {
            requestProfileSync()
        }

        viewPublishedMarkers.findViewById<TextView>(labelViewId).setText(R.string.text_published_markers)
        viewPublishedMarkers.findViewById<TextView>(valueViewId).apply {
            text = formatCount(publishedMarkerCount)
            setTextColor(editableColor)
        }
        // The listener captures this array, so it sees the counts from this load until
        // loadProfileSync runs again.
        viewPublishedMarkers.setOnClickListener {
            onPublishedMarkersClick(syncValues, it)
        }

        val viewUploadedPlans = viewSync.findViewById<View>(R.id.uploaded_plans)
        viewUploadedPlans.findViewById<TextView>(labelViewId).setText(R.string.text_uploaded_plans)
        viewUploadedPlans.findViewById<TextView>(valueViewId).apply {
            text = formatCount(syncValues[1])
            setTextColor(editableColor)
        }
        viewUploadedPlans.setOnClickListener { onUploadedPlansClick(it) }

        val viewUploadedMarkers = viewSync.findViewById<View>(R.id.uploaded_markers)
        viewUploadedMarkers.findViewById<TextView>(labelViewId).setText(R.string.text_uploaded_markers)
        viewUploadedMarkers.findViewById<TextView>(valueViewId).apply {
            text = formatCount(syncValues[2])
            setTextColor(editableColor)
        }
        viewUploadedMarkers.setOnClickListener { onUploadedMarkersClick(it) }
    }

    /**
     * Any negative count shows the unknown-value text, so -1 appears as that string, while 1234
     * goes through StringUtils.formatNumber.
     */
    private fun formatCount(count: Int): CharSequence =
        if (count < 0) {
            resources.getString(R.string.text_unknown_value)
        } else {
            StringUtils.formatNumber(count)
        }

    /**
     * Runs on Dispatchers.Default and queries the three counts one after another. A null current
     * user is passed through as a null id or user. The array order is the order applySyncCounts
     * reads.
     */
    private suspend fun fetchSyncCountsAsync(): IntArray =
        withContext(Dispatchers.Default) {
            val user = ParseUtils.getCurrentUser()
            intArrayOf(
                ParseUtils.countActiveMarkersByAuthor(user?.objectId),
                ParseUtils.countUserPlans(user),
                ParseUtils.countUserMarkers(user)
            )
        }

    private fun onHelpProfileSyncClick(view: View) {
        DialogHelper.showTextMessage(this@RegisterActivity, R.string.action_help,
            getString(R.string.help_profile_sync),
            R.string.action_close
        )
    }

    /**
     * Fetches and opens the list only when this load counted more than zero; 0 or -1 does nothing.
     */
    private fun onPublishedMarkersClick(syncValues: IntArray, view: View) {
        if (syncValues[0] > 0) {
            ParseUtils.fetchMarkersByAuthor(ParseUtils.getCurrentUser()) { markers ->
                openPublishedMarkers(markers)
            }
        }
    }

    private fun onUploadedPlansClick(view: View) {
        syncUserPlans()
    }

    private fun onUploadedMarkersClick(view: View) {
        syncUserMarkers()
    }

    /**
     * Used when the published count is -1. Its completion handler resets the screen whatever code
     * or message logout returns.
     */
    private fun requestProfileSync() {
        logout { code, msg ->
            onLogoutComplete(code, msg)
        }
    }

    /**
     * Unlike onLogoutFinished, this ignores code and msg. It always clears the current Parse user,
     * shows Login and, if the map is ready, notifies MainActivity.
     */
    private fun onLogoutComplete(
        code: Int?,
        msg: String?
    ) {
        ParseUtils.setCurrentUser(null)
        mode = Mode.Login
        updateUi()
        if (MainActivity.isMapReady()) {
            MainActivity.getInstance().onUserLoggedOut(this)
        }
    }

    /**
     * Reloads the map's visible data only when MainActivity's map is ready, then reloads the
     * profile counts; the plan sync refresh below does the same.
     */
    private fun refreshAfterMarkerSync() {
        if (MainActivity.isMapReady()) {
            MainActivity.getInstance().fetchVisibleRegionData()
        }
        loadProfileSync()
    }

    private fun confirmSyncMarkers() {
        ParseUtils.showSyncMarkersDialog(this) { refreshAfterMarkerSync() }
    }

    /**
     * ParseUtils.runCallback gets a title and the dialog step, and refreshAfterMarkerSync runs as
     * the sync dialog's callback. Both the profile row and the menu item use this path.
     */
    private fun syncUserMarkers() {
        ParseUtils.runCallback(this, R.string.title_sync_user_markers) {
            confirmSyncMarkers()
        }
    }

    private fun refreshAfterPlanSync() {
        if (MainActivity.isMapReady()) {
            MainActivity.getInstance().fetchVisibleRegionData()
        }
        loadProfileSync()
    }

    private fun confirmSyncPlans() {
        ParseUtils.showSyncPlansDialog(this) { refreshAfterPlanSync() }
    }

    private fun syncUserPlans() {
        ParseUtils.runCallback(this, R.string.title_sync_user_plans) {
            confirmSyncPlans()
        }
    }

    /**
     * The markers go to the list through a static setter, not through the intent. Request code
     * 1000 is checked in onActivityResult, so a RESULT_OK from the list closes this screen as
     * well. A null list opens nothing.
     */
    private fun openPublishedMarkers(markers: List<ParseObject?>?) {
        if (markers != null) {
            ServerMarkerListActivity.setMarkers(markers)

            val intent = Intent(this, ServerMarkerListActivity::class.java)
            intent.putExtra("EXTRA_TITLE", resources.getString(R.string.title_published_markers))
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 1000)
        }
    }

    /**
     * Does nothing when no user is signed in. Otherwise it passes the user's objectId as
     * EXTRA_USER_ID.
     */
    protected fun openPurchases() {
        val user = ParseUtils.getCurrentUser()
        if (user != null) {
            val intent = Intent(this, PurchasedItemListActivity::class.java)
            intent.putExtra("EXTRA_TITLE", resources.getString(R.string.title_my_purchases))
            intent.putExtra("EXTRA_USER_ID", user.objectId)
            startActivity(intent)
        }
    }

    /**
     * Runs after the logout button. A null msg counts as success and shows Login; any message
     * leaves the screen as it is.
     */
    private fun onLogoutFinished(code: Int?, msg: String?) {
        if (msg == null) {
            mode = Mode.Login
            updateUi()

            if (MainActivity.isMapReady()) {
                MainActivity.getInstance().onUserLoggedOut(this)
            }
        }
    }

    private fun onMyPurchasesClick(it: View?) {
        openPurchases()
    }

    /**
     * Only the mode toggle leaves PasswordReset, and it returns to Login.
     */
    private fun onForgotPasswordClick(it: View?) {
        mode = Mode.PasswordReset
        updateUi()
    }

    private fun onPasswordHintClick(it: View?) {
        DialogHelper.showMessage(
            this,
            -1,
            R.string.message_password_requirement,
            R.string.action_close
        )
    }

    /**
     * Checks only in Register mode, on blur, using the username exactly as typed and not the
     * trimmed, lower-cased form that submitRegistration passes to validatePassword. No earlier
     * listener is chained here.
     */
    private fun onPasswordFocusChanged(
        passwordHintView: TextView,
        usernameView: EditText,
        passwordView: EditText,
        view: View,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            if (mode == Mode.Register) {
                val username = usernameView.text.toString()
                val password = passwordView.text.toString()
                val passwordErr = validatePassword(username, password)
                showFieldError(passwordHintView, passwordErr)
            }
        } else {
            passwordHintView.text = null
            passwordHintView.visibility = View.GONE
        }
    }

    /**
     * Runs in every mode on blur and compares the two passwords untrimmed; gaining focus hides the
     * message.
     */
    private fun onPassword2FocusChanged(
        password2HintView: TextView,
        passwordView: EditText,
        password2View: EditText,
        view: View,
        hasFocus: Boolean
    ) {
        if (!hasFocus) {
            val password = passwordView.text.toString()
            val password2 = password2View.text.toString()
            val password2Err = validateConfirmPassword(password, password2)
            showFieldError(password2HintView, password2Err)
        } else {
            password2HintView.text = null
            password2HintView.visibility = View.GONE
        }
    }

    /**
     * Login goes to Register; every other mode, PasswordReset included, goes to Login. The focus
     * listeners are removed on each toggle.
     */
    private fun onToggleModeClick(
        usernameView: EditText,
        emailView: EditText,
        passwordView: EditText,
        password2View: EditText,
        it: View?
    ) {
        clearFocusListeners(usernameView, emailView, passwordView, password2View)

        mode = if (mode == Mode.Login) {
            Mode.Register
        } else {
            Mode.Login
        }
        updateUi()
    }

    /**
     * The mode is read when the button is pressed; in Profile nothing is submitted.
     */
    private fun onActionClick(
        usernameHintView: TextView,
        usernameView: EditText,
        passwordHintView: TextView,
        passwordView: EditText,
        emailHintView: TextView,
        emailView: EditText,
        password2HintView: TextView,
        password2View: EditText,
        it: View?
    ) {
        when (mode) {
            Mode.Register -> submitRegistration(usernameHintView, usernameView, emailHintView, emailView, passwordHintView, passwordView, password2HintView, password2View)
            Mode.Login -> loginUser(usernameHintView, usernameView, passwordHintView, passwordView)
            Mode.PasswordReset -> submitPasswordReset(emailHintView, emailView)
            else -> {
                // Do nothing
            }
        }
    }

    private fun onLogoutClick(it: View?) {
        logout { code, msg ->
            onLogoutFinished(code, msg)
        }
    }

    /**
     * On success, a positive count applies the preferences and confirms, zero warns that no
     * settings were found, and a negative count shows nothing. A false result shows the
     * settings-uploaded message.
     */
    private fun onSyncSettingsResult(success: Boolean, settingsCount: Int) {
        if (success) {
            if (settingsCount > 0) {
                MainActivity.getInstance().applyPreferences()
                ToastHelper.showInfo(this, getString(R.string.message_settings_updated))
            } else if (settingsCount == 0) {
                ToastHelper.showWarning(this, getString(R.string.message_settings_missing))
            }
        } else {
            ToastHelper.showInfo(this, getString(R.string.message_settings_uploaded))
        }
    }

    /**
     * Returns true when there is nothing to show, so callers can combine the results with &&. Any
     * non-null message, even an empty string, counts as an error: it is shown, turned white in a
     * dark theme, and signalled through NetworkUtils.signalError. Null clears and hides the view.
     */
    private fun showFieldError(view: TextView, errMsg: String?): Boolean {
        return if (errMsg != null) {
            view.text = errMsg
            if (TextViewHelper.isDarkTheme(this)) {
                view.setTextColor(ColorHelper.getColor(this, R.color.white))
            }
            view.visibility = View.VISIBLE
            NetworkUtils.signalError(this)
            false
        } else {
            view.text = null
            view.visibility = View.GONE
            true
        }
    }

    /**
     * Only the published-markers list (request 1000) returning RESULT_OK closes this screen.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    /**
     * Applies the stored "language" preference again after each configuration change, as onCreate
     * does on start.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        NetworkUtils.applyLanguage(this, preferences, "language")
    }

    /**
     * The order matters. The listeners wrap any existing ones before the fields are filled, the
     * mode is chosen from preferences and the profile name, all handlers are attached, and only
     * then does updateUi set the views.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)
        setTitle(titleResId)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        NetworkUtils.applyLanguage(this, preferences, "language")

        val usernameView = findViewById<EditText>(R.id.profile_username)
        val usernameHintView = findViewById<TextView>(R.id.message_username)
        // Kept before it is replaced, so the wrapper can pass focus events on to it.
        val previousUsernameFocusListener = usernameView.onFocusChangeListener
        usernameView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onUsernameFocusChanged(
                usernameHintView,
                usernameView,
                previousUsernameFocusListener,
                view,
                hasFocus
            )
        }
        usernameView.setText(preferences.getString("userName", ""))

        // Set UI based on user preference
        val userProfileView = findViewById<TextView>(R.id.label_username)
        // A non-empty profile name opens Profile; otherwise a saved username opens Login;
        // otherwise Register. For example, a signed-out user whose saved userName is "ann" starts
        // in Login.
        val profileName = getUserName()
        if (profileName.isNotEmpty()) {
            userProfileView.text = String.format("%s\n%s", profileName, getUserInfo())
            // Landmarker accounts have their profile label drawn in colorPrimaryLight.
            if (LandmarkRepository.isLandmarker) {
                userProfileView.setTextColor(ColorHelper.getColor(this, R.color.colorPrimaryLight))
            }
            mode = Mode.Profile
        } else if (usernameView.text.isNotEmpty()) {
            mode = Mode.Login
        } else {
            mode = Mode.Register
        }

        val emailView = findViewById<EditText>(R.id.profile_email)
        val emailHintView = findViewById<TextView>(R.id.message_email)
        val previousEmailFocusListener = emailView.onFocusChangeListener
        emailView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onEmailFocusChanged(emailView, emailHintView, previousEmailFocusListener, view, hasFocus)
        }
        emailView.setText(preferences.getString("email", ""))

        val passwordView = findViewById<EditText>(R.id.profile_password)
        val passwordHintView = findViewById<TextView>(R.id.message_password)
        passwordHintView.setOnClickListener { onPasswordHintClick(it) }
        passwordView.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onPasswordFocusChanged(passwordHintView, usernameView, passwordView, view, hasFocus)
        }

        val password2View = findViewById<EditText>(R.id.profile_password2)
        val password2HintView = findViewById<TextView>(R.id.message_password2)
        password2View.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onPassword2FocusChanged(password2HintView, passwordView, password2View, view, hasFocus)
        }

        val btnSwitch = findViewById<TextView>(R.id.label_toggle)
        val btnAction = findViewById<Button>(R.id.button_action)

        btnSwitch.setOnClickListener {
            onToggleModeClick(usernameView, emailView, passwordView, password2View, it)
        }

        btnAction.setOnClickListener {
            onActionClick(usernameHintView,usernameView, passwordHintView,
                passwordView, emailHintView, emailView, password2HintView,
                password2View, it) }
        findViewById<Button>(R.id.button_logout).setOnClickListener { onLogoutClick(it) }
        findViewById<Button>(R.id.button_my_purchases).setOnClickListener { onMyPurchasesClick(it) }
        findViewById<View>(R.id.message_reset).setOnClickListener { onForgotPasswordClick(it) }

        // Runs after the mode is decided and every handler is attached, so titles, button texts
        // and visibility match the mode.
        updateUi()

        // The SHOW_MY_PURCHASES extra opens purchases right away, but openPurchases does nothing
        // without a signed-in user.
        val showPurchases = intent.getBooleanExtra("SHOW_MY_PURCHASES", false)
        if (showPurchases) {
            openPurchases()
        }
    }

    /**
     * Always returns true, so the profile menu is shown; updateUi's invalidateOptionsMenu calls
     * this again.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.profile, menu)
        @Suppress("DEPRECATION")
        MenuCompat.setGroupDividerEnabled(menu, true)
        return true
    }

    /**
     * Home and delete return true. The three sync items run their action but then fall through to
     * return false, as do unknown ids.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_delete -> {
                confirmDeleteAccount()
                return true
            }
            R.id.menu_sync_user_plan -> syncUserPlans()
            R.id.menu_sync_user_marker -> syncUserMarkers()
            R.id.menu_sync_user_pref -> {
                ParseUtils.showSyncSettingsDialog(this) { syncResult, settingsCount ->
                    onSyncSettingsResult(syncResult, settingsCount)
                }
            }
        }
        return false
    }

    /**
     * Used by loadProfileSync; it is paired with hideProgress, which runs when the counts arrive
     * on the main thread.
     */
    fun showProgress() {
        findViewById<View>(R.id.background_progress_bar).visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<View>(R.id.background_progress_bar).visibility = View.GONE
    }

    companion object
}
