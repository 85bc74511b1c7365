package com.dorvodor.photographertools.common

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Base of the app's activities. askPermission runs an action at once when its runtime permissions
 * are granted; otherwise it asks for them and runs the action once the user grants them all.
 */
open class BaseActivity : AppCompatActivity() {
    // Actions waiting for a permission answer, by request code.
    private val pendingActions = HashMap<Int, () -> Unit>()

    fun hasPermissions(vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    fun askPermission(requestCode: Int, action: () -> Unit, vararg permissions: String) {
        if (hasPermissions(*permissions)) {
            action()
        } else {
            pendingActions[requestCode] = action
            ActivityCompat.requestPermissions(this, permissions, requestCode)
        }
    }

    /** A refusal drops the waiting action. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val action = pendingActions.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            action()
        }
    }
}
