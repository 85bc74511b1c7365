/*
 * Looks up the current user's session token among Parse sessions and returns validity, an error
 * message and the user to keep. A missing, expired or invalid-token session logs the user out and
 * returns a null user. Any other Parse error keeps the user but reports the session as not valid.
 */
package app.admin

import com.parse.ParseException
import com.parse.ParseSession
import com.parse.ParseUser
import java.util.Date

/**
 * Checks the user's session against the server. The user is logged out when
 * the session is missing, expired or its token is invalid.
 */
internal fun validateSession(currentUser: ParseUser): Triple<Boolean, String?, ParseUser?> {
    try {
        val sessionQuery = ParseSession.getQuery()
        sessionQuery.whereEqualTo("sessionToken", currentUser.getSessionToken())

        // find() is a blocking network call, so this function must run off the main thread.
        val sessions = sessionQuery.find()
        if (sessions.isNotEmpty()) {
            val expiry = sessions[0].getDate("expiresAt")
            // A session with no expiresAt counts as valid.
            if (expiry != null && expiry.before(Date())) {
                ParseUser.logOut()
                return Triple(false, "Session expired", null)
            }
            return Triple(true, null, currentUser)
        }

        ParseUser.logOut()
        return Triple(false, "Session not found on server", null)
    } catch (e: ParseException) {
        return if (e.code == ParseException.INVALID_SESSION_TOKEN) {
            ParseUser.logOut()
            Triple(false, "Invalid session token", null)
        } else {
            // Errors other than an invalid token, such as network failures, do not log out, and
            // the user is returned unchanged.
            Triple(false, "Error validating session: " + e.message, currentUser)
        }
    }
}
