package app.time

import com.parse.ParseUser

object UserInfo {

    /** The user name of the signed-in account, or "" when nobody is signed in. */
    fun userName(): String = ParseUser.getCurrentUser()?.username ?: ""
}
