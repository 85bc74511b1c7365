package util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object DeviceHelper {

    /**
     * The device's Android ID: a 64-bit hex string that stays the same for this app on this device
     * until a factory reset. Empty when the system has none.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
