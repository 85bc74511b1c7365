package com.dorvodor.photographertools.common

/**
 * The account hooks the account screen (RegisterActivity) calls and its server side
 * (ParseRegisterActivity) implements. Validators return the message to show, or null when the
 * input is fine. Callbacks get 0 and null on success, else the server's error code and message.
 */
interface RegisterHost {
    fun validateUsername(username: String): String?
    fun validateEmail(email: String): String?
    fun validatePassword(username: String, password: String): String?
    fun validateConfirmPassword(password: String, password2: String): String?
    fun register(username: String, email: String, password: String, callback: (Int, String?) -> Unit)
    fun login(username: String, password: String, callback: (Int, String?) -> Unit)
    fun resetPassword(email: String, callback: (Int, String?) -> Unit)
    fun logout(callback: (Int, String?) -> Unit)
    fun getUserName(): String
    fun getUserInfo(): String
}
