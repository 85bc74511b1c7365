package app.time

import android.os.Build

object SdkInfo {

    /** The API level of the Android platform the app runs on, such as 34 for Android 14. */
    fun getPlatform(): Int = Build.VERSION.SDK_INT
}
